/*
 * Declares the callback that receives each Location the car reports.
 */
package com.peltanor.android.sdk.events;

import com.peltanor.net.events.Location;

/**
 * A reference to a listener that responds to locations reported by the car.
 */
public interface LocationEventListener {
    void onLocationEvent(Location location);
}
