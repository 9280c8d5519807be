/*
 * Checks that the app's uncaught-exception handler sends a crash report to the test server and
 * then hands the exception to the handler that was installed before it. The previous default
 * handler is saved per test and restored afterwards. The report is matched by a random message, so
 * reports from other crashes cannot satisfy the test.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.torlafen.goserver.GoServer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        // Restored so the handler the app installed does not carry into later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void uncaughtExceptionIsReportedThenPassedOn() throws Exception {
        GoServer.start();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));  // the platform's handler
        Harness.app().onCreate();  // the app starts and puts its handler in front of the platform's
        String what = "crash " + UUID.randomUUID();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(what);
        });
        worker.start();
        worker.join();

        // The exception reached the earlier handler with its message intact.
        assertEquals(what, passedOn.get().getMessage());
        // The report reaches the server asynchronously, so the looper is idled until it appears.
        Harness.waitFor(() -> GoServer.crashReports().stream().anyMatch(r -> r.get("stacktrace").contains(what)));
        Map<String, String> report = GoServer.crashReports().stream().filter(r -> r.get("stacktrace").contains(what)).findFirst().get();
        assertTrue(report.get("stacktrace").contains("at com.torlafen.gorequest.CrashTest"));
        assertEquals(Build.MODEL, report.get("build model"));
        assertEquals("4.6.0", report.get("app version"));
        // The report carries the app's log, including its startup line.
        assertTrue(report.get("log").contains("In APP onCreate"));
    }
}
