/*
 * Stand-in for the car adapter SDK's data types: a position that the car reports, also used as a
 * trip's end location.
 */
package com.peltanor.net.events;

public class Location extends BaseEvent {
    public double lat;
    public double lon;

    public Location(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
