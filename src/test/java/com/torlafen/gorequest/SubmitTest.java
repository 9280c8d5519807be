/*
 * Submits NewIssue forms to GoServer and checks both what the server stored and what the app keeps
 * afterwards. posted() finds the server's copy of an issue by its description, which the tests
 * make unique with System.nanoTime so that issues left by earlier runs cannot match. Each test
 * fills the draft through GORequestApp's setters, clicks the submit button and waits for an alert
 * whose title shows the outcome. A successful submit must store the issue and its thumbnail
 * locally, clear the draft and return to the home screen; a blocked or failed one must keep the
 * draft.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.torlafen.goserver.GoServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Submitting the issue, what blocks it, and what a sent issue leaves behind. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
    private static boolean alertStarts(String title) {
        // The null check covers the time before any alert has appeared, while the request is still
        // in flight.
        return Harness.alert() != null && Harness.alert().startsWith(title);
    }

    /** The issue the server stored with this description. */
    private static Map<String, Object> posted(String description) {
        // Each match replaces the previous one, so the last issue with this description wins; the
        // result is null if none matched.
        Map<String, Object> posted = null;
        for (Map<String, Object> issue : GoServer.issues()) {
            posted = description.equals(issue.get("description")) ? issue : posted;
        }
        return posted;
    }

    @Test
    public void completeIssueIsPostedWithItsPhotoStoredAndTheDraftCleared() throws Exception {
        ActivityController<NewIssue> c = Harness.newIssue(Harness.HARLOW, "Pothole");
        GORequestApp app = Harness.app();
        String note = "Deep hole " + System.nanoTime();
        app.setDescription(note);
        app.setAdditionalField("PotholeSize", "Larger than a car tire");
        app.setLastEmail("lee@example.com");
        // A 1600 by 1200 camera result must reach the server as 640 by 480, so it is scaled down
        // by 2.5 with the 4:3 shape kept.
        Harness.camera(c, 1600, 1200, Activity.RESULT_OK);
        c.get().findViewById(R.id.submitButton).performClick();
        Harness.waitFor(() -> alertStarts("Issue Submitted"));

        Map<String, Object> posted = posted(note);
        String id = (String) posted.get("displayId");
        assertEquals("Issue Submitted: Thank you for helping keep Harlow in good repair.\nYour request number is " + id + ".",
                Harness.alert());
        assertEquals("Pothole", posted.get("classificationText"));
        assertEquals("Larger than a car tire", posted.get("PotholeSize"));
        assertEquals("200 N Main St, Harlow", posted.get("location"));
        // The coordinates are sent longitude first: HARLOW's 38.6205, -98.0905 becomes
        // "-98.0905,38.6205," followed by further text.
        assertTrue(((String) posted.get("locationCoord")).startsWith("-98.0905,38.6205,"));
        assertEquals("lee@example.com", posted.get("email"));
        // The photo arrives as raw bytes under this form key and is decoded to check its size.
        byte[] photo = (byte[]) posted.get("attachments[100][name]");
        Bitmap sent = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(640, sent.getWidth());
        assertEquals(480, sent.getHeight());

        ExistingIssues stored = new ExistingIssues(app);
        Cursor row = stored.getRecord("harlow", id);
        assertTrue(row.moveToFirst());
        assertEquals("Pothole", stored.getTopic(row));
        // The thumbnail path is relative to the app's private files, so it is resolved with
        // getFileStreamPath before decoding.
        assertNotNull(BitmapFactory.decodeFile(app.getFileStreamPath(stored.getThumbnailLocation(row)).getPath()));
        row.close();
        stored.close();
        // After a successful submit every draft field is reset to "" and the photo flag is
        // cleared.
        assertEquals("", app.getDescription());
        assertEquals("", app.getAdditionalField("PotholeSize"));
        assertEquals("", app.getTopic());
        assertFalse(app.isHasPhoto());

        Harness.tapDialog(DialogInterface.BUTTON_NEUTRAL);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainGORequest.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, so the screens above home are
        // dropped.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());

        app.setTopic("Pothole");
        NewIssue next = Robolectric.buildActivity(NewIssue.class).setup().get();
        // Markers are added asynchronously, so the map is polled until the sent issue appears with
        // its address, topic, latitude and icon hue.
        Harness.waitFor(() -> {
            for (Marker m : next.supportMap.getMarkers()) {
                if (m.getSnippet().equals("200 N Main St, Harlow") && m.getTitle().equals("Pothole")
                        && m.getPosition().latitude == 38.6205 && m.getIcon().getHue() == 60f) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void missingFieldsBlockAndAServerErrorKeepsTheDraft() throws Exception {
        View submit = Harness.newIssue(Harness.HARLOW, "Code Violation").get().findViewById(R.id.submitButton);
        submit.performClick();
        // Local validation lists every missing field in one alert, separated by blank lines,
        // without contacting the server.
        assertEquals("Fields Required: You must enter a comment if you do not add a photo\n\n"
                + "You must enter an email address for this topic\n\n"
                + "You must enter your name on the contact form for this topic", Harness.alert());

        GORequestApp app = Harness.app();
        app.setDescription("Junk car on the lawn");
        app.setLastEmail("lee@example.com");
        // The blank name passes the local check, so the request is sent and the server's refusal
        // is shown instead.
        app.setLastName("  ");      // blanks: only the server finds the name missing
        submit.performClick();
        Harness.waitFor(() -> alertStarts("Issue Submission Error"));
        assertEquals("Issue Submission Error: Your issue could not be submitted. \nRequired information missing: Name",
                Harness.alert());
        assertEquals("Junk car on the lawn", app.getDescription());

        Harness.tapDialog(DialogInterface.BUTTON_NEUTRAL);
        // With a page path added, the reply is a web page that cannot be read as JSON, which the
        // app reports as "Network error".
        app.setBaseURL(app.getBaseURL() + "/page/hours");   // the server answers with a web page, not JSON
        submit.performClick();
        Harness.waitFor(() -> alertStarts("Issue Submission Error"));
        assertEquals("Issue Submission Error: Your issue could not be submitted. \nNetwork error", Harness.alert());
        // A failed submit leaves the draft and its topic untouched, so the user can try again.
        assertEquals("Junk car on the lawn", app.getDescription());
        assertEquals("Code Violation", app.getTopic());
    }

    @Test
    public void aReplyWithoutMessageShowsTheIssueNumber() throws Exception {
        Harness.home(Harness.ELM_RIDGE);
        // Elm Ridge's reply carries no message, so the alert falls back to the plain issue number.
        Harness.site("elmridge");
        Harness.app().setTopic("Other");
        String note = "Bench missing a slat " + System.nanoTime();
        Harness.app().setDescription(note);
        Robolectric.buildActivity(NewIssue.class).setup().get().findViewById(R.id.submitButton).performClick();
        Harness.waitFor(() -> alertStarts("Issue Submitted"));
        assertEquals("Issue Submitted: Your issue number is " + posted(note).get("displayId"), Harness.alert());
    }
}
