/*
 * Checks the helpers in Utils and Prefs, and two small value classes, against fixed inputs. Tests
 * that touch the platform use Robolectric shadows. The SMS manager records what was sent, the
 * location manager supplies a last GPS fix, and permissions are granted on the shadow application.
 * A subscriber registered on the event bus collects routing requests.
 */
package com.peltanor.dashboard.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

import com.peltanor.dashboard.AppTestCase;
import com.peltanor.dashboard.TripLocation;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.events.Events;
import com.peltanor.dashboard.widget.CalendarEvent;
import com.peltanor.net.responses.Trip;
import com.peltanor.net.servicebinding.DriveState;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UtilsTest extends AppTestCase {
    @Test
    public void percentEncodeKeepsOnlyUnreservedCharacters() {
        // Letters, digits and - . _ ~ stay as they are, and every other byte of the UTF-8 form
        // becomes %XX in upper case, so é, which is two bytes, becomes %C3%A9.
        assertEquals("a%20b%25%C3%A9~-._Z9%2C", Utils.percentEncode("a b%é~-._Z9,"));
        assertEquals("", Utils.percentEncode(null));
    }

    @Test
    public void toHumanReadableFormatsEachMode() {
        // The calendar and the formatting both use the default time zone, so the expected strings
        // hold in any zone: 14:05:09.123 formats as 02:05:09.123 PM.
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, 5, 14, 5, 9);
        time.set(Calendar.MILLISECOND, 123);
        long millis = time.getTimeInMillis();
        assertEquals("03/05/2024 02:05:09.123 PM", Utils.toHumanReadable(millis, Utils.Mode.FULL));
        assertEquals("02:05", Utils.toHumanReadable(millis, Utils.Mode.HH_MM));
        assertEquals("02:05 PM", Utils.toHumanReadable(millis));
        assertEquals("2024-03-05", Utils.toHumanReadable(millis, "yyyy-MM-dd"));
        // A null time gives the text null, not an exception.
        assertEquals("null", Utils.toHumanReadable(null, Utils.Mode.FULL));
        assertEquals("null", Utils.toHumanReadable(null, "yyyy"));
    }

    @Test
    public void boundsReachTheRadiusEachWay() {
        // The bounds reach about 1.447 degrees of latitude each way. Longitude widens by 1/cos
        // 37°, and 1.447 / 0.799 ≈ 1.81, which is matched to within 0.01.
        LatLngBounds bounds = Utils.getBoundsFromLatLon(37.0, -122.0, Utils.ONE_HUNDRED_MILES);
        assertEquals(37.0 + 1.447, bounds.northeast.latitude, 0.01);
        assertEquals(37.0 - 1.447, bounds.southwest.latitude, 0.01);
        assertEquals(-122.0 + 1.81, bounds.northeast.longitude, 0.01);
    }

    @Test
    public void logIntentDescribesActionAndExtras() {
        String description = Utils.logIntent(new Intent("GO").addCategory("CAT").putExtra("KEY", 5));
        assertTrue(description.contains("Action: GO\n"));
        assertTrue(description.contains("   Category: CAT\n"));
        assertTrue(description.contains("KEY 5 (java.lang.Integer)\n"));
        // A null intent gives an empty string.
        assertEquals("", Utils.logIntent(null));
    }

    @Test
    public void sendSmsNeedsANumberAndCountsTheTextsSent() {
        // A null or empty number returns false and sends nothing.
        assertFalse(Utils.sendSMS(null, "hi"));
        assertFalse(Utils.sendSMS("", "hi"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertTrue(Utils.sendSMS("5551234567", "hi"));
        assertTrue(Utils.sendSMS("5551234567", "again"));
        // Each sent text adds one to LAST_SMS_SENT_COUNT, so two sends read 2.
        assertEquals(2, Prefs.getInt(Prefs.LAST_SMS_SENT_COUNT));
        assertEquals("again", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void routingRequestFallsBackToTheLastGpsFix() {
        final List<Events.RoutingRequest> requests = new ArrayList<>();
        // Otto calls the public @Subscribe method for each posted RoutingRequest, so requests
        // holds them in posting order.
        EventBus.get().register(new Object() {
            @Subscribe
            public void onRoutingRequest(Events.RoutingRequest request) {
                requests.add(request);
            }
        });
        Prefs.setString(Prefs.KEY_CURRENT_DEST, "Home");

        // Without location permission, no request is posted.
        Utils.triggerRoutingRequest(app, null, false);
        assertTrue(requests.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With permission but no last fix, a toast asks for GPS and still no request is posted.
        Utils.triggerRoutingRequest(app, null, false);
        assertEquals("Error: Please turn on GPS", ShadowToast.getTextOfLatestToast());
        assertTrue(requests.isEmpty());

        Location fix = new Location("gps");
        fix.setLatitude(37.5);
        fix.setLongitude(-122.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
        // With a fix, its latitude is saved to LAST_LAT, and the request takes the stored current
        // destination, Home.
        Utils.triggerRoutingRequest(app, null, false);
        assertEquals(37.5, Prefs.getDouble(Prefs.LAST_LAT), 0);
        assertEquals(-122.5, requests.get(0).lon, 0);
        assertEquals("Home", requests.get(0).destination);

        // A given destination replaces the stored one, while the position again comes from the
        // same fix.
        Utils.triggerRoutingRequest(app, "Work", false);
        assertEquals(37.5, requests.get(1).lat, 0);
        assertEquals("Work", requests.get(1).destination);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpAndPxScaleWithTheDensity() {
        // xxhdpi has a density of 3.0, so both conversions of 10 are expected to give 30.
        assertEquals(30, Utils.getDp(10));
        assertEquals(30, Utils.getPx(10));
    }

    @Test
    public void prefsKeepDoublesAndTheDriveState() {
        // An unset double reads -1.0, and a value with 17 significant digits reads back exactly,
        // compared with a delta of 0.
        assertEquals(-1.0, Prefs.getDouble(Prefs.DEST_LAT), 0);
        Prefs.setDouble(Prefs.DEST_LAT, 37.123456789012345);
        assertEquals(37.123456789012345, Prefs.getDouble(Prefs.DEST_LAT), 0);
        // An unset drive state reads UNKNOWN.
        assertEquals(DriveState.UNKNOWN, Prefs.getLastDriveState());
        Prefs.setDriveState(DriveState.IGNITION_WAIT);
        assertEquals(DriveState.IGNITION_WAIT, Prefs.getLastDriveState());
    }

    @Test
    public void destinationHistoryIsNewestFirstWithoutDuplicatesAndAtMostTwenty() {
        for (int i = 0; i < 21; i++) {
            Prefs.updateDestinationHistory("Place " + i, null);
        }
        // Twenty-one adds keep the newest twenty, with Place 20 first and Place 0 dropped. PLACE 5
        // differs from Place 5 only in case, and it is neither stored nor moved to the head.
        Prefs.updateDestinationHistory("PLACE 5", null);
        String history = Prefs.getString(Prefs.DESTINATION_HISTORY);
        assertTrue(history.startsWith("[{\"description\":\"Place 20\"}"));
        assertFalse(history.contains("PLACE 5"));
        assertFalse(history.contains("\"Place 0\""));
        assertTrue(history.contains("\"Place 1\""));
    }

    @Test
    public void tripLocationShowsTheStreetOrTheDisplayName() {
        Trip trip = new Trip();
        trip.end_address = new Trip.Address();
        trip.end_address.street_number = "12";
        trip.end_address.display_name = "Main Street Mall";
        // Without a street name the display name is shown; with both number and name, the text is
        // the number, a space, then the name.
        assertEquals("Main Street Mall", new TripLocation(trip).toString());
        trip.end_address.street_name = "Main St";
        assertEquals("12 Main St", new TripLocation(trip).toString());
    }

    @Test
    public void calendarEventLocationKeepsAtMostThreeParts() {
        // Four parts keep the first three, while two parts, one part, five parts and null pass
        // through unchanged.
        assertEquals("A,B,C", new CalendarEvent("t", 1, 2, "A,B,C,D").locationShort);
        assertEquals("A,B", new CalendarEvent("t", 1, 2, "A,B").locationShort);
        assertEquals("A,B,C,D,E", new CalendarEvent("t", 1, 2, "A,B,C,D,E").locationShort);
        assertEquals("Home", new CalendarEvent("t", 1, 2, "Home").locationShort);
        assertNull(new CalendarEvent("t", 1, 2, null).locationShort);
        // toString joins the title, Time: with the first number, and Location: with the place, one
        // per line; the % in the title is kept as it is.
        assertEquals("50% off\nTime: 1\nLocation: Home", new CalendarEvent("50% off", 1, 2, "Home").toString());
    }
}
