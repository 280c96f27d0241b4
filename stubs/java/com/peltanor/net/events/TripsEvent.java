/*
 * Stand-in for the car adapter SDK's data types: the reply to a trip query.
 */
package com.peltanor.net.events;

import com.peltanor.net.responses.Trip;

import java.util.List;

public class TripsEvent extends BaseEvent {
    public List<Trip> trips;

    public TripsEvent(List<Trip> trips) {
        this.trips = trips;
    }
}
