/*
 * Fetches a Directions reply over HTTP and turns each route into a Route. A route's duration comes
 * from its first leg, and its point list comes from decoding the overview polyline. The public
 * parse blocks on the network, while the static parse(String) does only the reading and decoding.
 */
package com.peltanor.dashboard.routing;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a Directions request and reads its routes. A reply whose status is not OK has none.
 */
public class DirectionsParser implements Parser {
    private final String url;

    public DirectionsParser(String url) {
        this.url = url;
    }

    @Override
    public List<Route> parse() {
        // Blocks until the whole body has arrived, so it must not run on the main thread.
        return parse(HttpRequest.get(url).body());
    }

    /**
     * Takes a reply body directly, without any network.
     */
    static List<Route> parse(String body) {
        List<Route> routes = new ArrayList<>();
        JsonObject reply = JsonParser.parseString(body).getAsJsonObject();
        if (!"OK".equals(reply.get("status").getAsString())) {
            return routes;
        }
        for (JsonElement element : reply.getAsJsonArray("routes")) {
            JsonObject route = element.getAsJsonObject();
            // Only the first leg's duration is read.
            JsonObject duration = route.getAsJsonArray("legs").get(0).getAsJsonObject().getAsJsonObject("duration");
            String polyline = route.getAsJsonObject("overview_polyline").get("points").getAsString();
            // The text is for display; the value is in seconds.
            routes.add(new Route(duration.get("text").getAsString(), duration.get("value").getAsInt(), decodePolyline(polyline)));
        }
        return routes;
    }

    /**
     * Decodes an encoded polyline: each coordinate is the difference from the one before, in
     * 1e-5 degrees, zig-zag signed and written in 5-bit chunks offset by 63.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // Each character gives 6 bits after subtracting 63. The low 5 bits are data,
                    // taken lowest first, and bit 0x20 means another chunk follows. Example: a
                    // value of 32 continues, while 31 ends the number.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Undoes zig-zag signing: an even result 4 gives 2, and an odd result 3 gives ~1 =
                // -2.
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // The running sums are in 1e-5 degrees. Example: 3850000 becomes 38.5.
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
