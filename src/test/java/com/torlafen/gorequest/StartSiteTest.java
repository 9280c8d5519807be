/*
 * Drives MainGORequest's start-up under Robolectric with fixes supplied through Harness, and
 * checks which site is chosen, which alert appears and whether that alert ends the screen. close
 * taps the single neutral button and reports isFinishing, which separates fatal alerts from the
 * ones the user can dismiss and carry on. fixAgo backdates a last known location so the app's age
 * checks can be tested, and runTimers fires the scheduled fallbacks when no fresh fix arrives.
 * Some tests seed SharedPreferences and rerun the app's onCreate to act like a later start with a
 * stored site.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.torlafen.goserver.GoServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The site found from the fix, its errors, and the fallback fixes. */
@RunWith(RobolectricTestRunner.class)
public class StartSiteTest {
    /**
     * The test expects this fix to produce the network-error alert, the same one an unreachable
     * server gives.
     */
    private static final double[] NOWHERE = {39.5, -99.0};   // no known address within 3 km

    private static MainGORequest start() {
        // setup runs the activity through create, start and resume, so the location request and
        // any alert are already in place when it returns.
        return Robolectric.buildActivity(MainGORequest.class).setup().get();
    }

    /** Closes the alert on screen with its only button and says whether that ended the screen. */
    private static boolean close(MainGORequest main) {
        // A true result means tapping the button also finished the activity, so the alert was
        // fatal.
        Harness.tapDialog(DialogInterface.BUTTON_NEUTRAL);
        return main.isFinishing();
    }

    private static Location fixAgo(double[] at, long ms) {
        Location loc = Harness.location(at);
        // The time is set to ms milliseconds before now; for example, 10 * 60000 makes the fix ten
        // minutes old for the app's age check.
        loc.setTime(System.currentTimeMillis() - ms);
        return loc;
    }

