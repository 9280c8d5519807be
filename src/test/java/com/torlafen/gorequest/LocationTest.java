/*
 * Tests how NewIssue chooses the issue location: GPS at start, an address typed into the Enter
 * Address dialog, a map drag, and a return to GPS, with the location button's two lines naming the
 * place and its source. A Geocoder shadow answers name lookups from a static table that is
 * refilled before each test, so the device geocoder resolves only the registered names. The other
 * tests check the geofence, where points outside it or in a hole of a two-piece fence are refused
 * with alerts. They also check that one site resolves a typed street absent from that table.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The issue's location from GPS, a typed address, a map drag, and the geofence's refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.DeviceGeocoder.class)
public class LocationTest {
    /** The device's geocoder (Robolectric's own answers only the listener form): places by the name asked. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so it outlives a test; places() clears it before each one. A lookup matches only
         * a key equal to the whole query string.
         */
        static final Map<String, Address> PLACES = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // An unknown name gives an empty list rather than null. max is ignored because each
            // name holds at most one address.
            Address a = PLACES.get(name);
            return a == null ? new ArrayList<>() : Collections.singletonList(a);
        }
    }

    /**
     * The button text expected while the location comes from the fix: the address with its city on
     * the first line and the accuracy on the second.
     */
    private static final String GPS = "200 N Main St,Harlow\nGPS accurate to 33 feet";

    @Before
    public void places() {
        DeviceGeocoder.PLACES.clear();
        // The key includes city and state, while the first test types only the street with a
        // trailing space, so a match depends on the query NewIssue builds from the typed text.
        DeviceGeocoder.PLACES.put("1450 W Oak Ave,Harlow,Kansas", place(38.6102, -98.1150, "1450 W Oak Ave"));
        // This place lies outside the first site's fence, and the second test uses it to trigger
        // the refusal alert.
        DeviceGeocoder.PLACES.put("410 Main St, Dunmore", place(38.3000, -98.4500, "410 Main St"));
    }

    /**
     * The single address line set here is what the button shows as its first line after a typed
     * address, as the assertion after the first enterAddress shows.
     */
    private static Address place(double lat, double lng, String line) {
        Address a = new Address(Locale.US);
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setAddressLine(0, line);
        return a;
    }

    /**
     * Opens the dialog through the menu, fills its view as an EditText and confirms with the
     * positive button. The lookup can finish later, which is why callers then run timers or wait.
     */
    private static void enterAddress(NewIssue issue, String text) {
        issue.onOptionsItemSelected(Harness.menuItem(issue, "Enter Address"));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        Harness.tapDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private static String where(NewIssue issue) {
        return ((Button) issue.findViewById(R.id.locationButton)).getText().toString();
    }

    @Test
    public void gpsThenTypedAddressThenMapDragThenGpsAgain() throws Exception {
        ActivityController<NewIssue> c = Harness.newIssue(Harness.HARLOW, "Pothole");
        NewIssue issue = c.get();
        assertEquals(GPS, where(issue));
        Polygon shade = issue.supportMap.getPolygons().get(0);
        assertEquals(0xa0000000, shade.getFillColor());
        // The single-piece fence shows as one hole in the shading polygon.
        assertEquals(1, shade.getHoles().size());
        // The option to return to GPS stays hidden while the location comes from the fix, and it
        // appears once an address overrides it.
        assertFalse(Harness.menuItem(issue, "Use GPS Location").isVisible());

        enterAddress(issue, "1450 W Oak Ave ");
        Harness.runTimers();
        assertEquals("1450 W Oak Ave\nAddress manually set", where(issue));
        // The override stores the geocoded coordinates in the app state, not the fix.
        assertEquals(-98.1150, Harness.app().getIssueLocation().getLongitude(), 1e-9);
        assertTrue(Harness.menuItem(issue, "Use GPS Location").isVisible());

        issue.supportMap.userDrag(new LatLng(38.6320, -98.0620));
        // The dragged point's address arrives later, so the text is awaited rather than read at
        // once.
        Harness.waitFor(() -> where(issue).equals("815 E Prairie Rd,Harlow\nAddress manually set"));
        assertEquals(38.6320, Harness.app().getIssueLocation().getLatitude(), 1e-9);

        // Choosing GPS restores the fix text and clears the override flag.
        issue.onOptionsItemSelected(Harness.menuItem(issue, "Use GPS Location"));
        assertEquals(GPS, where(issue));
        assertFalse(Harness.app().isLocationOverridden());

        // An override typed just before the screen is destroyed must not stick. A fresh NewIssue
        // returns to GPS, and a later fix at the typed spot shows that place in the GPS form with
        // the city, not the manual form.
        enterAddress(issue, "1450 W Oak Ave ");   // typed again, and the user leaves the screen
        Harness.runTimers();
        c.pause().stop().destroy();
        NewIssue next = Robolectric.buildActivity(NewIssue.class).setup().get();
        next.onOptionsItemSelected(Harness.menuItem(next, "Use GPS Location"));
        Harness.laterFix(new double[] {38.6102, -98.1150}, 10);   // GPS now follows the user
        Harness.waitFor(() -> where(next).startsWith("1450 W Oak Ave,Harlow\n"));
    }

    @Test
    public void pointsOutsideTheFenceAreRefused() throws Exception {
        ActivityController<NewIssue> c = Harness.newIssue(Harness.HARLOW, "Pothole");
        NewIssue issue = c.get();
        // The typed place geocodes outside the fence, so the alert names its address line and the
        // override flag stays false.
        enterAddress(issue, "410 Main St, Dunmore");
        Harness.runTimers();
        assertEquals("410 Main St is outside the agency limits.", Harness.alert());
        assertFalse(Harness.app().isLocationOverridden());

        issue.supportMap.userDrag(new LatLng(38.7000, -98.0900));
        Harness.waitFor(() -> "The location you specified is outside the agency limits.".equals(Harness.alert()));
        // The refused drag moves the camera back to latitude 38.6205, which PhotoTest also reads
        // as the issue location kept after a refusal.
        assertEquals(38.6205, issue.supportMap.getCameraPosition().target.latitude, 1e-9);

        // A fix outside the fence brings a warning that submitting will be refused. Submitting
        // then repeats the warning, with a different wording, under the required-fields title.
        Harness.laterFix(new double[] {38.6205, -98.0400}, 10);      // GPS east of the fence, still Harlow
        assertEquals("You are currently outside the agency limits.  You will need to move within the agency limits"
                + " or change the issue location in order to submit the issue.", Harness.alert());
        issue.findViewById(R.id.submitButton).performClick();
        assertEquals("Fields Required: You are currently outside the agency limits.  You will need to move within the"
                + " agency limits or manually change the issue location in order to submit the issue.", Harness.alert());

        // A topic change while paused makes resume check the location again. The issue location is
        // then null, so submitting reports a missing location and the GPS option is refused.
        c.pause();
        Harness.app().setTopic("Sidewalk Damage");
        c.resume();
        assertEquals("You are currently outside the agency limits.  You can manually move the map or search for an"
                + " address, or use the GPS button once you are inside the agency limits.", Harness.alert());
        assertNull(Harness.app().getIssueLocation());
        issue.findViewById(R.id.submitButton).performClick();
        assertTrue(Harness.alert().contains("Location not specified. Please wait a bit longer for an accurate GPS location"
                + " or manually enter your location"));
        issue.onOptionsItemSelected(Harness.menuItem(issue, "Use GPS Location"));
        assertEquals("We cannot use your location as you are not currently in the agency boundary", Harness.alert());
    }

    @Test
    public void multiPolygonFenceAndServerGeocodingOfItsStreetsOnly() throws Exception {
        // The shared city's home, the site and the topic are all set before NewIssue is built.
        Harness.home(Harness.ELM_RIDGE);
        Harness.site("elmridge");
        Harness.app().setTopic("Pothole");
        NewIssue issue = Robolectric.buildActivity(NewIssue.class).setup().get();
        assertEquals("two pieces shaded around, the hole filled", 2, issue.supportMap.getPolygons().size());
        assertEquals(2, issue.supportMap.getPolygons().get(0).getHoles().size());
        // The point lies in a hole of the fence, so it counts as outside even though the fence
        // surrounds it.
        issue.supportMap.userDrag(new LatLng(38.4860, -97.7900));      // in the fence's hole
        Harness.waitFor(() -> "The location you specified is outside the agency limits.".equals(Harness.alert()));

        // The text is lowercase and missing from the shadow's table, yet it resolves to a
        // capitalized street line at 38.4550, so this site's lookup does not go through the device
        // geocoder.
        enterAddress(issue, "1120 cottonwood dr., Elm Ridge");
        Harness.waitFor(() -> where(issue).equals("1120 Cottonwood Dr\nAddress manually set"));
        assertEquals(38.4550, Harness.app().getIssueLocation().getLatitude(), 1e-9);

        // A street this site's lookup does not know gives the toast, and the earlier location at
        // 38.4550 stays.
        enterAddress(issue, "1450 W Oak Ave");
        Harness.waitFor(() -> "Address not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(38.4550, Harness.app().getIssueLocation().getLatitude(), 1e-9);
    }
}
