/*
 * Shows the release notes as HTML under a title with the app version, plus a checkbox bound to the
 * alwaysShowReleaseNotes preference. Each tick or untick is written at once, and SettingsFragment
 * re-reads the same key in onResume, so both screens agree. The footer button and the back key
 * both finish the host activity and close the screen.
 */
package com.peltanor.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.peltanor.dashboard.util.HTMLTextView;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;
import com.peltanor.dashboard.welcome.SetupBackPressedListener;

public class WhatsNewFragment extends Fragment implements SetupBackPressedListener {
    private CheckBox mCheckBox;
    private HTMLTextView mWhatsNew;
    private TextView mTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whats_new, container, false);

        // The footer is a view group used as a button; its field is declared further down.
        mBtnFooter = (ViewGroup) view.findViewById(R.id.btn_continue);

        mWhatsNew = (HTMLTextView) view.findViewById(R.id.whats_new);
        mWhatsNew.setHTMLText(getResources().getString(R.string.release_notes));

        mTitle = (TextView) view.findViewById(R.id.text_header_title);
        mTitle.setText("What's New In " + Utils.getAppVersionName());

        mCheckBox = (CheckBox) view.findViewById(R.id.dontShowReleaseNotes);
        // Checked means alwaysShowReleaseNotes is true, and an unset key counts as true.
        mCheckBox.setChecked(Prefs.getDefaultPrefs().getBoolean("alwaysShowReleaseNotes", true));
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getDefaultPrefs().edit().putBoolean("alwaysShowReleaseNotes", isChecked).apply();
            }
        });

        mBtnFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhatsNewFragment.this.getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Footer view whose click closes the host activity.
     */
    private ViewGroup mBtnFooter;

    /**
     * Back closes the whole screen, the same as the footer button.
     */
    @Override
    public boolean onBackPressed() {
        getActivity().finish();
        return true;
    }
}
