/*
 * Parses a Directions JSON reply into Route objects. Checks the first leg's duration text and
 * seconds, the points decoded from the overview polyline, and an empty list for a status other
 * than OK.
 */
package com.peltanor.dashboard.routing;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DirectionsParserTest {
    @Test
    public void readsTheDurationAndDecodesThePolyline() {
        List<Route> routes = DirectionsParser.parse("{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"duration\":"
                + "{\"text\":\"12 mins\",\"value\":720}}],\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}");
        Route route = routes.get(0);
        assertEquals("12 mins", route.getDurationText());
        assertEquals(720, route.getDurationSeconds());
        List<LatLng> points = route.getPoints();
        // The expected latitudes and longitudes are compared to within 1e-9, so any rounding in
        // the decoder would fail here.
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).latitude, 1e-9);
        assertEquals(-120.2, points.get(0).longitude, 1e-9);
        assertEquals(40.7, points.get(1).latitude, 1e-9);
        assertEquals(-120.95, points.get(1).longitude, 1e-9);
        assertEquals(43.252, points.get(2).latitude, 1e-9);
        assertEquals(-126.453, points.get(2).longitude, 1e-9);
    }

    @Test
    public void aReplyThatIsNotOkHasNoRoutes() {
        // A status other than OK gives an empty list, not null.
        assertTrue(DirectionsParser.parse("{\"status\":\"NOT_FOUND\",\"routes\":[]}").isEmpty());
    }
}
