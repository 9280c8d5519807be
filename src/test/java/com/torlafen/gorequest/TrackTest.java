/*
 * Robolectric tests that submit issues through NewIssue to the in-process GoServer, then follow
 * them on the track screen and on the home screen's badge. A status changed on the server reaches
 * the app only through a site lookup, which the tests trigger by pausing and resuming the home
 * screen or by calling getSiteForLocation directly. TrackIssues is paused and resumed before its
 * list is read again. The last test checks which topic pages show the New Issue menu item, and
 * that choosing it leads the home screen to start NewIssue.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torlafen.goserver.GoServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    /** Submits an issue of the topic with a comment through NewIssue, as the user does, and returns the server's copy. */
    static Map<String, Object> submit(String topic) throws Exception {
        Harness.app().setTopic(topic);
        Harness.app().setDescription("Lifted slab");
        Robolectric.buildActivity(NewIssue.class).setup().get().findViewById(R.id.submitButton).performClick();
        // Submission is taken as done once the app's topic is empty again. Reading the server's
        // list any earlier could miss the new issue.
        Harness.waitFor(() -> Harness.app().getTopic().isEmpty());
        List<Map<String, Object>> all = GoServer.issues();
        // issues() is oldest first, so the last entry is the one just submitted.
        return all.get(all.size() - 1);
    }

    /** The user leaves the screen and comes back to it. */
    static void leaveAndReturn(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        // Pausing and then resuming is how the home screen is made to ask the server again, so
        // that status changes come in.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    static Badge badge(MainGORequest main) {
        return Harness.views(Badge.class, main.allPages).get(0);
    }

    static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        // Builds a fresh row from the adapter each time, so it shows the adapter's current data.
        // For example, it gives "Status: In Progress changed" while the trackChanged mark is
        // visible.
        return ((TextView) row.findViewById(id)).getText() + (row.findViewById(R.id.trackChanged).getVisibility() == View.VISIBLE ? " changed" : "");
    }

    @Test
    public void trackedIssueShowsStatusChangeUntilOpened() throws Exception {
        MainGORequest main = Harness.home(Harness.HARLOW);
        Map<String, Object> issue = submit("Sidewalk Damage");
        // A second, newer issue, which the track list puts first.
        submit("Other");
        ((View) badge(main).getParent()).performClick();  // the track button
        ActivityController<TrackIssues> track = Robolectric.buildActivity(TrackIssues.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView list = track.get().findViewById(R.id.list);
        assertEquals("Other", row(list, 0, R.id.trackTopic));
        assertEquals("Sidewalk Damage", row(list, 1, R.id.trackTopic));
        assertEquals("Status: Open", row(list, 1, R.id.trackStatus));

        GoServer.setStatus("harlow", (String) issue.get("displayId"), "In Progress");
        leaveAndReturn(main);
        // The badge appears once the lookup's reply with the new status has been handled.
        Harness.waitFor(() -> badge(main).getVisibility() == View.VISIBLE);
        // Pausing and resuming TrackIssues makes its list show the stored change.
        track.pause().resume();
        assertEquals("Status: In Progress changed", row(list, 1, R.id.trackStatus));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        ViewIssue viewIssue = Robolectric.buildActivity(ViewIssue.class, shadowOf(track.get()).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf((WebView) viewIssue.findViewById(R.id.issueWebView)).getLastLoadedUrl().endsWith("/site/harlow/issue/" + issue.get("displayId")));
        // Opening the issue cleared its mark, and the badge goes as well once the home screen is
        // returned to.
        track.pause().resume();
        assertEquals("Status: In Progress", row(list, 1, R.id.trackStatus));
        leaveAndReturn(main);
        assertEquals(View.GONE, badge(main).getVisibility());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
        // Confirms the dialog that the long press opens. Harness.idle lets the removal finish
        // before the count is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Other", row(list, 0, R.id.trackTopic));
    }

    /** Asks the server for the site again, as a return to the home screen or a push does, and waits for the reply. */
    static void askSite() throws Exception {
        // Cleared first so that the wait below ends on this reply, not on an earlier one.
        Harness.app().setDidSite(false);
        Harness.app().getSiteForLocation();
        Harness.waitFor(() -> Harness.app().getDidSite());
    }

    @Test
    public void sameStatusLeavesNoMarkAndClosedIssuesAreNoLongerAsked() throws Exception {
        Harness.home(Harness.HARLOW);
        String id = (String) submit("Sidewalk Damage").get("displayId");
        ExistingIssues issues = new ExistingIssues(Harness.app());
        askSite();
        // The server still says Open, as stored, so nothing is counted as changed.
        assertEquals(0, issues.statusChangedCount());

        GoServer.setStatus("harlow", id, "Closed - Repaired");
        askSite();
        // The issue is reopened on the server after its closed status was stored. The record keeps
        // the closed status and a count of one change, so the later reopening is not picked up.
        GoServer.setStatus("harlow", id, "Reopened");
        askSite();
        Cursor c = issues.getRecord("harlow", id);
        c.moveToFirst();
        assertEquals("Closed - Repaired", issues.getStatus(c));
        assertEquals(1, issues.statusChangedCount());
        c.close();
    }

    @Test
    public void pageOfASiteTopicOffersNewIssueForIt() throws Exception {
        MainGORequest main = Harness.home(Harness.HARLOW);
        Harness.tapIcon(main, "City Hall Hours");
        // A tapped icon starts ViewIssue for a result, so the test builds the page from that
        // intent.
        ViewIssue hours = Robolectric.buildActivity(ViewIssue.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(shadowOf((WebView) hours.findViewById(R.id.issueWebView)).getLastLoadedUrl().endsWith("/site/harlow/page/hours"));
        assertFalse(Harness.menuItem(hours, "New Issue").isVisible());

        Harness.site("elmridge");
        Harness.tapIcon(main, "Missed Trash Pickup");
        Intent trash = shadowOf(main).getNextStartedActivityForResult().intent;
        ViewIssue page = Robolectric.buildActivity(ViewIssue.class, trash).setup().get();
        MenuItem newIssue = Harness.menuItem(page, "New Issue");
        assertTrue(newIssue.isVisible());
        page.onOptionsItemSelected(newIssue);
        assertEquals("Missed Trash Pickup", Harness.app().getTopic());
        assertTrue(page.isFinishing());
        // Hands the page's result back to the home screen, which then starts NewIssue.
        shadowOf(main).receiveResult(trash, shadowOf(page).getResultCode(), null);
        assertEquals(NewIssue.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
