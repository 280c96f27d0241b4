/*
 * Stand-in for the car adapter SDK: its sign-in button, a plain Button that Automatic.addLoginButton
 * wires up.
 */
package com.peltanor.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
