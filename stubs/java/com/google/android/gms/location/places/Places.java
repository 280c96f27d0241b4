/*
 * Stand-in for the legacy Places library, which no registry serves: the API that AutoNavigate's
 * GoogleApiClient asks for.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    /**
     * Only this Api is defined here; the library's Places also offers GeoDataApi for querying
     * places.
     */
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");

    private Places() {
    }
}
