/*
 * Callbacks reporting a route request's start, success with polyline and route, failure or
 * cancellation.
 */
package com.peltanor.dashboard.routing;

import com.google.android.gms.maps.model.PolylineOptions;

public interface RoutingListener
{

    void onRoutingFailure();

    void onRoutingStart();

    void onRoutingSuccess(PolylineOptions mPolyOptions, Route route);

    void onRoutingCancelled();

}
