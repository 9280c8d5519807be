/*
 * Opens Information from the home options menu with the intent home started, then checks its
 * title, the start of the HTML its WebView loads, and the version line. Two taps on the footer
 * must show a toast and later add a crash report whose stacktrace field names the manual send and
 * whose log holds the app's startup line.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.torlafen.goserver.GoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Information screen and its debug send. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    @Test
    public void showsSiteInformationAndSendsDebugInformation() throws Exception {
        MainGORequest main = Harness.home(Harness.HARLOW);
        shadowOf(main).clickMenuItem(R.id.INFORMATION_ID);
        Intent in = shadowOf(main).getNextStartedActivity();
        Information info = Robolectric.buildActivity(Information.class, in).setup().get();

        assertEquals("Harlow", info.getTitle().toString());
        assertTrue(shadowOf((WebView) info.findViewById(R.id.webkit)).getLastLoadDataWithBaseURL().data
                .startsWith("<h2>City of Harlow</h2><p>City Hall, 200 N Main St"));
        assertEquals("Version: 4.6.0.0", ((TextView) info.findViewById(R.id.ver)).getText().toString());

        // Counting the reports first lets the later check search only the reports added by this
        // send, not ones already present.
        int before = GoServer.crashReports().size();
        Harness.taps(info.findViewById(R.id.footer), 2, 400);
        assertEquals("Debug Information sent", ShadowToast.getTextOfLatestToast());
        // The report is awaited by polling rather than asserted once, and only the slice from
        // before onward is searched.
        Harness.waitFor(() -> GoServer.crashReports().subList(before, GoServer.crashReports().size()).stream()
                .anyMatch(r -> "Manual send from Information footer".equals(r.get("stacktrace"))
                        && r.get("log").contains("In APP onCreate")));
    }
}
