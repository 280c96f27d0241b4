/*
 * Stand-in for the car adapter SDK's data types: a finished trip, with where and when it ended.
 */
package com.peltanor.net.responses;

import com.peltanor.net.events.Location;

public class Trip {
    public Address end_address;
    public Location end_location;
    /** Milliseconds since the epoch. */
    public long ended_at;
    public String end_timezone;

    public String getEndAddressDisplayName() {
        return end_address.display_name;
    }

    public static class Address {
        public String street_number;
        public String street_name;
        public String display_name;
    }
}
