/*
 * Stand-in for the car adapter SDK: the answer to a sign-in through a LoginButton.
 */
package com.peltanor.android.sdk;

public interface AutomaticLoginCallbacks {
    void onLoginSuccess();

    void onLoginFailure(SdkError error);
}
