/*
 * Walks the first-launch setup activity step by step. step() idles and returns the fragment in the
 * setup container, click() taps a view of that fragment, and answer() checks the title of the
 * latest alert dialog before pressing one of its buttons. Dialog answers, permission results and
 * login decide which step comes next and what lands in Prefs, so the tests assert the step type
 * after each move. One test checks that a step fragment leaves the event bus when the activity is
 * destroyed.
 */
package com.peltanor.dashboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.launcher.LauncherApplication;
import com.peltanor.dashboard.launcher.ShortcutInfo;
import com.peltanor.dashboard.shortcuts.AutoNavigate;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.welcome.AddWidgetsFragment;
import com.peltanor.dashboard.welcome.AutoSMSFragment;
import com.peltanor.dashboard.welcome.IntroductionFragment;
import com.peltanor.dashboard.welcome.LoginFragment;
import com.peltanor.dashboard.welcome.TextETAFragment;
import com.peltanor.dashboard.welcome.UsageFragment;
import com.peltanor.dashboard.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestCase {
    private WelcomeActivity welcome;

    /**
     * Every read of the current step calls idle() first, so the fragment returned is the one in
     * place after the last action.
     */
    private Fragment step() {
        idle();
        return welcome.getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container);
    }

    private void click(int id) {
        step().getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Checking the title first makes the test fail here, rather than pressing a button on the
     * wrong dialog.
     */
    private void answer(String title, int button) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void setupWalksEveryStepAndDoneEndsTheFirstLaunch() {
        // The field is static, so it is set before the activity is built instead of relying on
        // whatever value it already holds.
        UsageFragment.showedOverdrawSettings = false;
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // IN_SETUP is true while the flow runs; the second test sees it false after Done.
        assertTrue(LauncherApplication.IN_SETUP);
        assertTrue(step() instanceof IntroductionFragment);
        click(R.id.btn_footer_right);
        assertTrue(step() instanceof UsageFragment);
        welcome.onBackPressed();
        assertTrue(step() instanceof IntroductionFragment);
        click(R.id.btn_footer_right);

        // Overlays are not granted in this test, so leaving the usage step asks about the floating
        // icon; the second test grants them and gets no such question.
        click(R.id.btn_footer_right);
        answer("Enable Floating Icon?", DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // A cancelled permission result turns the floating icon off and shows a toast; the read
        // defaults to true, so false proves a stored value.
        shadowOf(welcome).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(Prefs.getDefaultPrefs().getBoolean("showChatHead", true));
        assertEquals("Floating icon disabled!", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_footer_right);
        assertTrue(step() instanceof LoginFragment);

        // A successful login moves straight on to the widgets step without a footer tap.
        click(R.id.automatic_login);
        assertTrue(Automatic.get().isLoggedIn());
        assertTrue(step() instanceof AddWidgetsFragment);
        click(R.id.add_home_ll);
        Intent addHome = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoNavigate.class.getName(), addHome.getComponent().getClassName());
        // The started AutoNavigate intent is built into a real activity so that its dialog can be
        // confirmed, which yields the Home shortcut checked below.
        Robolectric.buildActivity(AutoNavigate.class, addHome).setup();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Index 2 of the default shortcuts is expected to be Home, at column 1, row 2.
        ShortcutInfo home = DefaultWidgets.get().getDefaultShortcuts().get(2);
        assertEquals("Home", home.title);
        assertEquals(1, home.cellX);
        assertEquals(2, home.cellY);

        click(R.id.btn_footer_right);
        assertTrue(step() instanceof TextETAFragment);
        click(R.id.btn_footer_right);
        assertTrue(step() instanceof AutoSMSFragment);
        assertEquals("Done", ((TextView) step().getView().findViewById(R.id.text_setup_footer_right)).getText().toString());
        // Tapping the box turns auto-reply off, and the default-true read shows that false was
        // stored.
        click(R.id.enableAutoSMS);
        assertFalse(Prefs.getDefaultPrefs().getBoolean("autoReplySms", true));
        click(R.id.btn_footer_right);
        assertFalse(Prefs.isFirstLaunch());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void skippingLoginAsksAndTextEtaEndsTheSetup() {
        // With overlay drawing allowed, the usage step moves on with no floating-icon dialog, so
        // the third tap hits the login step's next button.
        ShadowSettings.setCanDrawOverlays(true);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(R.id.btn_footer_right);
        click(R.id.btn_footer_right);
        click(R.id.btn_footer_right);
        // Going on without logging in asks first; the positive answer skips ahead to adding
        // widgets.
        answer("You're not logged in", DialogInterface.BUTTON_POSITIVE);
        assertTrue(step() instanceof AddWidgetsFragment);
        click(R.id.btn_footer_right);
        // Without a login, the step after the widgets already reads Done, so the flow is one step
        // shorter than in the first test.
        assertEquals("Done", ((TextView) step().getView().findViewById(R.id.text_setup_footer_right)).getText().toString());
        click(R.id.btn_footer_right);
        assertFalse(Prefs.isFirstLaunch());
        assertFalse(LauncherApplication.IN_SETUP);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void addWidgetsLeavesTheBusWhenTheSetupCloses() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        AddWidgetsFragment addWidgets = new AddWidgetsFragment();
        // commitNow attaches the fragment at once, before the lifecycle calls below.
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.setup_fragment_container, addWidgets).commitNow();
        // After pause, stop and destroy, the throwing unregister below shows that the fragment was
        // already removed from the bus.
        controller.pause().stop().destroy();
        assertThrows(IllegalArgumentException.class, () -> EventBus.get().unregister(addWidgets));
    }

    @Test
    public void loginOnlyShowsTheStandaloneLogin() {
        welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app, WelcomeActivity.class).putExtra("LOGIN_ONLY", true)).setup().get();
        // LOGIN_ONLY opens on the login step, and a login finishes the activity instead of
        // continuing the setup.
        assertTrue(step() instanceof LoginFragment);
        click(R.id.automatic_login);
        assertTrue(Automatic.get().isLoggedIn());
        assertTrue(welcome.isFinishing());
    }
}
