/*
 * Checks the badge's drawing by painting views onto a canvas that records each circle and text
 * call, with position, radius, text size and colour. draw lays a view out at an exact size before
 * painting it, so the recorded numbers depend only on that size. Two tests drive the home screen
 * and stored issues; the others build Badge and BadgeButton directly.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    /** A bitmap-backed canvas that also notes the circles and texts drawn on it, with their colours at that moment. */
    static class Noting extends Canvas {
        final List<String> seen = new ArrayList<>();

        Noting() {
            super(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawCircle(float x, float y, float r, Paint p) {
            // The colour is written as eight hex digits, so its alpha shows in the record.
            seen.add(String.format(Locale.US, "circle %.0f,%.0f r%.0f #%08x", x, y, r, p.getColor()));
            super.drawCircle(x, y, r, p);
        }

        @Override
        public void drawText(String text, float x, float y, Paint p) {
            seen.add(String.format(Locale.US, "text %s %.0f,%.0f size %.0f #%08x", text, x, y, p.getTextSize(), p.getColor()));
            super.drawText(text, x, y, p);
        }
    }

    /** Lays the view out at the size and draws it. */
    static List<String> draw(View v, int w, int h) {
        // Exact specs force the view to exactly w by h, whatever it asks for.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Noting canvas = new Noting();
        v.draw(canvas);
        return canvas.seen;
    }

    @Test
    public void homeTrackButtonDrawsTheCountOfChangedIssues() throws Exception {
        MainGORequest main = Harness.home(Harness.HARLOW);
        int size = Harness.app().getIconSize();
        // With no changed issues the button draws no circle and no text.
        assertEquals(Arrays.asList(), draw((View) TrackTest.badge(main).getParent(), size, size));

        ExistingIssues issues = new ExistingIssues(Harness.app());
        for (String id : new String[] {"B-1", "B-2"}) {
            issues.insert(id, "", "harlow", "Open", "Pothole", "1/2/26", "200 N Main St, Harlow", "");
            // Both issues change status after insertion, so the badge should count two.
            issues.updateStatus("harlow", id, "Scheduled");
        }
        TrackTest.leaveAndReturn(main);
        // For an icon size of 66, r is 12: circle at 42,12 radius 12, text baseline 12 + 6 + 2 =
        // 20, size 18.
        int r = size / 6 + 1;
        assertEquals(Arrays.asList(
                String.format(Locale.US, "circle %d,%d r%d #fff00000", size - 2 * r, r, r),
                String.format(Locale.US, "text 2 %d,%d size %.0f #ffffffff", size - 2 * r, r + r / 2 + 2, r * 1.5f)),
                draw((View) TrackTest.badge(main).getParent(), size, size));
    }

    @Test
    public void threeDigitCountsDrawSmaller() {
        Badge badge = new Badge(Harness.app(), 20);
        badge.setPosition(50, 50);
        badge.setCount(7);
        assertEquals("text 7 50,62 size 30 #ffffffff", draw(badge, 100, 100).get(1));
        badge.setCount(100);
        // With radius 20, one digit draws at size 30 on baseline 62, and three digits draw at size
        // 24 on baseline 60.
        assertEquals("text 100 50,60 size 24 #ffffffff", draw(badge, 100, 100).get(1));
    }

    @Test
    public void badgeButtonDrawsItsBadgeOverItsCorner() {
        BadgeButton button = new BadgeButton(Harness.app());
        button.setText("My Requests");
        // An unset button shows count 0 in a radius-20 circle centred at 10,10, its top-left
        // corner.
        assertEquals(Arrays.asList("circle 10,10 r20 #fff00000", "text 0 5,17 size 20 #ffffffff"), draw(button, 200, 80));
    }
}
