/*
 * Stand-in for the car adapter SDK's data types: the car's ignition turned on or off.
 */
package com.peltanor.net.events;

public class IgnitionEvent extends BaseEvent {
    public boolean ignitionStatus;

    public IgnitionEvent(boolean ignitionStatus) {
        this.ignitionStatus = ignitionStatus;
    }
}
