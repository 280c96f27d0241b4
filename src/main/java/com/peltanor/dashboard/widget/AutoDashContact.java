/*
 * Holds the name and number of one contact in the ETA contact history. Gson stores and reads it as
 * JSON through its public fields.
 */
package com.peltanor.dashboard.widget;

/**
 * A contact in the ETA contact history, stored as JSON by Gson.
 */
public class AutoDashContact {
    public String name;
    public String number;

    public AutoDashContact(String name, String number) {
        this.name = name;
        this.number = number;
    }
}
