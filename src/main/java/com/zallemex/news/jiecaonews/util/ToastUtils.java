/*
 * Shows short messages either as Crouton tips inside an Activity's container view or as Android
 * Toasts. The tip methods cancel all queued Croutons first so only the newest tip stays, and fall
 * back to a short Toast for a context that is not an Activity; showNetworkError throttles its tip
 * with one static timestamp shared by every caller.
 */
package com.zallemex.news.jiecaonews.util;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import com.zallemex.news.jiecaonews.R;

/**
 * Toast显示类
 */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike showShortToastRes, this one shows a long Toast.
     */
    public static void showToastRes(Context context, int resid) {
        showLongToast(context, context.getResources().getString(resid));
    }

    public static void showShortToastRes(Context context, int resid) {
        showShortToast(context, context.getResources().getString(resid));
    }

    /**
     * Uptime in milliseconds of the last network tip shown; 0 until the first one.
     */
    private static long lastToastTime = 0;

    public static void showNetworkError(Context context) {
        long now = SystemClock.uptimeMillis();
        // At most one tip per 3500 ms of uptime: after one at 10000, a call at 12000 is dropped
        // and one at 14000 shows and becomes the new mark.
        if (now - lastToastTime > 3500) {
            showTip(context, R.string.network_ng);
            lastToastTime = now;
        }
    }

    public static void dismissTip() {
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
    }

    /**
     * A null context still cancels current Croutons but shows nothing; for an Activity the Crouton
     * attaches to the view with id container.
     */
    public static void showTip(Context ctx, int idRes) {
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        if (ctx != null) {
            if (ctx instanceof Activity) {
                de.keyboardsurfer.android.widget.crouton.Crouton.makeText((Activity) ctx, idRes, createTipConfig(), R.id.container).show();
            } else {
                showShortToast(ctx, ctx.getResources().getString(idRes));
            }
        }
    }

    /**
     * Same flow as showTip for a text message. Non-activity contexts still get a short Toast, not
     * a long one.
     */
    public static void showTipLong(Context ctx, String msg) {
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        if (ctx != null) {
            if (ctx instanceof Activity) {
                de.keyboardsurfer.android.widget.crouton.Crouton.makeText((Activity) ctx, msg, createTipConfig(), R.id.container).show();
            } else {
                showShortToast(ctx, msg);
            }
        }
    }

    /**
     * Builds a new style on every call from Crouton's CONFIRM preset, with text size 16, 20 px
     * padding and a fixed background color.
     */
    private static de.keyboardsurfer.android.widget.crouton.Style createTipConfig() {
        return new de.keyboardsurfer.android.widget.crouton.Style.Builder(de.keyboardsurfer.android.widget.crouton.Style.CONFIRM)
                                .setTextSize(16).
                        setPaddingInPixels(20)
                        .setBackgroundColorValue(0x99222222)
                                .build();
    }
}
