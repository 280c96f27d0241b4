/*
 * Stand-in for the Google Play services client. The Play services app is a host that can't run
 * here, so connect() reports ConnectionResult.SERVICE_MISSING to the connection-failed listeners,
 * as the real client does on a device without it, and the client never connects.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final List<OnConnectionFailedListener> mFailedListeners;

    private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
        mFailedListeners = failedListeners;
    }

    /**
     * Reports failure synchronously inside connect() here; the Play services client connects
     * asynchronously and calls its listeners later.
     */
    public void connect() {
        ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
        for (OnConnectionFailedListener listener : mFailedListeners) {
            listener.onConnectionFailed(result);
        }
    }

    /** Drops the listeners, so the client no longer holds its caller. */
    public void disconnect() {
        mFailedListeners.clear();
    }

    /**
     * Always false here, as no connection is ever made; the real client returns true once
     * connected.
     */
    public boolean isConnected() {
        return false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mFailedListeners);
        }
    }
}
