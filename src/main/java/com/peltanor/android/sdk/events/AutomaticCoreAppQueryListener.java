package com.peltanor.android.sdk.events;

import com.peltanor.net.events.BaseEvent;

/**
 * A reference to a listener for querying the Automatic Core App.
 */
public interface AutomaticCoreAppQueryListener {
    /**
     * Called with the reply to a query, delivered as a BaseEvent.
     */
    void onResponse(BaseEvent event);
}
