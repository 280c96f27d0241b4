/*
 * Stand-in for the car adapter SDK (a device and a sign-in service that can't run here): an error
 * that the SDK reports.
 */
package com.peltanor.android.sdk;

public class SdkError {
    public final String message;

    public SdkError(String message) {
        this.message = message;
    }
}
