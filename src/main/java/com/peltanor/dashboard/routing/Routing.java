/*
 * Builds the Directions request URL for one route from an origin to a destination. Builder
 * collects the travel mode (driving by default), one listener, the destination and the origin.
 * build hands them to the private constructor, and the inherited AsyncTask asks constructURL for
 * the URL when it runs.
 */
package com.peltanor.dashboard.routing;

import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;
import com.google.android.gms.maps.model.LatLng;

/**
 * A Directions request from an origin to a destination. The service's base URL is the
 * directionsUrl setting, which defaults to the public Directions endpoint.
 */
public class Routing extends AbstractRouting {
    public static final String DIRECTIONS_URL_KEY = "directionsUrl";
    public static final String DEFAULT_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    private final TravelMode travelMode;
    private final String destination;
    private final LatLng origin;

    private Routing(Builder builder) {
        travelMode = builder.travelMode;
        destination = builder.destination;
        origin = builder.origin;
        // The builder's single listener is the only one added.
        listeners.add(builder.listener);
    }

    @Override
    protected String constructURL() {
        // Read each time a request runs, so changing the setting (as the tests do with a local
        // server) affects the next request.
        String base = Prefs.getDefaultPrefs().getString(DIRECTIONS_URL_KEY, DEFAULT_DIRECTIONS_URL);
        // Example: origin (37.42, -122.08) to "Main St" gives the base URL followed by
        // ?origin=37.42,-122.08&destination=, the encoded text, then &mode=driving.
        return base + "?origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + Utils.percentEncode(destination)
                + "&mode=" + travelMode.getValue();
    }

    public static class Builder {
        /**
         * Driving is used unless travelMode is called.
         */
        private TravelMode travelMode = TravelMode.DRIVING;
        private RoutingListener listener;
        private String destination;
        private LatLng origin;

        public Builder travelMode(TravelMode travelMode) {
            this.travelMode = travelMode;
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder destination(String destination) {
            this.destination = destination;
            return this;
        }

        public Builder origin(LatLng origin) {
            this.origin = origin;
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
