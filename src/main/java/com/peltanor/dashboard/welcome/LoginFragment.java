/*
 * Setup step that hosts the SDK login button and leads on to adding widgets, or back to usage. It
 * runs in one of two modes, chosen through isStandalone(boolean). Inside the setup flow it swaps
 * fragments in the shared container; in standalone mode it finishes the activity on login success,
 * on skip and on back. Skipping without a login asks for confirmation first, while a successful
 * login advances straight away. A failed login only shows a toast and keeps the user on this step.
 */
package com.peltanor.dashboard.welcome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.android.sdk.AutomaticLoginCallbacks;
import com.peltanor.android.sdk.LoginButton;
import com.peltanor.android.sdk.SdkError;
import com.peltanor.dashboard.R;

public class LoginFragment extends Fragment implements SetupBackPressedListener {
    private Fragment nextFragment;
    private Fragment previousFragment;

    private ViewGroup mBtnFooterRight;
    private ViewGroup mBtnFooterLeft;
    private LoginButton mLoginButton;

    /**
     * Defaults to false; it must be set through isStandalone before the user acts, because every
     * exit path reads it at the moment it runs.
     */
    private boolean isStandalone = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        nextFragment = new AddWidgetsFragment();
        previousFragment = new UsageFragment();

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

        mLoginButton = (LoginButton) view.findViewById(R.id.automatic_login);
        // The login callbacks are registered with the SDK each time the view is built, tied to
        // this fragment's activity and to its current nextFragment.
        Automatic.get().addLoginButton(mLoginButton, getActivity(), new AutomaticLoginCallbacks() {
            @Override
            public void onLoginSuccess() {
                // Success needs no confirmation, because the user is now logged in.
                if (isStandalone){
                    getActivity().finish();
                } else {
                    // commitAllowingStateLoss lets the swap go through even after the activity
                    // state has been saved, where a plain commit would throw.
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.tile_slide_in_right, R.anim.tile_slide_out_left,
                                    R.anim.tile_slide_in_left, R.anim.tile_slide_out_right)
                            .replace(R.id.setup_fragment_container, nextFragment)
                            .commitAllowingStateLoss();
                }
            }

            @Override
            public void onLoginFailure(SdkError e) {
                // Failure changes no state, so the user can simply try again on the same step.
                Toast.makeText(getActivity(), "Login failed!  Try again.", Toast.LENGTH_LONG).show();
            }
        });

        ((WelcomeActivity)getActivity()).setOnBackPressedListener(this);
        return view;
    }

    private void showAreYouSureDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("You're not logged in")
                .setMessage("You can continue, but the app won't auto-launch.\n\nYou can log in later by going to the settings screen.")
                .setPositiveButton("That's Fine", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // A confirmed skip follows the same mode split as the other exits: in
                        // standalone mode it finishes, otherwise it moves on to adding widgets
                        // without a login.
                        if (isStandalone) {
                            getActivity().finish();
                        } else {
                            getFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.tile_slide_in_right, R.anim.tile_slide_out_left,
                                            R.anim.tile_slide_in_left, R.anim.tile_slide_out_right)
                                    .replace(R.id.setup_fragment_container, nextFragment)
                                    .commit();
                        }
                    }
                })
                .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void goToNextFragment() {
        if (isResumed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Worked paths: standalone finishes; in setup and logged in, it goes to the
                    // add-widgets step; in setup and not logged in, it shows the confirmation
                    // dialog, which advances only on "That's Fine".
                    if (isStandalone) {
                        getActivity().finish();
                    } else {
                        if (!Automatic.get().isLoggedIn()) {
                            showAreYouSureDialog();
                        } else {
                            getFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.tile_slide_in_right, R.anim.tile_slide_out_left,
                                            R.anim.tile_slide_in_left, R.anim.tile_slide_out_right)
                                    .replace(R.id.setup_fragment_container, nextFragment)
                                    .commit();
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        // In standalone mode, back closes the activity instead of showing the usage step.
        if (isStandalone){
            getActivity().finish();
        } else {
            if (previousFragment != null) {
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.tile_slide_in_left, R.anim.tile_slide_out_right,
                                R.anim.tile_slide_in_right, R.anim.tile_slide_out_left)
                        .replace(R.id.setup_fragment_container, previousFragment)
                        .commit();
            }
        }
        return true;
    }

    /**
     * Setter that shares the flag's name; calling it with true switches this fragment to
     * standalone mode.
     */
    public void isStandalone(boolean isStandalone){
        this.isStandalone = isStandalone;
    }
}
