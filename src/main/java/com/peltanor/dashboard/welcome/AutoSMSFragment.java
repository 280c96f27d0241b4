/*
 * Final setup step, opened by the text-ETA step when the user is logged in, where the user toggles
 * automatic SMS replies and then finishes setup. The checkbox writes its state to preferences on
 * every change. The right footer button, relabelled "Done", clears the first-launch flag and
 * closes WelcomeActivity; back returns to the text-ETA step.
 */
package com.peltanor.dashboard.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.peltanor.dashboard.R;
import com.peltanor.dashboard.util.Prefs;

public class AutoSMSFragment extends Fragment implements SetupBackPressedListener {
    private Fragment previousFragment;
    private ViewGroup mBtnFooterLeft;
    private ViewGroup mBtnFooterRight;

    private TextView done;
    private CheckBox mEnableAutoSMS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_sms_reply, container, false);

        // There is no nextFragment here because Done ends setup instead of moving to another step.
        previousFragment = new TextETAFragment();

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

        // Overwrites the shared footer's right label so that this step reads "Done" in place of
        // the layout text.
        done = (TextView)view.findViewById(R.id.text_setup_footer_right);
        done.setText("Done");

        mEnableAutoSMS = (CheckBox)view.findViewById(R.id.enableAutoSMS);
        mEnableAutoSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() stores the value asynchronously, so each toggle is saved at once without
                // blocking the UI thread.
                Prefs.getDefaultPrefs().edit().putBoolean("autoReplySms", isChecked).apply();
            }
        });

        ((WelcomeActivity)getActivity()).setOnBackPressedListener(this);
        return view;
    }

    private void goToNextFragment() {
        if(isResumed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears IS_FIRST_LAUNCH before finishing, so later reads of that flag see
                    // setup as complete.
                    Prefs.setBoolean("IS_FIRST_LAUNCH", false);

                    getActivity().finish();
                }
            });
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
