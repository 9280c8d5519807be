/*
 * Tests PickSite, which the home screen of a city with several sites opens by itself. A helper
 * builds the picker from the intent home started and reads its list back. Choosing an item
 * finishes the picker and later switches the app's city and home's icon labels. Quick taps on the
 * home logo or the picker label open an Enter Key dialog, and a key entered there adds a keyed
 * site to the list. Picking a site clears the key.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Choosing among the sites of a city, and the access key that reveals more. */
@RunWith(RobolectricTestRunner.class)
public class PickSiteTest {
    /** The site picker the home screen opened, started as the system would. */
    private static PickSite picker(MainGORequest main) {
        // Checks the target before building, and builds the activity with that same intent so its
        // extras reach PickSite.
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(PickSite.class.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(PickSite.class, in).setup().get();
    }

    /**
     * Reads every adapter position in order. The comparisons with lists of names pass only if each
     * item is a String equal to that name.
     */
    private static List<Object> sites(PickSite pick) {
        ListView list = pick.getListView();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    /** Types the key into the "Enter Key" dialog on screen and presses OK. */
    private static void enterKey(String key) {
        Dialog dl = ShadowDialog.getLatestDialog();
        // Checking the title first makes the test fail fast if another dialog is on top.
        assertEquals("Enter Key", shadowOf(dl).getTitle());
        ((EditText) dl.findViewById(R.id.keyfield)).setText(key);
        dl.findViewById(R.id.okButton).performClick();
        // OK must dismiss the dialog.
        assertFalse(dl.isShowing());
    }

    @Test
    public void sharedCityOpensPickerAndSiteMenuReachesTheOtherSite() throws Exception {
        MainGORequest main = Harness.home(Harness.ELM_RIDGE);
        PickSite pick = picker(main);
        assertEquals(Arrays.asList("Bluestem Rural Water District", "Elm Ridge"), sites(pick));
        // Back does not finish the first picker, so the user has to choose a site.
        pick.onBackPressed();
        assertFalse(pick.isFinishing());
        // Choosing finishes the picker at once, but the city changes later, so the name is
        // awaited.
        shadowOf(pick.getListView()).performItemClick(1);
        assertTrue(pick.isFinishing());
        Harness.waitFor(() -> "Elm Ridge".equals(Harness.app().getCityName()));
        assertEquals(Arrays.asList("New Request", "Track Requests", "Missed Trash Pickup"), Harness.labels(main));
        // For a city with several sites the options menu shows the site item, which reopens the
        // picker.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.SITE_ID).isVisible());
        shadowOf(main).clickMenuItem(R.id.SITE_ID);
        PickSite other = picker(main);
        assertEquals(Arrays.asList("Bluestem Rural Water District", "Elm Ridge"), sites(other));
        shadowOf(other.getListView()).performItemClick(0);
        Harness.waitFor(() -> "Bluestem Rural Water District".equals(Harness.app().getCityName()));
        assertEquals(Arrays.asList("Report", "My Reports"), Harness.labels(main));
    }

    @Test
    public void keyOnHomeLogoRevealsKeyedSiteInSiteMenu() throws Exception {
        MainGORequest main = Harness.home(Harness.ELM_RIDGE);
        shadowOf(picker(main).getListView()).performItemClick(1);
        Harness.waitFor(() -> "Elm Ridge".equals(Harness.app().getCityName()));
        // Three taps spaced 300 apart on the first network image, the home logo, open the key
        // dialog.
        Harness.taps(Harness.views(NetworkImageView.class, main.allPages).get(0), 3, 300);
        enterKey("PILOT-7");
        // The site count rises from two to three once the key is accepted.
        Harness.waitFor(() -> Harness.app().getAllSites().size() == 3);
        shadowOf(main).clickMenuItem(R.id.SITE_ID);
        PickSite pick = picker(main);
        assertEquals(Arrays.asList("Bluestem Rural Water District", "Elm Ridge", "Elm Ridge Pilot"), sites(pick));
        shadowOf(pick.getListView()).performItemClick(2);
        Harness.waitFor(() -> "Elm Ridge Pilot".equals(Harness.app().getCityName()));
        assertEquals(Arrays.asList("New Request", "Track Requests"), Harness.labels(main));
        assertEquals("", Harness.app().getAccessKey());   // a pick clears the key
    }

    @Test
    public void onlyThreeQuickTapsOnPickerLabelAskForKey() throws Exception {
        MainGORequest main = Harness.home(Harness.ELM_RIDGE);
        PickSite pick = picker(main);
        Dialog before = ShadowDialog.getLatestDialog();
        // Three taps spaced 1500 apart are too slow, so no new dialog appears. Spaced 300 apart,
        // they open it.
        Harness.taps(pick.findViewById(R.id.label), 3, 1500);
        assertEquals(before, ShadowDialog.getLatestDialog());
        Harness.taps(pick.findViewById(R.id.label), 3, 300);
        enterKey("PILOT-7");
        // The key is kept exactly as typed until a site is picked.
        assertEquals("PILOT-7", Harness.app().getAccessKey());
    }
}
