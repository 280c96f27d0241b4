/*
 * Holds one destination suggestion, which the history filter matches and shows.
 */
package com.peltanor.dashboard.adapters;

/**
 * A destination suggestion, shown by its description.
 */
public class DestinationAutoComplete {
    public String placeId;
    public String description;

    public DestinationAutoComplete(String placeId, String description) {
        this.placeId = placeId;
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
