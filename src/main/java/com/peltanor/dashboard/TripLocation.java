/*
 * Wraps a Trip as its end point only: the end address, location, end time and end time zone are
 * copied from the given trip.
 */
package com.peltanor.dashboard;

import com.peltanor.net.responses.Trip;

public class TripLocation extends Trip {
    public TripLocation(Trip trip) {
        this.end_address = trip.end_address;
        this.end_location = trip.end_location;
        this.ended_at = trip.ended_at;
        this.end_timezone = trip.end_timezone;
    }

    /**
     * Prefers street number and name, for example "12" and "Main St" give "12 Main St"; if either
     * is missing it falls back to the end address display name.
     */
    public String toString() {
        if (end_address.street_number != null && end_address.street_name != null)
            return end_address.street_number + " " + end_address.street_name;
        else
            return getEndAddressDisplayName();
    }
}