    @Test
    public void fixInServedCityBuildsItsHome() throws Exception {
        Harness.device(true, true);
        MainGORequest main = start();
        // The progress dialog is shown while the app waits for a fix, and it must close once the
        // site has loaded.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Harness.fix(Harness.HARLOW);
        Harness.waitFor(() -> Harness.app().getDidSite());
        assertFalse(progress.isShowing());
        assertEquals("Harlow", Harness.app().getCityName());
        assertEquals(Arrays.asList("Report a Problem", "My Requests", "City Hall Hours"), Harness.labels(main));
        assertEquals("Welcome to the City of Harlow request line.", Harness.alert());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.SITE_ID).isVisible());   // one site only
    }

    @Test
    public void unservedCityIsNotFatalAndAServedOneLoadsOnTheWay() throws Exception {
        Harness.device(true, true);
        MainGORequest main = start();
        Harness.fix(Harness.DUNMORE);
        Harness.waitFor(() -> Harness.alert() != null);
        assertEquals("City is Not Available: Service requests are not yet available in Dunmore, Kansas.", Harness.alert());
        // false: the unserved-city alert leaves the screen open, so a later fix can still load a
        // site.
        assertFalse(close(main));
        Harness.laterFix(Harness.HARLOW, 10);   // the user drives on
        Harness.waitFor(() -> "Harlow".equals(Harness.app().getCityName()));
        assertEquals(3, Harness.labels(main).size());
    }

    @Test
    public void moveToAnotherServedCityAsksForItsSites() throws Exception {
        MainGORequest main = Harness.home(Harness.HARLOW);
        Harness.laterFix(Harness.ELM_RIDGE, 10);
        // A fix in another served area starts PickSite instead of switching on its own, so the
        // test waits for that activity to be started.
        Harness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        PickSite pick = Harness.next(PickSite.class).get();
        assertEquals(Arrays.asList("Bluestem Rural Water District", "Elm Ridge", "Harlow"), Harness.rows(pick.getListView()));
        // Position 1 is "Elm Ridge" in the order asserted above.
        shadowOf(pick.getListView()).performItemClick(1);
        Harness.waitFor(() -> "Elm Ridge".equals(Harness.app().getCityName()));
        Harness.laterFix(Harness.HARLOW, 10);   // and back
        Harness.waitFor(() -> "Harlow".equals(Harness.app().getCityName()));
        assertEquals(Arrays.asList("Report a Problem", "My Requests", "City Hall Hours"), Harness.labels(main));
    }

    @Test
    public void fixOutsideTheUsOrWithoutAddressIsFatal() throws Exception {
        Harness.device(true, true);
        ActivityController<MainGORequest> main = Robolectric.buildActivity(MainGORequest.class).setup();
        Harness.fix(Harness.PORT_ALDER);
        Harness.waitFor(() -> Harness.alert() != null);
        assertEquals("Unable to Run Application: This product is only for use in the United States.", Harness.alert());
        assertTrue(close(main.get()));
        // The first screen is torn down before a fresh start, so the next alert comes from the new
        // activity.
        main.pause().stop().destroy();

        ActivityController<MainGORequest> again = Robolectric.buildActivity(MainGORequest.class).setup();
        Harness.fix(NOWHERE);
        Harness.waitFor(() -> Harness.alert() != null);
        assertEquals("Unable to Run Application: Network must be enabled to use this product", Harness.alert());
        assertTrue(close(again.get()));
        again.pause().stop().destroy();

        // a later start with a stored site whose server, asked first for addresses, cannot be reached
        int port;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so connecting to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Harness.app().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putString("baseURL", "http://127.0.0.1:" + port + "/site/elmridge").putInt("geocodeMethod", 1).commit();
        // Rerunning onCreate makes the app read the seeded preferences, as it would on a later
        // start.
        Harness.app().onCreate();
        MainGORequest later = start();
        Harness.fix(Harness.ELM_RIDGE);
        Harness.waitFor(() -> Harness.alert() != null);
        assertEquals("Unable to Run Application: Network must be enabled to use this product", Harness.alert());
        assertTrue(close(later));
    }

    @Test
    public void gpsOffIsFatalAndBlocksNewRequests() throws Exception {
        Harness.home(Harness.HARLOW);   // a site from an earlier start
        // GPS is switched off only after a site has been stored, so the alert comes from the GPS
        // check and not from a missing site.
        shadowOf(Harness.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainGORequest main = start();
        assertEquals("Unable to Run Application: This product requires the use of the GPS.  You must enable the GPS.",
                Harness.alert());
        Harness.tapIcon(main, "Report a Problem");
        assertEquals("Unable to Create a Request: You must enable the GPS to create a request.", Harness.alert());
        // The request alert is not fatal, but no request screen may be started either.
        assertFalse(close(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refusedLocationPermissionEndsTheApp() throws Exception {
        Harness.device(false, true);
        // With a rationale to show, the app explains its need itself first, and answering "No"
        // there ends it.
        shadowOf(Harness.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainGORequest main = start();
        assertTrue(Harness.alert().startsWith("Location Permission: This application requires access to your location"));
        assertTrue(close(main));   // "No"

        shadowOf(Harness.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        MainGORequest again = start();
        ShadowActivity.PermissionsRequest asked = shadowOf(again).getLastRequestedPermission();   // the system's prompt
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Robolectric does not answer the system prompt, so the denial is delivered by calling the
        // result callback directly.
        again.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(Harness.alert().startsWith("Location Permission Required: This application requires access"));
        assertTrue(close(again));
    }

    @Test
    public void ensureGpsHandsOnAnOldLastKnownFix() throws Exception {
        Harness.device(true, true);
        shadowOf(Harness.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fixAgo(Harness.HARLOW, 10 * 60000));
        MainGORequest main = start();
        // The ten-minute-old fix is refused at start; running the timers reaches the fallback that
        // uses it anyway.
        assertNull(Harness.app().getGpsLocation());   // too old for the start
        Harness.runTimers();
        Harness.waitFor(() -> Harness.app().getDidSite());
        assertEquals(3, Harness.labels(main).size());
        assertEquals("Welcome to the City of Harlow request line.", Harness.alert());
    }

    @Test
    public void neverAFixIsFatalAndReported() throws Exception {
        Harness.device(true, true);
        // Counting the reports first limits the search below to those sent during this test.
        int before = GoServer.crashReports().size();
        MainGORequest main = start();
        // No fix is ever delivered, so running the timers reaches the final fallback, which shows
        // the fatal alert and sends a crash report.
        Harness.runTimers();
        assertEquals("Unable to Run Application: This product requires the use of the GPS and we never received a GPS position.",
                Harness.alert());
        Harness.waitFor(() -> GoServer.crashReports().subList(before, GoServer.crashReports().size()).stream()
                .map((Map<String, String> r) -> r.get("stacktrace")).anyMatch("NeverGPS: never received GPS location"::equals));
        assertTrue(close(main));
    }

    @Test
    public void recentPassiveFixIsUsedOnResume() throws Exception {
        Harness.device(true, true);
        shadowOf(Harness.locationManager()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER,
                fixAgo(Harness.HARLOW, 200000));
        ActivityController<MainGORequest> c = Robolectric.buildActivity(MainGORequest.class).setup();
        assertNull(Harness.app().getGpsLocation());   // 200 s old: not used
        shadowOf(Harness.locationManager()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER,
                fixAgo(Harness.HARLOW, 100000));
        // Pausing and resuming makes the app read the last known fix again.
        c.pause().resume();
        Harness.waitFor(() -> Harness.app().getDidSite());
        assertEquals("Harlow", Harness.app().getCityName());
    }
}
