package com.zallemex.news.jiecaonews.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class ImageUtils {

    public static int readDegree(String path) {
        return ExifHelper.getRotation(path);
    }

    /**
     * Decodes the file downsampled (as ImageLoader does for local files) and rotates it by degree;
     * null when it cannot be decoded.
     */
    public static Bitmap loadBitmap(String path, int degree) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 7;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null && degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
