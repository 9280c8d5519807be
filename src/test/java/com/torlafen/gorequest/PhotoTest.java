/*
 * Tests the photo path of NewIssue. A camera shot or gallery pick puts the image on the photo
 * button, satisfies the comment-or-photo rule, and can move the issue location to the photo's,
 * with the app's GPS-lock value recording the state. The gallery helper walks through the storage
 * permission request the first time, then delivers the picked image between pause and resume. The
 * pictures are real JPEG files carrying EXIF coordinates and inserted into the media store.
 * Cancelling a later camera call offers to remove the previous photo, and confirming restores the
 * plain button and a lock of 0.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The issue's photo from the camera or the gallery, and the GPS lock it brings. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * The required-fields message that stays listed until either a comment or a photo is given.
     */
    private static final String COMMENT_RULE = "You must enter a comment if you do not add a photo";

    private static String where(NewIssue issue) {
        return ((Button) issue.findViewById(R.id.locationButton)).getText().toString();
    }

    /** A picture in the device's gallery, taken at the EXIF position (rationals as a camera writes them). */
    private static Uri picture(String name, String lat, String lng) throws Exception {
        // The file stays in the cache directory, and the last test compares its bytes with the
        // copy the app keeps.
        File f = new File(Harness.app().getCacheDir(), name);
        Files.write(f.toPath(), Harness.jpeg(64, 48));
        ExifInterface exif = new ExifInterface(f.getPath());
        // EXIF GPS values are degree, minute and second rationals, and the W reference makes the
        // longitude negative: 98/1,6/1,5400/100 is 98 + 6/60 + 54/3600 = 98.115, read as -98.115.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting the row yields a content URI, the form of data the pick result carries back to
        // NewIssue.
        Uri uri = Harness.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Harness.app().getContentResolver().openOutputStream(uri).write(Files.readAllBytes(f.toPath()));   // left open, as in camera()
        return uri;
    }

    /** Photo button, "Gallery" (the storage permission asked and granted once), and the gallery answers the picture. */
    private static void gallery(ActivityController<NewIssue> c, Uri picture) {
        c.get().findViewById(R.id.photoButton).performClick();
        Harness.tapDialog(DialogInterface.BUTTON_NEGATIVE);
        // The grant persists in the app, so a second call skips this block. The array check pins
        // that only read storage is requested.
        if (Harness.app().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
            shadowOf(Harness.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        Intent in = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, in.getAction());
        // Delivering the result while paused and then resuming matches the lifecycle of a return
        // from another activity.
        c.pause();
        shadowOf(c.get()).receiveResult(in, Activity.RESULT_OK, new Intent().setData(picture));
        c.resume();
    }

    @Test
    public void cameraPhotoShowsOnTheButtonLocksGpsAndBackingOutOffersRemoval() throws Exception {
        ActivityController<NewIssue> c = Harness.newIssue(Harness.HARLOW, "Pothole");
        NewIssue issue = c.get();
        Button photo = issue.findViewById(R.id.photoButton);
        Drawable plain = photo.getBackground();
        assertTrue(Harness.app().requiredFieldsNotEntered().contains(COMMENT_RULE));

        // The original height of 1200 is kept from the 1600 by 1200 shot.
        Harness.camera(c, 1600, 1200, Activity.RESULT_OK);
        assertTrue(photo.getBackground() instanceof BitmapDrawable);
        assertEquals("", photo.getText().toString());
        assertEquals(1200, Harness.app().getPhotoOrgHeight());
        assertFalse(Harness.app().requiredFieldsNotEntered().contains(COMMENT_RULE));
        // The second line now says the location is the photo's, and the GPS option becomes
        // visible, as it does after any override in LocationTest.
        assertEquals("200 N Main St,Harlow\nUsing location of photo", where(issue));
        assertTrue(Harness.menuItem(issue, "Use GPS Location").isVisible());

        // A cancelled camera call while a photo exists asks whether to remove it. Confirming
        // clears the photo, restores the very same background object and resets the lock to 0.
        Harness.camera(c, 0, 0, Activity.RESULT_CANCELED);
        assertEquals("Remove Photo?: Do you want to remove the Previous photo?.", Harness.alert());
        Harness.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Harness.app().isHasPhoto());
        assertEquals("Add Photo", photo.getText().toString());
        assertSame(plain, photo.getBackground());
        assertEquals(0, Harness.app().getGPSLocked());
    }

    @Test
    public void inaccurateFixLeavesTheLockPendingUntilAnAccurateFix() throws Exception {
        ActivityController<NewIssue> c = Harness.newIssue(Harness.HARLOW, "Pothole");
        // An earlier fix with accuracy 100 leaves the lock at 2 after the shot.
        Harness.laterFix(new double[] {38.6210, -98.0905}, 100);
        Harness.camera(c, 800, 600, Activity.RESULT_OK);
        assertEquals(2, Harness.app().getGPSLocked());

        // A fix with accuracy 8 moves the lock to 1, and the next accurate fix no longer moves the
        // location, which stays at this fix's 38.6215.
        Harness.laterFix(new double[] {38.6215, -98.0905}, 8);
        Harness.waitFor(() -> Harness.app().getGPSLocked() == 1);
        Harness.laterFix(new double[] {38.6230, -98.0905}, 8);
        assertEquals(38.6215, Harness.app().getIssueLocation().getLatitude(), 1e-9);
        assertEquals("200 N Main St,Harlow\nUsing location of photo", where(c.get()));
    }

    @Test
    public void galleryPhotoAfterPermissionTakesItsExifPositionOnlyInsideTheFence() throws Exception {
        ActivityController<NewIssue> c = Harness.newIssue(Harness.HARLOW, "Pothole");
        // 38°18' N and 98°27' W give 38.3 and -98.45, a point outside the fence, so the alert
        // appears and the location stays at 38.6205.
        gallery(c, picture("dunmore.jpg", "38/1,18/1,0/1", "98/1,27/1,0/1"));
        assertEquals("The photo you selected was taken outside the limits of the agency so we are unable to set the"
                + " issue location to that of the photo.", Harness.alert());
        assertEquals(38.6205, Harness.app().getIssueLocation().getLatitude(), 1e-9);

        // 38 + 36/60 + 36.72/3600 = 38.6102, and with 98.115 W this point matches an entry in
        // LocationTest's table, so the button shows the geocoded street in the manual form.
        Uri oak = picture("oak.jpg", "38/1,36/1,3672/100", "98/1,6/1,5400/100");
        gallery(c, oak);
        Harness.waitFor(() -> where(c.get()).equals("1450 W Oak Ave,Harlow\nAddress manually set"));
        // The looser tolerance allows for rounding in the rational-to-degree arithmetic.
        assertEquals(-98.1150, Harness.app().getIssueLocation().getLongitude(), 1e-5);
        assertTrue(Harness.app().isHasPhoto());
        // The picked image must reach the app directory as gorequestimage.jpg with its bytes
        // unchanged.
        assertArrayEquals(Files.readAllBytes(new File(Harness.app().getCacheDir(), "oak.jpg").toPath()),
                Files.readAllBytes(new File(Harness.app().getAppDirectory(), "gorequestimage.jpg").toPath()));
    }
}
