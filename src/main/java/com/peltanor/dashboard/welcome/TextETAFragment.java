/*
 * Setup step after adding widgets that decides, from the SDK login state read when its view is
 * built, whether setup goes on to the auto SMS step or ends here. With a login, the right button
 * opens AutoSMSFragment. Without one, nextFragment stays null and the footer reads "Done". In that
 * case the button clears the in-setup and first-launch flags and closes WelcomeActivity.
 */
package com.peltanor.dashboard.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.dashboard.R;
import com.peltanor.dashboard.launcher.LauncherApplication;
import com.peltanor.dashboard.util.Prefs;

public class TextETAFragment extends Fragment implements SetupBackPressedListener {
    private Fragment previousFragment;
    private ViewGroup mBtnFooterLeft;
    private ViewGroup mBtnFooterRight;

    private TextView mDone;

    private Fragment nextFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_eta, container, false);

        previousFragment = new AddWidgetsFragment();

        // Login is checked only here, so a login that happens after the view is built does not
        // change the path until the view is built again.
        if (Automatic.get().isLoggedIn()) {
            nextFragment = new AutoSMSFragment();
        } else {
            // mDone is looked up only in this branch; when logged in it stays null and the footer
            // keeps its layout text.
            mDone = (TextView)view.findViewById(R.id.text_setup_footer_right);
            mDone.setText("Done");
        }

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

    private void goToNextFragment() {
        if (isResumed()) {
            // A null nextFragment is what marks this as the last step.
            if (nextFragment != null) {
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
            } else {
                // Both flags are cleared before finish, so later reads of either one see setup as
                // over.
                LauncherApplication.IN_SETUP = false;

                Prefs.setBoolean("IS_FIRST_LAUNCH", false);

                getActivity().finish();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        if (previousFragment != null) {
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
