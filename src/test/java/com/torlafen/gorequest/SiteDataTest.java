/*
 * Checks that a second start of GORequestApp on the same storage gets back the site, its topics,
 * groups, buttons and geofence, and the draft issue. The first app is given a site, a topic with
 * its pick list and draft fields, and destroying the home screen saves them. A fresh GORequestApp
 * is attached to the first one's base context, so it reads the same files and preferences. Asking
 * for the site again with an unchanged topic hash must keep the very same topics object and the
 * draft fields. A stale hash makes the server send the topics again, which clears the topic and
 * its fields.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Site data kept between starts, and the topic hash that spares resending topics. */
@RunWith(RobolectricTestRunner.class)
public class SiteDataTest {
    @Test
    public void siteDataComesBackAfterRestartAndUnchangedHashKeepsTopics() throws Exception {
        // Location permission granted and GPS on.
        Harness.device(true, true);
        ActivityController<MainGORequest> home = Robolectric.buildActivity(MainGORequest.class).setup();
        Harness.fix(Harness.HARLOW);
        GORequestApp app = Harness.app();
        // getDidSite turns true once the site lookup for the fix has finished, so the saved data
        // below is complete.
        Harness.waitFor(app::getDidSite);
        app.setTopic("Pothole");   // asks for its pick list
        // The pick list arrives asynchronously after setTopic, so the test polls until it is
        // present.
        Harness.waitFor(() -> app.getPickList("Pothole Sizes") != null);
        app.setAdditionalField("PotholeSize", "Large");
        app.setLastName("Ann Lee");
        app.setLastPhone("620 555 0100");
        home.pause().stop().destroy();   // saves the data

        GORequestApp again = new GORequestApp();   // the next start of the app, on the same storage
        // attach is a protected Context method, hence the reflective call; the first app's base
        // context gives the new instance the same storage.
        ReflectionHelpers.callInstanceMethod(again, "attach", ClassParameter.from(Context.class, app.getBaseContext()));
        again.onCreate();
        assertEquals("Harlow", again.getCityName());
        assertEquals(7, again.getAllTopics().length());
        assertArrayEquals(new String[] {"Streets & Sidewalks", "Parks & Trees", "Other"}, again.getAllGroups());
        assertEquals(3, again.getButtons().length());
        assertTrue(again.hasGeofence());
        assertEquals("Pothole", again.getTopic());
        assertArrayEquals(app.getPickList("Pothole Sizes"), again.getPickList("Pothole Sizes"));
        assertEquals("Large", again.getAdditionalField("PotholeSize"));
        assertEquals("Ann Lee", again.getLastName());
        // The phone was entered as "620 555 0100" and comes back formatted as "(620) 555-0100".
        assertEquals("(620) 555-0100", again.getLastPhone());

        JSONObject topics = again.getAllTopics();
        again.getSiteForLocation();
        Harness.waitFor(again::getDidSite);   // count 0: the topics stay, with the draft's fields
        // assertSame checks identity, not equality, proving that the topics were not replaced.
        assertSame(topics, again.getAllTopics());
        assertEquals("Large", again.getAdditionalField("PotholeSize"));

        // A hash that cannot match the server's forces the topics to be sent again.
        again.setTopicHash("stale");
        again.getSiteForLocation();
        // The topics are compared by reference, so the wait ends only when a new object has
        // replaced the old one.
        Harness.waitFor(() -> again.getAllTopics() != topics);   // topics resent: the old topic's fields go
        assertEquals(7, again.getAllTopics().length());
        assertEquals("", again.getTopic());
        assertTrue(again.getAllAdditionalFields().isEmpty());
    }
}
