/*
 * Picks an image format from a URL's extension and caps bitmap size. getExtension pulls the
 * suffix, isSupportedExtension and getCompressFormat decide how to encode it, and processBitmap
 * shrinks oversized bitmaps.
 */
package com.zallemex.news.jiecaonews.util;

import android.graphics.Bitmap;

import java.util.Locale;

public class ImageFormatUtils {

    private static final int MAX_SIDE = 4096;

    /**
     * The lower-case extension of the URL's last path segment, null when there is none.
     */
    public static String getExtension(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) end = query;
        int fragment = url.indexOf('#');
        // Whichever of '?' or '#' comes first ends the path, so "a/b.PNG#x?y" is cut at '#'.
        if (fragment >= 0 && fragment < end) end = fragment;
        String path = url.substring(0, end);
        int dot = path.lastIndexOf('.');
        // There is no extension when there is no dot, when the dot lies in an earlier segment
        // ("x.com/pic"), or when the name ends in a dot.
        if (dot < 0 || dot < path.lastIndexOf('/') || dot == path.length() - 1) {
            return null;
        }
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static boolean isSupportedExtension(String ext) {
        return "jpg".equals(ext) || "jpeg".equals(ext) || "png".equals(ext) || "webp".equals(ext);
    }

    public static Bitmap.CompressFormat getCompressFormat(String ext) {
        if ("png".equals(ext)) {
            return Bitmap.CompressFormat.PNG;
        } else if ("webp".equals(ext)) {
            return Bitmap.CompressFormat.WEBP;
        }
        // Every other value, including null and jpg, encodes as JPEG.
        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, so neither side exceeds 4096 pixels.
     */
    public static Bitmap processBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (longest <= MAX_SIDE) {
            return bitmap;
        }
        // Example: 8192x2048 gives a scale of 0.5 and a result of 4096x1024.
        float scale = (float) MAX_SIDE / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
    }
}
