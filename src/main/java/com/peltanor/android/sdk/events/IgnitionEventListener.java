/*
 * Declares the callback that receives an IgnitionEvent each time the car's ignition turns on or
 * off.
 */
package com.peltanor.android.sdk.events;

import com.peltanor.net.events.IgnitionEvent;

/**
 * A reference to a listener that responds to the car's ignition turning on or off.
 */
public interface IgnitionEventListener {
    void onIgnitionEvent(IgnitionEvent ignitionEvent);
}
