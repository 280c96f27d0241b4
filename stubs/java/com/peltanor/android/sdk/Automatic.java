/*
 * Stand-in for the car adapter SDK and its cloud: the car adapter is a device and its cloud a
 * sign-in service, neither of which can run here, so this keeps their state in memory. With no
 * sign-in server, a click on the LoginButton is accepted. The device side at the bottom is what
 * tries and tests feed: each car event notifies the registered listeners as the SDK would, and
 * the trip query answers from the trips held there.
 */
package com.peltanor.android.sdk;

import android.app.Activity;
import android.os.RemoteException;
import android.view.View;

import com.peltanor.android.sdk.events.AutomaticCoreAppQueryListener;
import com.peltanor.android.sdk.events.ConnectionStateListener;
import com.peltanor.android.sdk.events.DriveStateListener;
import com.peltanor.android.sdk.events.IgnitionEventListener;
import com.peltanor.android.sdk.events.LocationEventListener;
import com.peltanor.net.events.IgnitionEvent;
import com.peltanor.net.events.Location;
import com.peltanor.net.events.TripsEvent;
import com.peltanor.net.responses.Trip;
import com.peltanor.net.responses.User;
import com.peltanor.net.servicebinding.DriveState;

import java.util.ArrayList;
import java.util.List;

public class Automatic {
    private static Automatic sInstance;

    private boolean mLoggedIn;
    private final User mUser = new User();
    private final List<DriveStateListener> mDriveStateListeners = new ArrayList<>();
    private final List<IgnitionEventListener> mIgnitionEventListeners = new ArrayList<>();
    private final List<ConnectionStateListener> mConnectionStateListeners = new ArrayList<>();
    private final List<LocationEventListener> mLocationEventListeners = new ArrayList<>();

    public static Automatic get() {
        if (sInstance == null) {
            sInstance = new Automatic();
        }
        return sInstance;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public User getUser() {
        return mUser;
    }

    public void logout() {
        mLoggedIn = false;
        for (ConnectionStateListener listener : new ArrayList<>(mConnectionStateListeners)) {
            listener.onLogout();
        }
    }

    public void addLoginButton(LoginButton button, Activity activity, final AutomaticLoginCallbacks callbacks) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoggedIn = true;
                callbacks.onLoginSuccess();
            }
        });
    }

    public void bindService() {
        bindService(null);
    }

    public void bindService(ServiceBindingCallback callback) {
        if (!mLoggedIn) {
            if (callback != null) {
                callback.onBindingResponse(false, new SdkError("Not logged in"));
            }
            return;
        }
        for (ConnectionStateListener listener : new ArrayList<>(mConnectionStateListeners)) {
            listener.onConnect();
        }
        if (callback != null) {
            callback.onBindingResponse(true, null);
        }
    }

    public void queryCurrentDriveState() throws RemoteException {
        notifyDriveState();
    }

    private void notifyDriveState() {
        for (DriveStateListener listener : new ArrayList<>(mDriveStateListeners)) {
            listener.onDriveStateChanged(mDriveState);
        }
    }

    /**
     * Answers with the held trips that ended after endedAfter (milliseconds since the epoch).
     */
    public void queryTrips(long endedAfter, AutomaticCoreAppQueryListener listener) {
        List<Trip> found = new ArrayList<>();
        for (Trip trip : trips) {
            if (trip.ended_at > endedAfter) {
                found.add(trip);
            }
        }
        listener.onResponse(new TripsEvent(found));
    }

    public void addDriveStateListener(DriveStateListener listener) {
        mDriveStateListeners.add(listener);
    }

    public void addIgnitionEventListener(IgnitionEventListener listener) {
        mIgnitionEventListeners.add(listener);
    }

    public void addConnectionStateListener(ConnectionStateListener listener) {
        mConnectionStateListeners.add(listener);
    }

    public void addLocationEventListener(LocationEventListener listener) {
        mLocationEventListeners.add(listener);
    }

    public void removeDriveStateListener(DriveStateListener listener) {
        mDriveStateListeners.remove(listener);
    }

    public void removeIgnitionEventListener(IgnitionEventListener listener) {
        mIgnitionEventListeners.remove(listener);
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        mConnectionStateListeners.remove(listener);
    }

    public void removeLocationEventListener(LocationEventListener listener) {
        mLocationEventListeners.remove(listener);
    }

    // -------- The device side: what the car sends --------

    private DriveState mDriveState = DriveState.UNKNOWN;

    /** The trips the car has recorded, which queryTrips answers from. */
    public final List<Trip> trips = new ArrayList<>();

    public void sendDriveState(DriveState driveState) {
        mDriveState = driveState;
        notifyDriveState();
    }

    public void sendIgnition(boolean on) {
        IgnitionEvent event = new IgnitionEvent(on);
        for (IgnitionEventListener listener : new ArrayList<>(mIgnitionEventListeners)) {
            listener.onIgnitionEvent(event);
        }
    }

    public void sendLocation(double lat, double lon) {
        Location location = new Location(lat, lon);
        for (LocationEventListener listener : new ArrayList<>(mLocationEventListeners)) {
            listener.onLocationEvent(location);
        }
    }

    public void disconnect() {
        for (ConnectionStateListener listener : new ArrayList<>(mConnectionStateListeners)) {
            listener.onDisconnect();
        }
    }
}
