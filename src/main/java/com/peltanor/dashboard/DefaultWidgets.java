/*
 * Builds, once per process, the list of launcher shortcuts placed by default. The private
 * constructor reads the application context and CellLayout.mCountY, so the row count must already
 * be set when get() is first called. The shortcuts are fixed at that moment. It adds two
 * shortcuts, voice search and dialer, both on the row three above the last.
 */
package com.peltanor.dashboard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.peltanor.dashboard.launcher.CellLayout;
import com.peltanor.dashboard.launcher.LauncherApplication;
import com.peltanor.dashboard.launcher.ShortcutInfo;
import com.peltanor.dashboard.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DefaultWidgets {

    public static final String TAG="DefaultWidgets";
    private static DefaultWidgets sDefaultWidgets;
    private List<ShortcutInfo> defaultShortcuts = new ArrayList<>();
    /**
     * Icon resources resolved from drawables; only mDialer is attached to a shortcut.
     */
    private Intent.ShortcutIconResource mNavigate, mAddMore, mDialer;

    private DefaultWidgets(){
        Context c = LauncherApplication.context();
        // mCountY is read once here, so later changes to the grid height do not move these
        // shortcuts.
        Log.d(TAG,"Cell count Y is "+CellLayout.mCountY);

        mNavigate = Intent.ShortcutIconResource.fromContext(c, R.drawable.shortcut_auto_navigate);
        mAddMore = Intent.ShortcutIconResource.fromContext(c,R.drawable.shortcut_add_more);
        mDialer = Intent.ShortcutIconResource.fromContext(c,R.drawable.icon_dialer);
        Intent voiceSearchIntent = new Intent(Intent.ACTION_MAIN);
        // Explicit component in another package that launches voice search directly.
        voiceSearchIntent.setComponent(new ComponentName("com.google.android.googlequicksearchbox","com.google.android.googlequicksearchbox.VoiceSearchActivity"));
        voiceSearchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent navigateHome = new Intent(Intent.ACTION_VIEW);
        navigateHome.setComponent(new ComponentName("com.peltanor.dashboard","com.peltanor.dashboard.launcher.Launcher"));
        navigateHome.putExtra("NAVIGATION_LOCATION","Home");
        navigateHome.putExtra("ACTION_NAVIGATE",true);

        Intent navigateWork = new Intent(Intent.ACTION_VIEW);
        navigateWork.setComponent(new ComponentName("com.peltanor.dashboard","com.peltanor.dashboard.launcher.Launcher"));
        navigateWork.putExtra("NAVIGATION_LOCATION","Work");
        navigateWork.putExtra("ACTION_NAVIGATE",true);

        Intent addMore = new Intent(Intent.ACTION_VIEW);
        addMore.setComponent(new ComponentName("com.peltanor.dashboard","com.peltanor.dashboard.launcher.Launcher"));
        addMore.putExtra("ACTION_ADD_WIDGET",true);

        // Both shortcuts share the second coordinate mCountY − 3, which is 2 when mCountY is 5.
        // The voice search shortcut is given no icon resource.
        defaultShortcuts.add(new ShortcutInfo("Voice Search",0,CellLayout.mCountY-3,voiceSearchIntent,null));
        defaultShortcuts.add(new ShortcutInfo("Dialer",3,CellLayout.mCountY-3,new Intent(Intent.ACTION_DIAL),mDialer));
    }

    /**
     * Creates the instance on first call and returns that same instance to later callers.
     */
    public static DefaultWidgets get(){
        if(sDefaultWidgets==null)
            sDefaultWidgets = new DefaultWidgets();
        return sDefaultWidgets;
    }

    public List<ShortcutInfo> getDefaultShortcuts(){
        return defaultShortcuts;
    }
}
