/*
 * Robolectric tests of the home screen for a site. Each test checks whether the first Badge view
 * and the page indicator are visible, given the screen size and the stored issue state, and then
 * which activity each tapped icon starts. The default qualifiers give a small screen whose grid
 * spans two pages. The second test forces a tall, wide screen where the whole grid fits on one
 * page.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The home grid, its badge and page indicator, and where its buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Takes the next entry from the shadow's queue of started activities, so consecutive calls see
     * consecutive launches. If nothing was started, the null intent makes getComponent throw.
     */
    private static String next(MainGORequest main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheirScreensAndTrackShowsChangedCount() throws Exception {
        // The issue is stored as Open and then changed to Closed before home is built, so home
        // finds a changed issue and the badge must be visible.
        ExistingIssues issues = new ExistingIssues(Harness.app());
        issues.insert("9001", "http://127.0.0.1:8947/site/harlow/issue/9001", "harlow", "Open", "Pothole",
                "2024-05-01", "200 N Main St", "");
        issues.updateStatus("harlow", "9001", "Closed");   // the city closed it since
        MainGORequest main = Harness.home(Harness.HARLOW);

        assertEquals(View.VISIBLE, Harness.views(Badge.class, main.allPages).get(0).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pageIndicator).getVisibility());   // a small screen: 2 pages
        Harness.tapIcon(main, "Report a Problem");
        assertEquals(IssuePicker.class.getName(), next(main));
        Harness.tapIcon(main, "My Requests");
        assertEquals(TrackIssues.class.getName(), next(main));
        Harness.tapIcon(main, "City Hall Hours");
        // The hours page is started for a result, so it sits in the for-result queue, which next()
        // does not read.
        ShadowActivity.IntentForResult page = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ViewIssue.class.getName(), page.intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8947/site/harlow/page/hours", page.intent.getStringExtra("URL"));
        assertEquals("City Hall Hours", page.intent.getStringExtra("topic"));
        // Sending result code 1 back to home makes it start NewIssue, as the next assertion
        // checks.
        shadowOf(main).receiveResult(page.intent, 1, new Intent());   // ViewIssue's New Issue item
        assertEquals(NewIssue.class.getName(), next(main));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void oneScreenfulHasNoPageIndicatorNorBadgeWithoutChanges() throws Exception {
        MainGORequest main = Harness.home(Harness.HARLOW);
        // With no stored changes and a screen this size, the whole grid is one page, so both the
        // indicator and the badge are hidden while every icon label is still present.
        assertEquals(1, main.allPages.size());
        assertEquals(View.GONE, main.findViewById(R.id.pageIndicator).getVisibility());
        assertEquals(View.GONE, Harness.views(Badge.class, main.allPages).get(0).getVisibility());
        assertTrue(Harness.labels(main).contains("City Hall Hours"));
    }
}
