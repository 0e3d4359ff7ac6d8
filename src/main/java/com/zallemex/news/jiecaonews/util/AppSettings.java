/*
 * Reads and writes the app's settings in one private SharedPreferences file. Most methods are
 * static and take a Context. The invite getters go through an AppSettings instance, and the login
 * setters use JieCaoApplication's context; all of them reach the same file. Writes use apply,
 * which returns at once and persists later, except setTestServer. Several methods are aliases that
 * call another member and share its key.
 */
package com.zallemex.news.jiecaonews.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.pojo.ServerConfig;

/**
 * The app's preferences, kept in the "prefs_name" file.
 */
public class AppSettings {

    /**
     * Every accessor goes through prefs, so all keys live in this single file; renaming it would
     * hide every stored value.
     */
    private static final String PREFS_NAME = "prefs_name";

    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_UPLOADED_DEVICE_TOKEN = "uploaded_device_token";
    private static final String KEY_LOADING_AD_RATE = "loading_ad_rate";
    private static final String KEY_FEED_AD_RATE = "feed_ad_rate";
    private static final String KEY_DANMU_SWITCH = "danmu_switch";
    private static final String KEY_FLUSH_VERSION = "flush_version";
    private static final String KEY_GUIDE_SHOWN = "guide_shown";
    private static final String KEY_GUIDE_NEVER_PROMPT = "guide_never_prompt";
    private static final String KEY_DANMU_GUIDE_SHOWN = "danmu_guide_shown";
    private static final String KEY_TIPS_SHOWN = "tips_shown";
    private static final String KEY_SHOULD_LOGOUT = "should_logout";
    private static final String KEY_DATA_VERSION = "data_version";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_TEST_SERVER = "test_server";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_INVITE_STATUS = "invite_status";
    /**
     * Unlike the other keys this one is camelCase. It is written by saveServerConfig and not read
     * in this class.
     */
    private static final String KEY_FEATURE_SWITCH = "featureSwitch";

    private final Context context;

    private AppSettings(Context context) {
        this.context = context;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new lightweight wrapper. Holding the application context keeps an activity
     * from leaking through it.
     */
    public static AppSettings getInstance(Context context) {
        return new AppSettings(context.getApplicationContext());
    }

    public static AppSettings getConfig(Context context) {
        return getInstance(context);
    }

    /**
     * The invite switch (ServerConfig invite_status); 1 shows the invite UI.
     */
    public int getInviteMode() {
        // Stays 0 until saveServerConfig has stored a value.
        return prefs(context).getInt(KEY_INVITE_STATUS, 0);
    }

    /**
     * Returns the invite mode as is, so it reads the same invite_status key.
     */
    public int getUserType() {
        return getInviteMode();
    }

    public int getInviteCodeState() {
        return getInviteMode();
    }

    public static void setRegId(Context context, String regId) {
        // Stores the push registration id that getDeviceToken and getPushId read back.
        prefs(context).edit().putString(KEY_REG_ID, regId).apply();
    }

    public static String getDeviceToken(Context context) {
        // When no id was stored, the default is an empty string, not null.
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static String getPushId(Context context) {
        return getDeviceToken(context);
    }

    public static void setUploadedDeviceToken(Context context, String token) {
        // Written to a key separate from reg_id; no getter for it appears in this class.
        prefs(context).edit().putString(KEY_UPLOADED_DEVICE_TOKEN, token).apply();
    }

    /**
     * "own:baidu:tencent" rates, or "" when none is stored.
     */
    public static String getSplashAdConfig(Context context) {
        return prefs(context).getString(KEY_LOADING_AD_RATE, "");
    }

    public static String getFeedAdConfig(Context context) {
        // Stored by saveServerConfig from the config's feed ad rate.
        return prefs(context).getString(KEY_FEED_AD_RATE, "");
    }

    /**
     * Stores the values of the server's /jump/v2 config that the app reads: the invite switch, the
     * ad rates and MainActivity's feature switch (a value left out removes the stored one).
     */
    public static void saveServerConfig(Context context, ServerConfig config) {
        // All four values go through one editor and one apply. Readers therefore never see the
        // invite switch from one config and the ad rates from another.
        prefs(context).edit()
                .putInt(KEY_INVITE_STATUS, config.getInviteStatus())
                .putString(KEY_LOADING_AD_RATE, config.getLoadingAdRate())
                .putString(KEY_FEED_AD_RATE, config.getFeedAdRate())
                .putString(KEY_FEATURE_SWITCH, config.getFeatureSwitch())
                .apply();
    }

    public static boolean isDanmuEnabled(Context context) {
        // Danmu counts as on until the user turns it off.
        return prefs(context).getBoolean(KEY_DANMU_SWITCH, true);
    }

    public static boolean isDanmuSwitchOn(Context context) {
        return isDanmuEnabled(context);
    }

    public static void setDanmuEnabled(Context context, boolean enabled) {
        // setDanmuSwitch forwards here, so both names write one key.
        prefs(context).edit().putBoolean(KEY_DANMU_SWITCH, enabled).apply();
    }

    public static void setDanmuSwitch(Context context, boolean on) {
        setDanmuEnabled(context, on);
    }

    public static String getFlushVersion(Context context) {
        return prefs(context).getString(KEY_FLUSH_VERSION, "");
    }

    public static void setFlushVersion(Context context, String version) {
        prefs(context).edit().putString(KEY_FLUSH_VERSION, version).apply();
    }

    public static boolean isGuideShown(Context context) {
        return prefs(context).getBoolean(KEY_GUIDE_SHOWN, false);
    }

    public static void setGuideShown(Context context) {
        // Only ever sets true; nothing here clears the flag.
        prefs(context).edit().putBoolean(KEY_GUIDE_SHOWN, true).apply();
    }

    public static void setGuideNeverPrompt(Context context, boolean neverPrompt) {
        // Write-only: this class offers no getter for this flag or for the danmu guide flag.
        prefs(context).edit().putBoolean(KEY_GUIDE_NEVER_PROMPT, neverPrompt).apply();
    }

    public static void setDanmuGuideShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_DANMU_GUIDE_SHOWN, shown).apply();
    }

