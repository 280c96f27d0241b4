/*
 * Setup step where the user adds home and work navigation shortcuts, then moves on to the text-ETA
 * step or back to login. Tapping a row records which row it was in addingHomeIcon and then starts
 * the shortcut-creation activity. When an Events.OnSetupShortcutAdded arrives on the event bus,
 * onIconAdded reads that flag to mark the matching row and update a bit mask. Those events reach
 * the fragment only while it is registered on the bus, from onCreateView until onDestroyView. Each
 * time its view is built, it also installs itself as WelcomeActivity's back-press handler.
 */
package com.peltanor.dashboard.welcome;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltanor.dashboard.R;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.events.Events;
import com.squareup.otto.Subscribe;

public class AddWidgetsFragment extends Fragment implements SetupBackPressedListener {
    /**
     * Request code passed to startActivityForResult in launchAddShortcutActivity.
     */
    private static final int SETUP_ADD_WIDGET = 1421;
    /**
     * Bit mask of finished rows: 1 for home, 2 for work, so 3 means both are done.
     */
    private int numShortcutsAdded = 0;

    private ViewGroup mAddHome;
    private ViewGroup mAddWork;
    private ViewGroup mDone;

    private ImageView mHomeIcon;
    private ImageView mWorkIcon;
    private ImageView mDoneIcon;

    private ViewGroup mBtnFooterRight;
    private ViewGroup mBtnFooterLeft;

    private Fragment nextFragment;
    private Fragment previousFragment;

    /**
     * Set just before the shortcut activity is launched, so onIconAdded knows which row the
     * incoming event belongs to; only the last tapped row counts, so an event that arrives after
     * the other row was tapped is credited to that other row.
     */
    public boolean addingHomeIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_widgets, container, false);

        // Neighbouring steps are created afresh each time the view is built, so moving back or
        // forward never reuses an earlier instance.
        nextFragment = new TextETAFragment();
        previousFragment = new LoginFragment();

        mAddHome = (ViewGroup) view.findViewById(R.id.add_home_ll);
        mAddWork = (ViewGroup) view.findViewById(R.id.add_work_ll);
        mDone = (ViewGroup) view.findViewById(R.id.done_ll);

        mHomeIcon = (ImageView) view.findViewById(R.id.home_icon);
        mWorkIcon = (ImageView) view.findViewById(R.id.work_icon);
        mDoneIcon = (ImageView) view.findViewById(R.id.done_icon);

        mAddHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addingHomeIcon = true;
                launchAddShortcutActivity("home");
            }
        });

        mAddWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addingHomeIcon = false;
                launchAddShortcutActivity("work");
            }
        });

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
        // Registered here and unregistered in onDestroyView, however the step is left.
        EventBus.get().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.get().unregister(this);
    }

    @Subscribe
    public void onIconAdded(Events.OnSetupShortcutAdded event) {
        // getResources below fails on a detached fragment, so events that arrive while it is not
        // added are dropped.
        if (!isAdded()) return;
        // One bit a row, so adding home twice does not count as both.
        numShortcutsAdded |= addingHomeIcon ? 1 : 2;

        // Worked case: tap home and receive the event, so the mask is 1 and the home icon is
        // swapped; tap work and receive the event, so the mask is 1|2 = 3 and the done row is
        // shown.
        if (addingHomeIcon)
            mHomeIcon.setImageDrawable(getResources().getDrawable(R.drawable.shortcut_auto_navigate));
        else
            mWorkIcon.setImageDrawable(getResources().getDrawable(R.drawable.shortcut_auto_navigate));

        // Both shortcuts added: show the "done" indicator
        if (numShortcutsAdded == 3) {
            mDone.setVisibility(View.VISIBLE);
        }
    }

    private void launchAddShortcutActivity(String widgetType) {
        // An explicit component is set on the intent, so ACTION_CREATE_SHORTCUT goes straight to
        // the app's AutoNavigate activity; the extras carry the setup flag and the row name,
        // "home" or "work".
        Intent i = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        i.putExtra("FROM_SETUP", true);
        i.putExtra("WIDGET_TYPE", widgetType);
         i.setComponent(new ComponentName("com.peltanor.dashboard",
          "com.peltanor.dashboard.shortcuts.AutoNavigate"));
        startActivityForResult(i, SETUP_ADD_WIDGET);
    }

    private void goToNextFragment() {
        if (isResumed()) {
            // Reports RESULT_OK on the hosting activity before the swap to the next step.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first pair slides the new step in from the right and the old one out to
                    // the left; the second pair gives the reverse motion for pops.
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
        // previousFragment is always set in onCreateView, so back always returns to a fresh login
        // step.
        if (previousFragment != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.tile_slide_in_left, R.anim.tile_slide_out_right,
                            R.anim.tile_slide_in_right, R.anim.tile_slide_out_left)
                    .replace(R.id.setup_fragment_container, previousFragment)
                    .commit();
        }
        // Returns true even if no swap happened, so the press always counts as handled.
        return true;
    }
}
