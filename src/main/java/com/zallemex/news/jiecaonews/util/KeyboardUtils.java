/*
 * Static helpers grouped by purpose: soft keyboard control, app version and channel, screen size,
 * storage and network checks, login prompts and the login-success event. It also reads result
 * types, opens the comment list and clears the cached user profiles. Many methods are aliases that
 * delegate to one implementation, so behaviour changes belong in the method they call.
 */
package com.zallemex.news.jiecaonews.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.util.view.LoginDialog;
import com.zallemex.news.jiecaonews.view.activity.CommentListActivity;

import de.greenrobot.event.EventBus;
import fm.jiecao.channel.ChannelHelper;

/**
 * Keyboard, app/device info, storage, network and login-prompt helpers.
 */
public class KeyboardUtils {

    public static void showKeyboard(View view) {
        // Focus is requested first so the input method has a focused view to attach to.
        // SHOW_IMPLICIT marks the request as not user-initiated, so the system may decline to show
        // the keyboard.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token identifies which window's input to close, and flags 0 set no
            // restriction on hiding it.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to use, so nothing is hidden.
        if (focused != null) {
            hideKeyboard(focused);
        }
    }

    /**
     * "" when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be unset, so null is normalised to the same empty string as the
            // failure case.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getChannel(Context context) {
        return ChannelHelper.getUmengChannel(context);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getExtraInfo(Context context) {
        // Example: channel "x" and version "1.2" give "x 1.2".
        return getChannel(context) + " " + getVersionName(context);
    }

    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasExternalStorage() {
        return isExternalStorageAvailable();
    }

    public static boolean ensureAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    /**
     * Asks the user to log in; the other login names below all do this.
     */
    public static void showLoginPrompt(Activity activity) {
        // LoginDialog needs a FragmentActivity, so a plain Activity gets no prompt at all.
        if (activity instanceof FragmentActivity) {
            LoginDialog.show((FragmentActivity) activity);
        }
    }

    public static void promptLogin(Activity activity) {
        showLoginPrompt(activity);
    }

    public static void requireLogin(Activity activity) {
        showLoginPrompt(activity);
    }

    public static void startLogin(Activity activity) {
        showLoginPrompt(activity);
    }

    public static void showLogin(Activity activity) {
        showLoginPrompt(activity);
    }

    public static void openLogin(Activity activity) {
        showLoginPrompt(activity);
    }

    public static void toLogin(Activity activity) {
        showLoginPrompt(activity);
    }

    public static void requestLogin(Activity activity) {
        showLoginPrompt(activity);
    }

    /**
     * Posts the login-success event (EventMessage type 10).
     */
    public static void handleLoginSuccess(Activity activity) {
        // Posting on the default EventBus reaches every registered subscriber, and each tells
        // events apart by type.
        EventBus.getDefault().post(new EventMessage().setType(10));
    }

    /**
     * The ExtraBundle type of a result, 0 when there is none.
     */
    public static int getResultType(Intent data) {
        // A null Intent and a missing extra both give 0.
        return data == null ? 0 : data.getIntExtra(ExtraBundle.KEY_TYPE, 0);
    }

    public static void openComments(Context context, NewsListItem item, boolean fromOutside) {
        Intent intent = new Intent(context, CommentListActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("from", fromOutside);
        // Starting an activity from a non-Activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Wipes the per-user profile cache (on logout and on old database upgrades).
     */
    public static void clear(Context context) {
        // Only the UserManager profile file is cleared. apply changes the in-memory preferences at
        // once and writes to disk asynchronously.
        context.getSharedPreferences(UserManager.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void reset(Context context) {
        clear(context);
    }
}
