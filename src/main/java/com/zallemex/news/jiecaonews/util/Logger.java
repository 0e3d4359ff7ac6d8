/*
 * Static wrappers over android.util.Log with one fixed level per method, all gated by
 * DEBUG_ENABLED; the collection helpers write one Log.d line per element instead of one joined
 * message.
 */
package com.zallemex.news.jiecaonews.util;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around Log that skips empty messages.
 * Output is controlled by DEBUG_ENABLED.
 */
public class Logger {
    /**
     * Changing this constant to false silences every method here.
     */
    public static final boolean DEBUG_ENABLED = true;

    /**
     * Log debug information.
     * No output when DEBUG_ENABLED is false.
     */
    public static void debug(String tag, String info) {
        if (DEBUG_ENABLED && !TextUtils.isEmpty(info)) {
            Log.d(tag, info);
        }
    }

    public static void info(String tag, String info) {
        if (DEBUG_ENABLED && !TextUtils.isEmpty(info)) {
            Log.i(tag, info);
        }
    }

    public static void debugArray(String tag, String[] strArray) {
        // A null or empty array logs nothing, but empty elements are not filtered out the way
        // debug filters empty messages.
        if (DEBUG_ENABLED && strArray != null && strArray.length > 0) {
            for (String item : strArray) {
                Log.d(tag, item);
            }
        }
    }

    public static void debugMap(String tag, Map<?, ?> maps) {
        if (DEBUG_ENABLED && maps != null) {
            // One key=value line per entry in the map's iteration order, e.g. a map of a to 1 logs
            // "a=1".
            for (Map.Entry item : maps.entrySet()) {
                Log.d(tag, item.getKey() + "=" +item.getValue());
            }
        }
    }
    
    public static void debugList(String tag, List<?> list) {
        if (DEBUG_ENABLED && list != null) {
            for (Object item : list) {
                try {
                	// getDeclaredMethod only finds no-argument getName and getValue declared by
                	// the item's own class, not inherited ones; items lacking either fall back to
                	// toString.
                	Method getname = item.getClass().getDeclaredMethod("getName");
                	Method getvalue = item.getClass().getDeclaredMethod("getValue");
                	Log.d(tag, getname.invoke(item) + "=" + getvalue.invoke(item));	
                } catch (Exception e) {
                	Log.d(tag, item.toString());
                }
            }
        }
    }

    public static void warn(String tag, String warn) {
        if (DEBUG_ENABLED && !TextUtils.isEmpty(warn)) {
            Log.w(tag, warn);
        }
    }

    public static void error(String tag, String msg) {
        if (DEBUG_ENABLED && !TextUtils.isEmpty(msg)) {
            Log.e(tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (DEBUG_ENABLED && !TextUtils.isEmpty(msg)) {
            Log.v(tag, msg);
        }
    }

    public static void warnException(String tag, Exception msg) {
        if (DEBUG_ENABLED && msg != null) {
            // Log.w with a Throwable also logs its stack trace.
            Log.w(tag, msg);
        }
    }
}
