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
     * Thin wrappers over the shared image loader; each options method builds a new instance on
     * every call.
     */
    public static void display(String uri, ImageView iv, com.e.a.b.c_2 options) {
        com.e.a.b.d_2.a().a(uri, iv, options);
    }

    public static void displayDefault(String uri, ImageView iv) {
        com.e.a.b.d_2.a().a(uri, iv, defaultOptions());
    }

    public static void load(String uri, com.e.a.b.f.a_2 l) {
        com.e.a.b.d_2.a().a(uri, l);
    }

    /**
     * All presets share the same flags, scale type and RGB_565. They differ only in placeholder,
     * crop processor and displayer. RGB_565 takes 2 bytes per pixel, half of ARGB_8888, and has no
     * alpha.
     */
    public static com.e.a.b.c_2 defaultOptions() {
        return new com.e.a.b.c_2.a_2()
                .a(new ColorDrawable(Color.parseColor("#f0f0f0")))
                .a(true)
                .b(true)
                .d(true)
                .e(true)
                .a(com.e.a.b.a.d_2.EXACTLY_STRETCHED)
                .a(Bitmap.Config.RGB_565)
                .d();
    }

    public static com.e.a.b.c_2 iconDefaultOptions() {
        return new com.e.a.b.c_2.a_2()
                .b(R.drawable.ugc_icon_default)
                .a(true)
                .b(true)
                .d(true)
                .e(true)
                .a(com.e.a.b.a.d_2.EXACTLY_STRETCHED)
                .a(Bitmap.Config.RGB_565)
                .d();
    }

    public static com.e.a.b.c_2 coverDefaultOptions() {
        return new com.e.a.b.c_2.a_2()
                .b(R.drawable.ugc_cover_default)
                .a(true)
                .b(true)
                .d(true)
                .e(true)
                .a(com.e.a.b.a.d_2.EXACTLY_STRETCHED)
                .a(Bitmap.Config.RGB_565)
                .d();
    }


    /**
     * Same as defaultOptions, plus a processor that crops the decoded bitmap before display.
     */
    public static com.e.a.b.c_2 cropOptions() {
        return new com.e.a.b.c_2.a_2()
                .a(new com.e.a.b.g.a_2() {
                    @Override
                    public Bitmap a(Bitmap bitmap) {
                        int h = bitmap.getHeight();
                        int w = bitmap.getWidth();
                        // Keep the vertically centered band when the image is taller than expected
                        int expectedH = 640;
                        // For example, h=1000 keeps rows 180 to 819 (500 - 320 = 180, height 640).
                        // Images 640 or shorter are returned unchanged.
                        if (h > expectedH) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, h / 2 - (expectedH / 2), w, expectedH);
                        }
                        return bitmap;
                    }
                })
                .a(new ColorDrawable(Color.parseColor("#f0f0f0")))
                .a(true)
                .b(true)
                .d(true)
                .e(true)
                .a(com.e.a.b.a.d_2.EXACTLY_STRETCHED)
                .a(Bitmap.Config.RGB_565)
                .d();
    }

    /**
     * Identical to avatarOptions except for the placeholder drawable.
     */
    public static com.e.a.b.c_2 circleOptions() {
        return new com.e.a.b.c_2.a_2()
                .b(R.drawable.circle_grey_shape)
                .a(true)
                .b(true)
                .d(true)
                .e(true)
                .a(com.e.a.b.a.d_2.EXACTLY_STRETCHED)
                .a(Bitmap.Config.RGB_565)
                .a(new com.e.a.b.c.c_2(1000))
                .d();
    }

    public static com.e.a.b.c_2 avatarOptions() {
        return new com.e.a.b.c_2.a_2()
                .b(R.drawable.default_ugc_avatar)
                .a(true)
                .b(true)
                .d(true)
                .e(true)
                .a(com.e.a.b.a.d_2.EXACTLY_STRETCHED)
                .a(Bitmap.Config.RGB_565)
                .a(new com.e.a.b.c.c_2(1000))
                .d();
    }

    public static com.e.a.b.c_2 coverContentOptions() {
        return new com.e.a.b.c_2.a_2()
                .b(R.drawable.ugc_cover_default_content)
                .a(true)
                .b(true)
                .d(true)
                .e(true)
                .a(com.e.a.b.a.d_2.EXACTLY_STRETCHED)
                .a(Bitmap.Config.RGB_565)
                .d();
    }
}
