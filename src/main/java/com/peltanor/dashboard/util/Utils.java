/*
 * Static helpers for the dashboard app: detecting a version change against a stored version code,
 * waking and unlocking the screen, starting the launcher activity or the overlay service, reading
 * a contact and sending SMS, posting a routing request on the event bus, unit conversion, keyboard
 * control, percent-encoding, timestamp formatting and a background webhook post. Several helpers
 * reach the app through LauncherApplication.context() instead of a Context argument. State shared
 * between calls lives in Prefs keys (version code, SMS count, last position and destination) and
 * in two static fields: the wake lock, set by acquireWakeLock and released by releaseWakeLock, and
 * a Gson instance built on first use.
 */
package com.peltanor.dashboard.util;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.util.Pair;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.dashboard.DashboardLauncherService;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.events.Events;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.launcher.LauncherApplication;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/**
	 * Distance in meters, the unit SphericalUtil.computeOffset expects, so it can be passed as the
	 * radius to getBoundsFromLatLon.
	 */
	public final static int ONE_HUNDRED_MILES = 160934;
	private static final String TAG = "Utils";
	/**
	 * Built by getGson on its first call and reused after that.
	 */
	private static Gson sGson;

	/**
	 * Returns true at most once per version change, because each true result also stores the
	 * current code. A stored value of -1 counts as no recorded version: it yields true only when
	 * the version name is the exact string checked below. Otherwise nothing is stored, and later
	 * calls keep returning false until a version is recorded. Example: stored 41 and installed 42
	 * stores 42 and returns true, and the next call sees 42 against 42 and returns false.
	 */
	public static boolean isFirstLaunchAfterUpgrade() {
		int lastKnownVersion = Prefs.getInt("LAST_VERSION_CODE");
		int onDiskVersion = getAppVersionCode();

		if(lastKnownVersion != -1 && onDiskVersion > lastKnownVersion) {
			Prefs.setInt("LAST_VERSION_CODE", onDiskVersion);
			return true;
		} else if (getAppVersionName().equals("v0.9.8 beta") && lastKnownVersion == -1) {
			Prefs.setInt("LAST_VERSION_CODE", onDiskVersion);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Falls back to 0 when the package lookup fails, which makes isFirstLaunchAfterUpgrade see no
	 * upgrade.
	 */
	public static int getAppVersionCode() {
		int version_code = 0;
		PackageInfo pInfo;
		try {
			pInfo = LauncherApplication.context().getPackageManager().getPackageInfo(LauncherApplication.context().getPackageName(), 0);
			version_code = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "VERSION NOT FOUND!!!");
			Log.e(TAG, "VERSION NOT FOUND!!!");
			Log.e(TAG, "VERSION NOT FOUND!!!");
			Log.e(TAG, "VERSION NOT FOUND!!!");
			Log.e(TAG, "VERSION NOT FOUND!!!");
		}

		return version_code;
	}

	/**
	 * Holds only the most recent lock made by acquireWakeLock; each acquire replaces the
	 * reference, so releaseWakeLock acts on that latest lock.
	 */
	private static PowerManager.WakeLock wakeLock = null;

	public static void acquireWakeLock(Context context) {
		// Basic logging to track when this wakelock is acquired
		Log.d(TAG, "Attempting to acquire Partial Wake Lock");
		PowerManager pm = (PowerManager) context.getSystemService(
				Context.POWER_SERVICE);

		// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and ON_AFTER_RELEASE
		// keeps it on briefly after release.
		wakeLock = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE,
				"DDWAkelock");
		wakeLock.acquire();
		Log.i(TAG, "Acquired Partial Wake Lock.");
	}

	/**
	 * Turns the keyguard off through the KeyguardLock API, separate from the window flags that
	 * forcePhoneWakeup sets on an activity.
	 */
	public static void dismissKeyGuard(Context context) {
		// Basic logging to track when this keyguard is dismissed
		Log.d(TAG, "Attempting to dismiss keyguard");
		KeyguardManager mKeyguardManager = (KeyguardManager)
				context.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock mLock = mKeyguardManager.newKeyguardLock("DDKeyLock");
		mLock.disableKeyguard();
		Log.i(TAG, "Dismissed keyguard.");
	}

	/**
	 * Does nothing to the window when the activity has none, though it still logs success. On API
	 * 21 and 22 only FLAG_DISMISS_KEYGUARD is added; every other version also gets
	 * FLAG_SHOW_WHEN_LOCKED so the window can appear over the lock screen.
	 */
	@SuppressWarnings("deprecation")
	public static void forcePhoneWakeup(Activity fromActivity) {
		Log.d(TAG, "Attempting to force phone wake-up via WindowManager");
		if (fromActivity.getWindow() != null) {
			int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				flags = flags | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			} else {
				flags = flags | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			}

			fromActivity.getWindow().addFlags(flags);

			View decorView = fromActivity.getWindow().getDecorView();
			if (decorView != null) {
				// SYSTEM_UI_FLAG_HIDE_NAVIGATION is used from KitKat on, and older versions only
				// dim the system bars with LOW_PROFILE.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				} else {
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			}
		}
		Log.i(TAG, "Forced phone wake-up via WindowManager.");
	}

	/**
	 * Safe to call with no lock or one already released, because isHeld is checked first.
	 */
	public static void releaseWakeLock() {
		if( wakeLock != null && wakeLock.isHeld() ) {
			wakeLock.release();
		}
	}

	public static void launchAutoDash(Context context) {
		Intent intent = new Intent(context, Launcher.class);

		// Marks the launch as coming from the overlay head, so Launcher can tell it apart from a
		// normal start.
		intent.putExtra("FROM_CHATHEAD", true);

		// REORDER_TO_FRONT and SINGLE_TOP reuse a running Launcher instead of stacking a copy, and
		// NEW_TASK is needed because the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	/**
	 * The service reads the boolean extra to decide what to do; hideChatHead sends the matching
	 * hide extra to the same service.
	 */
	public static void showChatHead(Context context) {
		Intent showIntent = new Intent(context, DashboardLauncherService.class);
		showIntent.putExtra("com.peltanor.dashboard.ACTION_SHOW_CHATHEAD", true);
		context.startService(showIntent);
	}

	public static void hideChatHead(Context context) {
		Intent showIntent = new Intent(context, DashboardLauncherService.class);
		showIntent.putExtra("com.peltanor.dashboard.ACTION_HIDE_CHATHEAD", true);
		context.startService(showIntent);
	}

	/**
	 * Reads only the first row the query returns. The Pair holds the name first and the number
	 * second. Failures from the query or the cursor reach the caller through the declared
	 * Exception, and the finally block closes the cursor on both paths.
	 */
	public static Pair<String, String> getPhoneNumberAndNameFromUri(Context context, Uri contact) throws Exception {
		String number;
		String name;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
		};

		Cursor cursor =
				context.getContentResolver().query(contact, projection, null, null, null);

		try {
			cursor.moveToFirst();

			int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			number  = cursor.getString(numberColumn);

			int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			name = cursor.getString(nameColumn);
		} finally {
			cursor.close();
		}

		return new Pair<String, String>(name, number);
	}

	/**
	 * Returns true only when the number is non-empty, SmsManager.getDefault() is non-null and the
	 * send call does not throw. A true result means the message was handed to the system, not that
	 * it was delivered.
	 */
	public static boolean sendSMS(String phoneNumber, String content) {
		boolean success = false;

		if (phoneNumber != null && !phoneNumber.isEmpty()) {
			try {
				SmsManager sm = SmsManager.getDefault();
				if (sm != null) {
					sm.sendTextMessage(phoneNumber, null, content, null, null);
					Log.i(TAG, "Sent text!  To: " + phoneNumber + ", with content: " + content);

					Integer lastCount = Prefs.getInt("SMS_LAST_SENT_COUNT");
					// A missing count reads as -1 and stands for none sent.
					lastCount = Math.max(lastCount, 0) + 1;
					Prefs.setInt("SMS_LAST_SENT_COUNT", lastCount);

					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "No number specified!  Not sending SMS!");
		}

		return success;
	}


	/**
	 * Either stored coordinate equal to -1 counts as no cached position, and the GPS provider's
	 * last known location is used instead. Without both location permissions on API 23+, or with
	 * no GPS fix, it returns early and posts no event.
	 */
	public static void triggerRoutingRequest(Context context, String destAddress, Boolean force) {
		double lat = Prefs.getDouble("LAST_LAT");
		double lng = Prefs.getDouble("LAST_LON");

		long lastChecked = Prefs.getLong("LAST_ROUTING_CHECK_TIME");

		Log.i(TAG, "Checking routing information!");

		if (lat == -1 || lng == -1) {
			//As a backup, query the last location from the device
			Log.w(TAG, "Warning: Couldn't get last location quickly enough.  Routing may be inaccurate!!!!!!!!!");
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location l = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "User didn't allow location to be provided!  We can't proceed.");
					return;
				}
				l = locationManager.getLastKnownLocation("gps");
			} else {
				l = locationManager.getLastKnownLocation("gps");
			}
			if (l == null) {
				Toast.makeText(context, "Error: Please turn on GPS", Toast.LENGTH_LONG).show();
				return;
			}

			// Caches the fetched position so later calls can skip the LocationManager lookup.
			Prefs.setDouble("LAST_LAT", l.getLatitude());
			Prefs.setDouble("LAST_LON", l.getLongitude());
			lat = l.getLatitude();
			lng = l.getLongitude();
		}

		// A null destination falls back to the stored current destination, which may itself be
		// empty.
		if (destAddress == null) {
			destAddress = Prefs.getString("KEY_CURRENT_DEST");
			Log.d(TAG, "Address was null, using last known address: " + destAddress);
		}

		EventBus.get().post(new Events.RoutingRequest(lat, lng, destAddress));
	}


	/**
	 * Describes the action, extras etc. of an intent
	 *
	 * @param intent the intent to describe
	 * @return the description, or an empty string for a null intent
	 */
	public static String logIntent(Intent intent) {
		// Exceptions stop the description where they occur, and the text built up to that point is
		// returned. Extras whose value is null are left out.
		String s = "";

		if (intent != null) {
			try {
				s += "\nAction: " + intent.getAction() + "\n";
				s += ("Package: " + intent.getPackage()) + "\n";
				s += ("Component: " + intent.getComponent()) + "\n";
				s += ("Data: " + intent.getDataString()) + "\n";
				s += ("Type: " + intent.getType()) + "\n";

				if (intent.getCategories() != null) {
					for (String cat : intent.getCategories()) {
						s += ("   Category: " + cat) + "\n";
					}
				}
				if (intent.getExtras() != null) {
					for (String key : intent.getExtras().keySet()) {
						Object value = intent.getExtras().get(key);
						if (value != null) {
							s += (String.format("%s %s (%s)", key, value.toString(), value.getClass().getName())) + "\n";
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return s;
	}

	/**
	 * Offsets the center by radius meters toward north, east, south and west, giving the smallest
	 * lat/lng box around that circle. Example: radius ONE_HUNDRED_MILES yields a box reaching
	 * about 100 miles in each direction.
	 */
	public static LatLngBounds getBoundsFromLatLon(double lat, double lng, double radius) {
		LatLng center = new LatLng(lat, lng);

		LatLngBounds bounds = new LatLngBounds.Builder()
				.include(SphericalUtil.computeOffset(center, radius, 0))
				.include(SphericalUtil.computeOffset(center, radius, 90))
				.include(SphericalUtil.computeOffset(center, radius, 180))
				.include(SphericalUtil.computeOffset(center, radius, 270)).build();

		return bounds;
	}

	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) LauncherApplication.context().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Format selectors for toHumanReadable(Long, int).
	 */
	public static class Mode {
		public static final int FULL = 0;
		public static final int HH_MM = 1;
		public static final int SHORT = 2;
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 *
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * @return An int value to represent px equivalent to dp depending on device density
	 */
	public static int getDp(int dp) {
		// applyDimension with COMPLEX_UNIT_DIP multiplies by DisplayMetrics.density, so 16 dp at
		// density 3.0 gives 48 px.
		Resources r = LauncherApplication.context().getResources();
		DisplayMetrics d = r.getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, d));
	}

	/**
	 * This method converts density independent pixels to device specific pixels.
	 *
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert into px
	 * @return An int value to represent px equivalent to dp value
	 */
	public static int getPx(int dp) {
		return getSizeInPixel(dp);
	}

	/**
	 * Scales by densityDpi / 160, the baseline density. Example: densityDpi 480 gives a scale of
	 * 3.0, so 16 dp becomes 48 px.
	 */
	public static int getSizeInPixel(int sizeInDensityPixel) {
		Resources resource = LauncherApplication.context().getResources();
		DisplayMetrics metrics = resource.getDisplayMetrics();
		float scaleDensity = metrics.densityDpi / 160f;
		return Math.round(scaleDensity * sizeInDensityPixel);
	}

	/**
	 * Clears focus before hiding, so the field does not keep the cursor once the keyboard is gone.
	 */
	public static void hideKeyboard(Context context, EditText et) {
		et.clearFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}

	public static void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) LauncherApplication.context().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			// HIDE_IMPLICIT_ONLY hides only a keyboard shown implicitly, such as by showKeyboard.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Percent encode given String. Example: If input is: EXAMPLE%OUTPUT it
	 * should become EXAMPLE%25OUTPUT.
	 */
	public static String percentEncode(String input)
	{
		// Letters, digits and - . _ ~ are copied unchanged; every other character becomes one %XX
		// per UTF-8 byte.
		if(input == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try
		{
			for(int i = 0; i < input.length(); i++)
			{
				char current = input.charAt(i);
				if((current >= 'A' && current <= 'Z') || (current >= 'a' && current <= 'z')
						|| (current >= '0' && current <= '9') || current == '-' || current == '.'
						|| current == '_' || current == '~')
				{
					sb.append(current);
				}
				else
				{
					// A character outside the basic plane is a surrogate pair, encoded as one.
					String character = input.substring(i, input.offsetByCodePoints(i, 1));
					// Moves the loop past the low surrogate, so a pair is encoded as one code
					// point rather than as two broken halves.
					i += character.length() - 1;
					for(byte b : character.getBytes("UTF-8"))
					{
						sb.append('%');
						// The mask drops the sign extension of negative bytes: for 0xC3, b is -61
						// and b >> 4 is -4, and & 0x0F gives C. So "é" becomes %C3%A9 and "%"
						// becomes %25.
						sb.append(Integer.toHexString((b >> 4) & 0x0F).toUpperCase(Locale.US));
						sb.append(Integer.toHexString((b) & 0x0F).toUpperCase(Locale.US));
					}
				}
			}
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new RuntimeException("UTF-8 unsupported!?", uee);
		}

		return sb.toString();
	}

	
	// -------- PUBLIC HELPERS --------------------

	public static Gson getGson() {
		// Created on the first call and shared by all later callers.
		if (sGson == null) {
			sGson = new Gson();
		}

		return sGson;
	}


	
	/**
	 * A null timestamp gives the text "null". The date is formatted in the device's default time
	 * zone. Example: 1:05 PM gives "01:05 PM" in SHORT, "01:05" in HH_MM, and the full date,
	 * seconds and milliseconds in FULL.
	 */
	public static String toHumanReadable(Long timestamp, int mode) {
		String humanReadable;

		if (timestamp != null) {
			SimpleDateFormat sdf = null;

			switch (mode) {
				case Mode.FULL: {
					sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a", Locale.US);
					break;
				}
				case Mode.HH_MM: {
					sdf = new SimpleDateFormat("hh:mm", Locale.US);
					break;
				}
				case Mode.SHORT: {
					sdf = new SimpleDateFormat("hh:mm a", Locale.US);
					break;
				}
			}

			Date dt = new Date(timestamp);
			humanReadable = sdf.format(dt);
		} else {
			humanReadable = "null";
		}

		return humanReadable;
	}

	/**
	 * Uses the caller's pattern with the device's default locale, unlike the Mode variant, which
	 * fixes Locale.US.
	 */
	public static String toHumanReadable(Long timestamp, String simpleDateFormat) {
		String humanReadable = "null";

		if (timestamp != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);

			Date dt = new Date(timestamp);
			humanReadable = sdf.format(dt);
		}

		return humanReadable;
	}
	
/**
 * Short form with the hour, minutes and AM/PM marker.
 */
public static String toHumanReadable(Long timestamp) {
	return toHumanReadable(timestamp, Mode.SHORT);
}

/**
 * The result has a leading "v", or is "version unknown" when the package lookup fails.
 */
public static String getAppVersionName() {
	String version_name = "version unknown";
	PackageInfo pInfo;
	try {
		pInfo = LauncherApplication.context().getPackageManager().getPackageInfo(LauncherApplication.context().getPackageName(), 0);
		version_name = "v" + pInfo.versionName;
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}
			
	return version_name;
}

	/**
	 * Posts a message to a Slack incoming webhook under the current user's name.
	 */
	private static class PostToSlackTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Uses only the first argument as the message text. Returns the HTTP status code, or -1 if
		 * building or sending the request throws.
		 */
		@Override
		protected Integer doInBackground(String... message) {
			Log.d(TAG, "Executing doInBackground()");
			// The display name is the current user's first and last name joined by one space.
			SlackPayload payload = new SlackPayload(Automatic.get().getUser().first_name + " "
					+ Automatic.get().getUser().last_name, message[0]);
			Integer responseCode = -1;
			try {
				// The body is form-style text: "payload=" followed by the JSON of the payload
				// object.
				responseCode = HttpRequest.post("https://hooks.slack.com/services/YOUR_WEBHOOK_PATH")
						.send("payload=" + getGson().toJson(payload)).code();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseCode;
		}

		@Override
		protected void onPostExecute(Integer responseCode) {
			Log.d(TAG, "Request returned: " + responseCode);
		}

	}

	/**
	 * Payload for a Slack incoming webhook.
	 */
	private static class SlackPayload {
		/**
		 * Gson writes these fields as the JSON keys username and text.
		 */
		public String username;
		public String text;

		public SlackPayload(String username, String text) {
			this.username = username;
			this.text = text;
		}

	}

}
