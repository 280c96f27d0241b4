/*
 * Stand-in for the Directions web service, which can't be reached here: a small HTTP server on
 * 127.0.0.1 answering GET /maps/api/directions/json?origin=LAT,LNG&destination=...&mode=... in the
 * service's JSON shape. A destination given as "lat,lng" is routed as a straight line, its
 * duration the great-circle distance at an average speed of 50 km/h; any other destination text
 * answers status NOT_FOUND with no routes, as there is no geocoder here.
 *
 * Run: java stubs/directions/DirectionsServer.java PORT   (0 picks a free port)
 * It prints "listening on http://127.0.0.1:PORT" once it is ready.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DirectionsServer {
    static final double SPEED_METERS_PER_SECOND = 50_000 / 3600.0;
    static final double EARTH_RADIUS_METERS = 6_371_000;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/maps/api/directions/json", DirectionsServer::answer);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // Keys other than origin and destination, mode and key among them, are stored but
                // never used, so every request is timed alike and needs no API key; the real
                // Directions service varies routes by mode and answers REQUEST_DENIED without a
                // valid key.
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        double[] origin = parseLatLng(query.get("origin"));
        double[] destination = parseLatLng(query.get("destination"));
        String body;
        // Missing or non-"lat,lng" points give NOT_FOUND here; the real service geocodes address
        // text and answers INVALID_REQUEST when a parameter is missing.
        if (origin == null || destination == null) {
            body = "{\"status\":\"NOT_FOUND\",\"routes\":[]}";
        } else {
            int seconds = (int) Math.round(distance(origin, destination) / SPEED_METERS_PER_SECOND);
            // The leg holds only a duration; the real service's legs also give distance, start and
            // end locations and steps.
            body = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"duration\":{\"text\":\"" + durationText(seconds)
                    + "\",\"value\":" + seconds + "}}],\"overview_polyline\":{\"points\":\""
                    + encode(origin, destination).replace("\\", "\\\\") + "\"}}]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static double[] parseLatLng(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(h));
    }

    /** "1 min", "12 mins", "1 hour 5 mins". */
    static String durationText(int seconds) {
        int minutes = Math.max(1, Math.round(seconds / 60f));
        String text = (minutes % 60) + ((minutes % 60) == 1 ? " min" : " mins");
        if (minutes >= 60) {
            int hours = minutes / 60;
            text = hours + (hours == 1 ? " hour " : " hours ") + text;
        }
        return text;
    }

    /** The encoded polyline of the given points (differences in 1e-5 degrees, 5-bit chunks). */
    static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
