/*
 * Reads the EXIF orientation tag of an image file. It returns ORIENTATION_UNDEFINED when the tag
 * is absent, and 0 when the file cannot be read, after logging the exception.
 */
package com.torlafen.gorequest;

import android.media.ExifInterface;

public class PhotoOrientation {
    private String filename;
    private GORequestApp ad;

    public PhotoOrientation(GORequestApp ad, String filename) {
        this.ad = ad;
        this.filename = filename;
    }

    public int getOrientation() {
        int imgOrientation = 0;
        try {

            ExifInterface exif = new ExifInterface(filename);
            imgOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        } catch (Exception e) {
            ad.GOLog( "NewIssue: onActivityResult: Exif exception: " + e.toString());
            // Can't read it from Exif; leave the orientation at 0
        }
        return imgOrientation;
    }
}