    public static boolean isTipsShown(Context context) {
        return prefs(context).getBoolean(KEY_TIPS_SHOWN, false);
    }

    public static void setTipsShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_TIPS_SHOWN, shown).apply();
    }

    public static boolean shouldLogout(Context context) {
        // Defaults to false, and no method here writes this key.
        return prefs(context).getBoolean(KEY_SHOULD_LOGOUT, false);
    }

    /**
     * True when the stored data belongs to another app version than this one.
     */
    public static boolean needsMigration(Context context) {
        // Compares the running version name with the value migrate last stored, so after an
        // upgrade it stays true until migrate runs.
        return !KeyboardUtils.getVersionName(context).equals(prefs(context).getString(KEY_DATA_VERSION, ""));
    }

    public static void migrate(Context context) {
        // Records the running version, which makes needsMigration false until the version name
        // changes.
        prefs(context).edit().putString(KEY_DATA_VERSION, KeyboardUtils.getVersionName(context)).apply();
    }

    public static boolean isPushEnabled(Context context) {
        // Push counts as on until it is turned off.
        return prefs(context).getBoolean(KEY_PUSH_ENABLED, true);
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }

    public static boolean isTestServer(Context context) {
        // Off unless setTestServer stored true.
        return prefs(context).getBoolean(KEY_TEST_SERVER, false);
    }

    /**
     * commit, not apply: the app is killed right after a switch.
     */
    public static void setTestServer(Context context, boolean test) {
        prefs(context).edit().putBoolean(KEY_TEST_SERVER, test).commit();
    }

    public static void setLoginType(int type) {
        // These setters take no Context and use JieCaoApplication's context instead; they write
        // the same file as the rest.
        prefs(JieCaoApplication.getAppContext()).edit().putInt(KEY_LOGIN_TYPE, type).apply();
    }

    public static void setAccessToken(String token) {
        prefs(JieCaoApplication.getAppContext()).edit().putString(KEY_ACCESS_TOKEN, token).apply();
    }

    public static void setUserId(String userId) {
        prefs(JieCaoApplication.getAppContext()).edit().putString(KEY_USER_ID, userId).apply();
    }

    /**
     * [0] longitude, [1] latitude; 0 when no location is stored.
     */
    public static float[] getLocation(Context context) {
        SharedPreferences sp = prefs(context);
        return new float[]{sp.getFloat(KEY_LONGITUDE, 0f), sp.getFloat(KEY_LATITUDE, 0f)};
    }
}
