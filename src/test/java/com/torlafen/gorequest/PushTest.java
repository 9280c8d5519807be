/*
 * Drives the app's push handling under Robolectric and checks the notifications and stored data
 * that result. push builds a RemoteMessage from alternating key and value strings and hands it
 * straight to MyFirebaseMessagingService, and the tests then read what was posted through the
 * shadow NotificationManager. Each notification is looked up by a tag made of the request number
 * followed by the message's tag, with id 1, and opens() pulls the intent its content PendingIntent
 * would launch. Status pushes are checked against the issue rows kept by ExistingIssues. The token
 * tests seed SharedPreferences, rerun the app's onCreate and look for token swaps recorded by
 * GoServer.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.torlafen.goserver.GoServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** The push host hands a message (data as key, value pairs) to the app's messaging service. */
    static void push(String notificationBody, String... data) {
        // The varargs are read in pairs, so ("tag", "status") becomes the entry tag → status; an
        // unpaired trailing key would index past the end of the array.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        // setupService creates the service and runs its onCreate, and onMessageReceived is then
        // called directly, as a real delivery would; a null notificationBody gives a data-only
        // message.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(map, notificationBody));
    }

    static ShadowNotificationManager notifications() {
        // The shadow exposes every notification the app posted, so the tests can fetch one by tag
        // and id without any UI.
        return shadowOf((NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The intent the notification of the request number and tag opens. */
    static Intent opens(String requestNumAndTag) {
        // Every lookup uses id 1; if no notification has this tag, getNotification returns null
        // and reading contentIntent throws a NullPointerException, which fails the test.
        return shadowOf(notifications().getNotification(requestNumAndTag, 1).contentIntent).getSavedIntent();
    }

    @Test
    public void statusPushUpdatesTheStoredIssueAndOpensIt() throws Exception {
        Harness.home(Harness.HARLOW);
        String id = (String) TrackTest.submit("Sidewalk Damage").get("displayId");
        GoServer.setStatus("harlow", id, "Closed - Repaired");
        // The site time is read before the push, so the later assertion proves that the status
        // push makes the app fetch the site again.
        long asked = Harness.app().getSiteTime();
        push(null, "tag", "status", "site", "harlow", "requestNum", id, "status", "Closed - Repaired", "message", "Your request was closed");

        assertTrue(Harness.app().getSiteTime() > asked);
        // The tag is the request number followed by the message's "status" tag, for example
        // "H-12status".
        Notification n = notifications().getNotification(id + "status", 1);
        assertEquals("Your request was closed", shadowOf(n).getContentText());
        Intent in = opens(id + "status");
        assertEquals(ViewIssue.class.getName(), in.getComponent().getClassName());
        ExistingIssues issues = new ExistingIssues(Harness.app());
        Cursor c = issues.getRecord("harlow", id);
        c.moveToFirst();
        // The default of 0 makes a missing "curId" extra fail the check, unless the row id happens
        // to be 0.
        assertEquals(issues.getId(c), in.getLongExtra("curId", 0));
        assertEquals(issues.getURL(c), in.getStringExtra("URL"));
        assertEquals("Closed - Repaired", issues.getStatus(c));
        // A value of 1 marks the stored issue as changed by the push, not only updated.
        assertEquals(1, issues.getStatusChanged(c));
        c.close();
    }

    @Test
    public void eachKindOfMessageOpensItsScreen() throws Exception {
        Harness.home(Harness.HARLOW);
        // A data-only message with neither a notification body nor a tag must post nothing.
        push(null, "message", "data only");
        assertEquals(0, notifications().size());

        push("Storm cleanup this week");
        // With neither a request number nor a tag, the two nulls are joined into the tag
        // "nullnull", and a plain notification opens the home screen.
        assertEquals(MainGORequest.class.getName(), opens("nullnull").getComponent().getClassName());
        assertEquals("Storm cleanup this week", shadowOf(notifications().getNotification("nullnull", 1)).getContentText());

        // A "notify" push carries its own URL, which ViewIssue receives unchanged in the "URL"
        // extra.
        push(null, "tag", "notify", "url", "http://127.0.0.1:8947/site/harlow/page/hours", "message", "New hours");
        Intent notify = opens("nullnotify");
        assertEquals(ViewIssue.class.getName(), notify.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8947/site/harlow/page/hours", notify.getStringExtra("URL"));

        // When no stored issue has this request number, the notification opens the tracking list
        // instead of a single issue.
        push(null, "tag", "status", "site", "harlow", "requestNum", "999999", "status", "Open", "message", "Not here");
        assertEquals(TrackIssues.class.getName(), opens("999999status").getComponent().getClassName());
    }

    @Test
    public void eachIssuesPushKeepsItsOwnNotificationThatOpensIt() throws Exception {
        Harness.home(Harness.HARLOW);
        ExistingIssues issues = new ExistingIssues(Harness.app());
        // Each issue is inserted and then pushed in turn; because the request number is part of
        // the tag, the second notification must not replace the first.
        for (String id : new String[] {"P-1", "P-2"}) {
            issues.insert(id, "http://127.0.0.1:8947/site/harlow/issue/" + id, "harlow", "Open", "Pothole", "1/2/26", "200 N Main St, Harlow", "");
            push(null, "tag", "status", "site", "harlow", "requestNum", id, "status", "Scheduled", "message", id + " scheduled");
        }
        for (String id : new String[] {"P-1", "P-2"}) {
            assertEquals(id + " scheduled", shadowOf(notifications().getNotification(id + "status", 1)).getContentText());
            assertTrue(opens(id + "status").getStringExtra("URL").endsWith("/issue/" + id));
        }
    }

    /** The app starts again (the platform's onCreate) with the token and version stored by an earlier run. */
    static void restartWithStored(String token, String version) {
        // commit writes synchronously, so the values are in place before onCreate reads them.
        Harness.app().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putString("registrationId", token).putString("registrationVer", version).commit();
        Harness.app().onCreate();
    }

    @Test
    public void newTokenAfterUpgradeIsSwappedOnTheServer() throws Exception {
        // The server must be running for the app to report the token swap.
        GoServer.start();
        String old = "old-" + UUID.randomUUID();
        restartWithStored(old, "4.5.0");
        // The current token differs from the stored "old-…" one, so the app is expected to keep
        // the new token and remember the old one.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Harness.app().getRegistrationId());
        assertEquals(old, Harness.app().getOldRegistrationId());
        // Once the server has the swap, the stored old id catches up to the current token, so
        // waiting for that equality waits for the request to finish.
        Harness.waitFor(() -> token.equals(Harness.app().getOldRegistrationId()));
        Map<String, String> swap = null;
        // The server's list can hold swaps from other tests, so the loop keeps the last one whose
        // "old" matches; if none matches, swap stays null and the next line throws.
        for (Map<String, String> s : GoServer.tokenSwaps()) {
            swap = old.equals(s.get("old")) ? s : swap;
        }
        assertEquals(token, swap.get("new"));
    }

    @Test
    public void noSwapOnFirstInstallOrUnchangedToken() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // On a first install nothing was stored, so the old id is empty.
        assertEquals("", Harness.app().getOldRegistrationId());
        // Storing the same token with the current version must not count as a change.
        restartWithStored(token, Harness.app().getAppVersion());
        assertEquals(token, Harness.app().getOldRegistrationId());
        Harness.home(Harness.HARLOW);
        for (Map<String, String> s : GoServer.tokenSwaps()) {
            // No recorded swap may name this token as its new value.
            assertNotEquals(token, s.get("new"));
        }
    }
}
