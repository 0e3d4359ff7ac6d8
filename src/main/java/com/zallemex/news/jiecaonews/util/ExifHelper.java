/*
 * Reads an image file's EXIF orientation tag and turns it into a rotation in degrees.
 */
package com.zallemex.news.jiecaonews.util;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifHelper {

    /**
     * The EXIF rotation of the image file in degrees, 0 when unknown.
     */
    public static int getRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to degrees. Normal, missing and the flipped or
            // transposed orientations all fall to 0, so mirroring is ignored.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable or missing file is logged and treated as unrotated instead of failing
            // the caller.
            e.printStackTrace();
            return 0;
        }
    }
}
