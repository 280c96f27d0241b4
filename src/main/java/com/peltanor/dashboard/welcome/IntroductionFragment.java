/*
 * First setup step: its right button moves on to the usage step, and because it has no previous
 * step, back leaves setup entirely. When leaving, it shows a warning dialog if the Automatic SDK
 * reports no login, and otherwise finishes WelcomeActivity directly. Like the other steps, it
 * registers itself as WelcomeActivity's back-press handler while its view is built.
 */
package com.peltanor.dashboard.welcome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.dashboard.R;

public class IntroductionFragment extends Fragment implements SetupBackPressedListener {
    private Fragment nextFragment;
    private Fragment previousFragment;
    private ViewGroup mBtnFooterRight;
    private ViewGroup mBtnFooterLeft;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_introduction, container, false);

        nextFragment = new UsageFragment();
        // Null marks this as the first step; onBackPressed takes it as the signal to exit setup
        // rather than swap fragments.
        previousFragment = null;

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
                goToNextFragment();
            }
        });

        ((WelcomeActivity)getActivity()).setOnBackPressedListener(this);

        return view;
    }

    private void showAreYouSureDialog(){
        // Used only on the exit path, when the user backs out of setup without a login.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("You're not logged in")
                .setMessage("You can continue, but the app won't auto-launch.\n\nYou can log in later by going to the settings screen.")
                .setPositiveButton("That's Fine", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Confirming closes WelcomeActivity, leaving the remaining steps
                        // unvisited.
                        getActivity().finish();
                    }
                })
                .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Back only closes the dialog, so the user stays on this step.
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void goToNextFragment() {
        if (isResumed()) {
            // The fragment is swapped only while this step is resumed, which keeps a late tap from
            // committing a transaction on a paused or detached fragment.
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
        // Example: back pressed while not logged in shows the dialog; back pressed while logged in
        // finishes the activity at once. The else branch runs only if previousFragment is
        // non-null, which onCreateView never sets.
        if (previousFragment == null){
            if (!Automatic.get().isLoggedIn()){
                showAreYouSureDialog();
            } else {
                getActivity().finish();
            }
        } else {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.tile_slide_in_left, R.anim.tile_slide_out_right,
                            R.anim.tile_slide_in_right, R.anim.tile_slide_out_left)
                    .replace(R.id.setup_fragment_container, previousFragment)
                    .commit();
        }
        // Always returns true, so the press counts as handled.
        return true;
    }
}
