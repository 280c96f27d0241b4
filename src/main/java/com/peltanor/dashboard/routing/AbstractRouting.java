/*
 * Runs one route request as an AsyncTask and reports to its listeners on the main thread.
 * onPreExecute announces the start, and doInBackground builds the URL from the subclass and parses
 * the reply off the main thread. onPostExecute then reports success with a polyline, or failure;
 * cancelling calls onCancelled instead.
 */
package com.peltanor.dashboard.routing;

import android.os.AsyncTask;

import com.peltanor.dashboard.util.Log;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a route in the background and tells the listeners how it went: no route back, or a
 * failed request, is a failure.
 */
public abstract class AbstractRouting extends AsyncTask<Void, Void, Route> {
    private static final String TAG = "AbstractRouting";

    /**
     * The value goes into the request's mode parameter.
     */
    public enum TravelMode {
        DRIVING("driving");

        private final String value;

        TravelMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A subclass adds listeners before execute; they are only called on the main thread.
     */
    protected final List<RoutingListener> listeners = new ArrayList<>();

    protected abstract String constructURL();

    @Override
    protected void onPreExecute() {
        for (RoutingListener listener : listeners) {
            listener.onRoutingStart();
        }
    }

    @Override
    protected Route doInBackground(Void... voids) {
        try {
            List<Route> routes = new DirectionsParser(constructURL()).parse();
            return routes.isEmpty() ? null : routes.get(0);
        } catch (RuntimeException e) {
            Log.e(TAG, "Routing request failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Route route) {
        for (RoutingListener listener : listeners) {
            if (route == null) {
                listener.onRoutingFailure();
            } else {
                // The map line is built from the same decoded points the Route holds.
                listener.onRoutingSuccess(new PolylineOptions().addAll(route.getPoints()), route);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this in place of onPostExecute once the task is cancelled, so a listener
        // receives exactly one of the three outcomes.
        for (RoutingListener listener : listeners) {
            listener.onRoutingCancelled();
        }
    }
}
