/*
 * Setup step between introduction and login that, on Android M and later, offers the
 * draw-over-other-apps permission before the user may continue. The right button checks the static
 * showedOverdrawSettings flag, the SDK level and Settings.canDrawOverlays. It advances only when
 * the permission is granted, the device is older, or the user has already declined. Choosing Ok
 * sends the user to the system overlay settings through the activity, and a later tap checks the
 * permission again. Choosing Disable turns off the showChatHead preference and sets the flag, so
 * the next tap advances.
 */
package com.peltanor.dashboard.welcome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltanor.dashboard.R;
import com.peltanor.dashboard.util.Prefs;

public class UsageFragment extends Fragment implements SetupBackPressedListener {
    private ViewGroup mBtnFooterRight;
    private ViewGroup mBtnFooterLeft;

    private Fragment nextFragment;
    private Fragment previousFragment;

    /**
     * Static, so a decline is remembered across new UsageFragment instances for the life of the
     * process; only the Disable button sets it.
     */
    public static Boolean showedOverdrawSettings = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usage, container, false);

        nextFragment = new LoginFragment();
        previousFragment = new IntroductionFragment();

        mBtnFooterRight = (ViewGroup) view.findViewById(R.id.btn_footer_right);
        mBtnFooterLeft = (ViewGroup) view.findViewById(R.id.btn_footer_left);

        mBtnFooterLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mBtnFooterRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: on API 23 with the permission not granted and the flag false, the
                // dialog is shown; on API 22, or with the flag true, the tap goes straight to the
                // login step.
                if (!showedOverdrawSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getActivity())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        builder.setTitle("Enable Floating Icon?")
                                .setMessage("It's recommended that you enable this. Tap Ok to go to settings, then tap back when finished.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + getActivity().getPackageName()));
                                        // Started from the activity rather than the fragment, so
                                        // the result carrying OVERLAY_PERMISSION_REQ_CODE is
                                        // delivered to WelcomeActivity's onActivityResult; this
                                        // step does not advance by itself afterwards.
                                        getActivity().startActivityForResult(intent,
                                                WelcomeActivity.OVERLAY_PERMISSION_REQ_CODE);
                                    }
                                })
                                .setNegativeButton("Disable", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declining turns off the chat head and sets the flag but
                                        // does not advance; the user taps the button again to move
                                        // on.
                                        Prefs.getDefaultPrefs().edit().putBoolean("showChatHead", false).apply();
                                        showedOverdrawSettings = true;
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                    else {
                        // The permission is already granted, so no dialog is needed.
                        goToNextFragment();
                    }
                }
                else {
                    goToNextFragment();
                }
            }
        });

        ((WelcomeActivity)getActivity()).setOnBackPressedListener(this);

        return view;
    }

    private void goToNextFragment() {
        // Swaps only while this step is resumed, so a tap that lands during a transition commits
        // nothing.
        if (isResumed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.tile_slide_in_right, R.anim.tile_slide_out_left,
                                    R.anim.tile_slide_in_left, R.anim.tile_slide_out_right)
                            .replace(R.id.setup_fragment_container, nextFragment)
                            .commit();
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        // previousFragment is always set in onCreateView, so back always returns to a fresh
        // introduction step.
        if (previousFragment != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.tile_slide_in_left, R.anim.tile_slide_out_right,
                            R.anim.tile_slide_in_right, R.anim.tile_slide_out_left)
                    .replace(R.id.setup_fragment_container, previousFragment)
                    .commit();
        }
        return true;
    }
}
