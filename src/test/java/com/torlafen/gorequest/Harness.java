package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlafen.goserver.GoServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.io.OutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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

    /** The alert on screen as "title: message" (no title: the message), or null when none shows. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing() || d instanceof ProgressDialog) {
            return null;
        }
        CharSequence title = shadowOf(d).getTitle();
        return (title == null || title.length() == 0 ? "" : title + ": ") + shadowOf(d).getMessage();
    }

    /** The views of a type under the roots, depth first. */
    static <T extends View> List<T> views(Class<T> type, List<? extends View> roots) {
        List<T> found = new ArrayList<>();
        for (View v : roots) {
            if (type.isInstance(v)) {
                found.add(type.cast(v));
            }
            if (v instanceof ViewGroup) {
                List<View> kids = new ArrayList<>();
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    kids.add(((ViewGroup) v).getChildAt(i));
                }
                found.addAll(views(type, kids));
            }
        }
        return found;
    }

    /** The labels of the home grid's buttons (two-line labels; the tagline is not one). */
    static List<String> labels(MainGORequest main) {
        List<String> labels = new ArrayList<>();
        for (TextView t : views(TextView.class, main.allPages)) {
            if (t.getMaxLines() == 2) {
                labels.add(t.getText().toString());
            }
        }
        return labels;
    }

    /** Touches a view n times, the given milliseconds apart, as a finger's presses. */
    static void taps(View v, int n, long apart) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(apart, TimeUnit.MILLISECONDS);
            long t = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
            v.dispatchTouchEvent(down);
            down.recycle();
        }
    }

    // ---- reporting an issue: topic, compose, location, photo, submit

    /**
     * A later GPS fix with this accuracy: five seconds pass first, since the app asks for fixes at
     * most every five seconds and the device drops quicker ones.
     */
    static void laterFix(double[] at, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(5, java.util.concurrent.TimeUnit.SECONDS);
        Location loc = location(at);
        loc.setAccuracy(accuracy);
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(loc);
        idle();
    }

    /** Taps the home screen's icon whose label shows the text. */
    static void tapIcon(MainGORequest main, String label) {
        for (TextView t : views(TextView.class, main.allPages)) {
            if (t.getText().toString().equals(label)) {
                ((ViewGroup) t.getParent()).getChildAt(0).performClick();
                return;
            }
        }
        fail("no icon " + label);
    }

    /** Starts, as the system does, the screen the app asked for last; it must be of this class. */
    static <T extends Activity> ActivityController<T> next(Class<T> cls) {
        Intent in = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(cls, in).setup();
    }

    /** Each row's first text, as the list shows it. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(views(TextView.class, java.util.Collections.singletonList(row)).get(0).getText().toString());
        }
        return rows;
    }

    /** Taps the list's row that shows the text. */
    static void tapRow(ListView list, String text) {
        int i = rows(list).indexOf(text);
        assertEquals(true, i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        idle();
    }

    /** The item with this title in the screen's toolbar menu (built after the looper runs). */
    static MenuItem menuItem(Activity screen, String title) {
        idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the alert shown last. */
    static void tapDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** After home(): the site with this code picked as PickSite picks it; no screen is left pending. */
    static void site(String code) throws Exception {
        app().getSiteForLocation(code);
        waitFor(() -> app().getBaseURL().endsWith("/site/" + code));
        shadowOf(app()).clearNextStartedActivities();
    }

    /** The home screen at the point, and NewIssue for the topic started as TopicPicker starts it. */
    static ActivityController<NewIssue> newIssue(double[] at, String topic) throws Exception {
        home(at);
        app().setTopic(topic);
        return Robolectric.buildActivity(NewIssue.class).setup();
    }

    /**
     * The user opens the screen the opener started for a result, works in it and backs out: the
     * opener pauses meanwhile, then gets the result (none is set) and resumes.
     */
    static <T extends Activity> void visit(ActivityController<?> opener, Class<T> cls, Consumer<T> work) {
        Intent in = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), in.getComponent().getClassName());
        opener.pause();
        ActivityController<T> screen = Robolectric.buildActivity(cls, in).setup();
        work.accept(screen.get());
        screen.pause();
        shadowOf(opener.get()).receiveResult(in, Activity.RESULT_CANCELED, null);
        opener.resume();
        screen.stop().destroy();
        idle();
    }

    /** A width x height JPEG (grey), as a camera makes it. */
    static byte[] jpeg(int width, int height) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.GRAY);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Photo button, "Camera"; the camera writes a width x height JPEG where EXTRA_OUTPUT points
     * (width 0: it writes nothing) and answers with the result code while NewIssue is paused.
     */
    static void camera(ActivityController<NewIssue> c, int width, int height, int result) throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has other storage dirs.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        c.get().findViewById(R.id.photoButton).performClick();
        tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent in = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, in.getAction());
        c.pause();
        if (width > 0) {
            // left open: closing a file descriptor stream needs java.io opened to Robolectric
            app().getContentResolver().openOutputStream((Uri) in.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).write(jpeg(width, height));
        }
        shadowOf(c.get()).receiveResult(in, result, null);
        c.resume();
        idle();
    }
}
