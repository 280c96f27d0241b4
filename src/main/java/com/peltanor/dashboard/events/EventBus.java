/*
 * Creates the single Otto Bus lazily on the first get and returns that same bus afterwards. Tests
 * reset sBus so that each test gets a new one.
 */
package com.peltanor.dashboard.events;

import com.squareup.otto.Bus;

/**
 * The one bus that the service, the launcher and the setup screens share.
 */
public class EventBus {
    private static Bus sBus;

    public static Bus get() {
        if (sBus == null) {
            sBus = new Bus();
        }
        return sBus;
    }
}
