/*
 * Stand-in for the Google Play services client (the Play services app is a host that can't run
 * here): names an API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
