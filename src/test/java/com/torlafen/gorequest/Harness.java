package com.torlafen.gorequest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torlafen.goserver.GoServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The device's and the host's part in the tests: the GO server replacement, the location
 * permission, the GPS provider and its fixes, the AsyncTask timers, and the main looper, which is
 * idled until the server's replies have arrived.
 */
final class Harness {
    static final double[] HARLOW = {38.6205, -98.0905};          // 200 N Main St, Harlow
    static final double[] ELM_RIDGE = {38.4650, -97.7800};       // 301 S Elm St, Elm Ridge (two sites)
    static final double[] DUNMORE = {38.3000, -98.4500};         // a US city no site serves
    static final double[] PORT_ALDER = {42.0380, -82.7390};      // outside the United States

    /** The sleeps of EnsureGPS and NeverGPS, held until a test lets them run. */
    static final List<Runnable> timers = new ArrayList<>();

    private Harness() {
    }

    static GORequestApp app() {
        return (GORequestApp) RuntimeEnvironment.getApplication();
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts the server, holds the timers, and sets the location permission and the GPS switch. */
    static void device(boolean permitted, boolean gpsOn) throws Exception {
        GoServer.start();
        timers.clear();
        ShadowPausedAsyncTask.overrideExecutor(timers::add);
        if (permitted) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
    }

    static Location location(double[] at) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(at[0]);
        loc.setLongitude(at[1]);
        loc.setAccuracy(10);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    /** A GPS fix, as the device delivers it to the registered listeners. */
    static void fix(double[] at) {
        shadowOf(locationManager()).simulateLocation(location(at));
    }

    /** Lets the held timers' sleeps end now. */
    static void runTimers() {
        List<Runnable> due = new ArrayList<>(timers);
        timers.clear();
        for (Runnable r : due) {
            r.run();
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the launcher screen with permission and GPS on, gives a fix at the point and waits for the site. */
    static MainGORequest home(double[] at) throws Exception {
        device(true, true);
        ActivityController<MainGORequest> controller = Robolectric.buildActivity(MainGORequest.class).setup();
        fix(at);
        waitFor(() -> app().getDidSite());
        return controller.get();
    }
}
