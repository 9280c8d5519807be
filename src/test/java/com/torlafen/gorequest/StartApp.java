package com.torlafen.gorequest;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README, "Start"): the app under Robolectric, its host here, with the GO server
 * replacement, location permission granted, GPS on and a fix from -Dfix=lat,lng (default: Harlow).
 * Prints what the screen then shows. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String[] at = System.getProperty("fix", "38.6205,-98.0905").split(",");
        Harness.device(true, true);
        MainGORequest main = Robolectric.buildActivity(MainGORequest.class).setup().get();
        Harness.fix(new double[] {Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim())});
        try {
            Harness.waitFor(() -> Harness.app().getDidSite() || Harness.alert() != null);
        } catch (AssertionError e) {
            System.out.println("No answer within 20 s");
        }
        System.out.println("Site: " + Harness.app().getCityName());
        System.out.println("Buttons: " + Harness.labels(main));
        Intent next = shadowOf(main).peekNextStartedActivity();
        if (next != null && PickSite.class.getName().equals(next.getComponent().getClassName())) {
            ListView list = Robolectric.buildActivity(PickSite.class, next).setup().get().getListView();
            StringBuilder sites = new StringBuilder();
            for (int i = 0; i < list.getCount(); i++) {
                sites.append(i > 0 ? ", " : "").append(list.getItemAtPosition(i));
            }
            System.out.println("Pick a site: " + sites);
        }
        System.out.println("Dialog: " + (Harness.alert() == null ? "none" : Harness.alert()));
    }
}
