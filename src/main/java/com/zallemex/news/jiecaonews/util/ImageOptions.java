/*
 * Builds Universal Image Loader display presets and wraps the ImageLoader singleton's display and
 * load calls. Every preset resets the view before loading, caches in memory and on disk, follows
 * EXIF orientation, scales with EXACTLY_STRETCHED and decodes as RGB_565; they differ in the
 * loading placeholder, a RoundedBitmapDisplayer in circleOptions and avatarOptions, and the crop
 * pre-processor in cropOptions. Each method builds a new options object per call. ImageLoader must
 * be initialized with a configuration before these helpers run, since getInstance() alone does not
 * configure it.
 */
package com.zallemex.news.jiecaonews.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.zallemex.news.jiecaonews.R;

/**
 * Image loading helpers and preset display options.
 */
public class ImageOptions {

    /**
     * Any preset below can be passed as options.
     */
    public static void display(String uri, ImageView iv, com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, iv, options);
    }

    /**
     * Builds a fresh defaultOptions object on each call.
     */
    public static void displayDefault(String uri, ImageView iv) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, iv, defaultOptions());
    }

    /**
     * Loads without a view and with the loader's configured default options, not a preset from
     * this class; the bitmap arrives only through the listener.
     */
    public static void load(String uri, com.nostra13.universalimageloader.core.listener.ImageLoadingListener l) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(uri, l);
    }

    /**
     * The placeholder is a flat color drawable instead of a resource; RGB_565 keeps no alpha
     * channel, so transparent areas of an image are not preserved.
     */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions defaultOptions() {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(Color.parseColor("#f0f0f0")))
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Differs from defaultOptions only in its placeholder resource, as do coverDefaultOptions and
     * coverContentOptions.
     */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions iconDefaultOptions() {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ugc_icon_default)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public static com.nostra13.universalimageloader.core.DisplayImageOptions coverDefaultOptions() {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ugc_cover_default)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }


    public static com.nostra13.universalimageloader.core.DisplayImageOptions cropOptions() {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .preProcessor(new com.nostra13.universalimageloader.core.process.BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        int h = bitmap.getHeight();
                        int w = bitmap.getWidth();
                        // Keep the vertically centered band when the image is taller than expected
                        int expectedH = 640;
                        // Bitmaps up to 640 px tall pass unchanged; taller ones keep full width
                        // and 640 rows starting at h / 2 - 320, e.g. h = 1000 keeps rows 180
                        // through 819.
                        if (h > expectedH) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, h / 2 - (expectedH / 2), w, expectedH);
                        }
                        return bitmap;
                    }
                })
                .showImageOnLoading(new ColorDrawable(Color.parseColor("#f0f0f0")))
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Rounding happens in the displayer when the image is shown, so the cached bitmap keeps its
     * original shape; the placeholder is the grey circle shape drawable.
     */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions circleOptions() {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.circle_grey_shape)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .build();
    }

    /**
     * Same as circleOptions apart from the default avatar placeholder.
     */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions avatarOptions() {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_ugc_avatar)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .build();
    }

    public static com.nostra13.universalimageloader.core.DisplayImageOptions coverContentOptions() {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ugc_cover_default_content)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
