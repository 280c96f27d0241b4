/*
 * Gathers the message classes posted on the shared Otto bus. Otto delivers each message to the
 * @Subscribe methods whose parameter has that exact class. Launcher posts SetDestination and
 * handles it itself, as well as RoutingUpdate, CloseCalendarEvent and CalendarNavigateRequest.
 * Each message carries only final fields, set when it is built.
 */
package com.peltanor.dashboard.events;

import com.peltanor.dashboard.routing.Route;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * The events posted on EventBus.
 */
public class Events {

    /** The launch-override app list is ready. */
    public static class AppsLoaded {
    }

    /** Navigate to a calendar event's location. */
    public static class CalendarNavigateRequest {
        /**
         * Used as both the stored destination and the navigation query.
         */
        public final String location;

        public CalendarNavigateRequest(String location) {
            this.location = location;
        }
    }

    /** The calendar list is done with. */
    public static class CloseCalendarEvent {
    }

    /** A shortcut was added to DefaultWidgets during setup. */
    public static class OnSetupShortcutAdded {
    }

    /** Route from (lat, lon) to the destination. */
    public static class RoutingRequest {
        /**
         * The origin coordinates in degrees; destination is free text.
         */
        public final double lat;
        public final double lon;
        public final String destination;

        public RoutingRequest(double lat, double lon, String destination) {
            this.lat = lat;
            this.lon = lon;
            this.destination = destination;
        }
    }

    /** The outcome of a routing request; route and polylineOptions are null on failure. */
    public static class RoutingUpdate {
        /**
         * Launcher reads route only when success is true.
         */
        public final boolean success;
        public final Route route;
        public final PolylineOptions polylineOptions;

        public RoutingUpdate(boolean success) {
            this(success, null, null);
        }

        public RoutingUpdate(boolean success, Route route, PolylineOptions polylineOptions) {
            this.success = success;
            this.route = route;
            this.polylineOptions = polylineOptions;
        }
    }

    /** A new destination; a null description clears it. */
    public static class SetDestination {
        public final String description;
        /**
         * May be null: Launcher.navigate always posts null here.
         */
        public final String placeId;

        public SetDestination(String description, String placeId) {
            this.description = description;
            this.placeId = placeId;
        }
    }

    /** Stop the routing in progress. */
    public static class StopRouting {
    }
}
