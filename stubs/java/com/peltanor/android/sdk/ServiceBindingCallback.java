/*
 * Stand-in for the car adapter SDK: the answer to a request to bind to the car's service.
 */
package com.peltanor.android.sdk;

public interface ServiceBindingCallback {
    void onBindingResponse(boolean success, SdkError sdkError);
}
