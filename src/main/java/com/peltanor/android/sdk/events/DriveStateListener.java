/*
 * Declares the callback that receives each DriveState change the Automatic Core Service reports.
 */
package com.peltanor.android.sdk.events;

import com.peltanor.net.servicebinding.DriveState;

/**
 * A reference to a listener that responds to drive state changes reported by the Automatic Core Service.
 */
public interface DriveStateListener {
    void onDriveStateChanged(DriveState driveState);
}
