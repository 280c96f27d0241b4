package com.peltanor.android.sdk.events;

/**
 * A reference to a listener that responds to connection state of the Automatic Core Service.
 */
public interface ConnectionStateListener {
    /**
     * This will be called when the connection state has been officially established between this app and the Automatic Core Service.
     */
    void onConnect();

    /**
     * This will be called when the connection between this app and the Automatic Core Service has been lost
     */
    void onDisconnect();

    /**
     * This will be called when the user of this app has logged out.
     */
    void onLogout();
}
