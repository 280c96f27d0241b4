/*
 * Stand-in for the car adapter SDK's data types: the drive states that the car reports.
 */
package com.peltanor.net.servicebinding;

public enum DriveState {
    UNKNOWN, CURRENTLY_DRIVING, IGNITION_WAIT, END_DRIVE, DISCONNECTED
}
