/*
 * Describes one dashboard tile. Launcher.addShortcut creates these, and showShortcuts turns each
 * one into a TextView at its cell.
 */
package com.peltanor.dashboard.launcher;

import android.content.Intent;

/**
 * One tile of the dashboard: its title, its cell, what it starts and its icon (null for the
 * default one).
 */
public class ShortcutInfo {
    public final String title;
    /**
     * A column below CellLayout.mCountX and a row below mCountY; Launcher.addShortcut uses these
     * values directly as array indexes.
     */
    public final int cellX;
    public final int cellY;
    public final Intent intent;
    public final Intent.ShortcutIconResource icon;

    public ShortcutInfo(String title, int cellX, int cellY, Intent intent, Intent.ShortcutIconResource icon) {
        this.title = title;
        this.cellX = cellX;
        this.cellY = cellY;
        this.intent = intent;
        this.icon = icon;
    }
}
