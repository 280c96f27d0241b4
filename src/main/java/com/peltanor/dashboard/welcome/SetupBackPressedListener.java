/*
 * Lets the active setup step handle a back press; every step shown returns true.
 */
package com.peltanor.dashboard.welcome;

public interface SetupBackPressedListener {
    public boolean onBackPressed();
}
