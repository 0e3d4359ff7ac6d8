/*
 * Stores user profiles as Gson JSON strings in a private preferences file, one entry per uid, and
 * parses them on every read with no in-memory cache. The current uid is fetched from
 * AccountManager2 on each call, so the no-argument methods follow whichever account is logged in.
 * Many methods are aliases for getProfile and saveUserProfile.
 */
package com.zallemex.news.jiecaonews.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;
import com.zallemex.news.jiecaonews.pojo.UserProfile;

/**
 * Persisted profile cache keyed by user id (JSON in preferences). The current user is the uid of
 * AccountManager2's account.
 */
public class UserManager {

    /**
     * Package-visible so that KeyboardUtils.clear can wipe the same file.
     */
    static final String PREFS_NAME = "user_profiles";

    private static UserManager instance;

    private final Context context;
    private final Gson gson = new Gson();

    private UserManager(Context context) {
        this.context = context;
    }

    public static synchronized UserManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance; otherwise the one instance is
        // reused.
        if (instance == null || instance.context != appContext) {
            instance = new UserManager(appContext);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getUid() {
        return AccountManager2.getUserAccount(context).getUid();
    }

    public String getCurrentUser() {
        return getUid();
    }

    public boolean isLoginUser(String uid) {
        // An empty or null uid never matches, even when the account's uid is also empty.
        return !TextUtils.isEmpty(uid) && uid.equals(getUid());
    }

    public UserProfile getProfile() {
        return getProfile(getUid());
    }

    public UserProfile getUserProfile() {
        return getProfile();
    }

    public UserProfile getCurrentProfile() {
        return getProfile();
    }

    public void setUserProfile(UserProfile profile) {
        saveUserProfile(getUid(), profile);
    }

    /**
     * null when nothing is cached for the uid.
     */
    public UserProfile getProfile(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        String json = prefs().getString(uid, null);
        // Parsing runs on every call, so each caller gets its own UserProfile object. Editing that
        // object changes nothing until it is saved.
        return json == null ? null : gson.fromJson(json, UserProfile.class);
    }

    public UserProfile getUserProfile(String uid) {
        return getProfile(uid);
    }

    public void saveUserProfile(String uid, UserProfile profile) {
        // Empty uids and null profiles are ignored without any error.
        if (TextUtils.isEmpty(uid) || profile == null) {
            return;
        }
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a following getProfile already sees the new JSON.
        prefs().edit().putString(uid, gson.toJson(profile)).apply();
    }

    public void saveUser(String uid, PBAboutUser.PBUserDetailInfo info) {
        saveUserProfile(uid, UserProfile.fromDetailInfo(info));
    }

    public void saveProfile(String uid, PBAboutUser.PBUserDetailInfo info) {
        saveUser(uid, info);
    }
}
