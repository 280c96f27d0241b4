/*
 * Holds one calendar event with its start and end times and its raw location. A shortened location
 * and a short readable start time are both derived once in the constructor.
 */
package com.peltanor.dashboard.widget;

import com.peltanor.dashboard.util.Utils;

public class CalendarEvent {

    public String title;
    public String locationRaw;
    public String locationShort;
    public long startTimeGMT;
    public long endTimeGMT;
    public String startTimeHumanReadable;

    public CalendarEvent(String title, long startTimeGMT, long endTimeGMT, String locationRaw) {
        this.title = title;
        this.locationRaw = locationRaw;
        this.locationShort = formatLocation(locationRaw);
        this.startTimeGMT = startTimeGMT;
        this.endTimeGMT = endTimeGMT;
        this.startTimeHumanReadable = Utils.toHumanReadable(startTimeGMT, Utils.Mode.SHORT);
    }

    /**
     * Keeps the first three comma-separated parts when there are three or four. For example,
     * "Hall,Main St,Town,Region" splits into 4 parts and becomes "Hall,Main St,Town". Five or more
     * parts, or no comma, return the input unchanged. A null location throws inside the try and
     * comes back as null.
     */
    private String formatLocation(String rawLocation) {
        String shortLocation = rawLocation;
        try {
            if (rawLocation.contains(",")) {
                String[] loc = rawLocation.split(",");
                int length = loc.length;
                if (length < 5) {
                    if (length >= 3) {
                        shortLocation = loc[0] + "," + loc[1] + "," + loc[2];
                    } else if (length >= 2) {
                        shortLocation = loc[0] + "," + loc[1];
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return shortLocation;
    }

    @Override
    public String toString() {
        return String.format("%s\nTime: %s\nLocation: %s", title, startTimeGMT, locationShort);
    }
}
