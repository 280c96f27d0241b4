package com.peltanor.dashboard;

import android.content.Intent;
import android.widget.TextView;

import com.peltanor.dashboard.launcher.CellLayout;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LauncherTest extends AppTestCase {
    @Test
    public void firstLaunchShowsTilesStartsServiceAndOpensSetup() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, main).setup();
        Launcher launcher = controller.get();
        CellLayout cells = launcher.findViewById(R.id.cell_layout);
        assertEquals(2, cells.getChildCount());
        assertEquals("Voice Search", ((TextView) cells.getChildAt(0)).getText().toString());
        assertEquals("Dialer", ((TextView) cells.getChildAt(1)).getText().toString());
        assertEquals(DashboardLauncherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
