/*
 * Holds the parts of one parsed Directions route that the app uses. Launcher shows the duration
 * text as the ETA, and AbstractRouting draws the points as a polyline.
 */
package com.peltanor.dashboard.routing;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One route of a Directions reply: its duration and the points of its overview polyline.
 */
public class Route {
    private final String durationText;
    /**
     * From the reply's duration value, in seconds.
     */
    private final int durationSeconds;
    private final List<LatLng> points;

    public Route(String durationText, int durationSeconds, List<LatLng> points) {
        this.durationText = durationText;
        this.durationSeconds = durationSeconds;
        this.points = points;
    }

    public String getDurationText() {
        return durationText;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
