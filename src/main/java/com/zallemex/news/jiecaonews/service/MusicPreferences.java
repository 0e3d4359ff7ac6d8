/*
 * Persists music playback state in one private SharedPreferences file: the play mode, the current
 * item id, the playing and activity flags, and a snapshot of the current news item. getInstance
 * hands out a single instance and also stores the application context in a static field that every
 * accessor reads, so the instance has to come from getInstance. Each setter writes with commit,
 * which blocks until the value is on disk. Each getter reopens the same file and falls back to a
 * default.
 */
package com.zallemex.news.jiecaonews.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallemex.news.jiecaonews.pojo.NewsListItem;

public class MusicPreferences {

    public static final String PREFS_NAME = "pref_music_state";

    private static final String KEY_PLAY_TYPE = "pref_play_type";
    private static final String KEY_CURRENT_PLAYING_NEWS_ID = "pref_current_playing_news_id";
    private static final String KEY_CURRENT_PLAYING_ID = "pref_current_playing_id";
    private static final String KEY_PLAY_STATE = "pref_play_state";
    private static final String KEY_PLAY_TYPE_LAST = "pref_play_type_last";
    private static final String KEY_AUDIO_ACTIVITY_STATE = "pref_audio_activity_state";

    /**
     * Play modes are stored under KEY_PLAY_TYPE; getPlayType returns sequential when nothing has
     * been saved.
     */
    public final static int PLAY_TYPE_SEQUENTIAL = 0x0111;
    public final static int PLAY_TYPE_REPEAT_ONE = 0x0112;
    public final static int PLAY_TYPE_SHUFFLE = 0x0113;
    public final static int PLAY_TYPE_REPEAT_ALL = 0x0114;

    private static MusicPreferences instance;
    private static Context appContext;

    private MusicPreferences() { }

    public static synchronized MusicPreferences getInstance(Context appContext) {
        // Replaced on every call with the application context, so the static field never holds the
        // Activity or Service that was passed in.
        MusicPreferences.appContext = appContext.getApplicationContext();
        if (instance == null) {
            instance = new MusicPreferences();
        }

        return instance;
    }

    public void setPlayType(int playType) {
        // Mode 0 is Context.MODE_PRIVATE; the same name and mode are used in every method, so all
        // keys share one file.
        SharedPreferences.Editor prefsEditor = appContext.getSharedPreferences(PREFS_NAME, 0).edit();
        prefsEditor.putInt(KEY_PLAY_TYPE, playType).commit();
    }

    public int getPlayType() {
        SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(KEY_PLAY_TYPE, MusicPreferences.PLAY_TYPE_SEQUENTIAL);
    }

    /**
     * Copies the current play type into a separate key so it can be read back after the mode
     * changes; getPlayTypeLast returns -1 until this has run once.
     */
    public void savePlayTypeLast() {
        appContext.getSharedPreferences(PREFS_NAME, 0).edit()
                .putInt(KEY_PLAY_TYPE_LAST, getPlayType())
                .commit();
    }

    public int getPlayTypeLast() {
        SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(KEY_PLAY_TYPE_LAST, -1);
    }

    public void setCurrentPlayingId(String id) {
        SharedPreferences.Editor prefsEditor = appContext.getSharedPreferences(PREFS_NAME, 0).edit();
        prefsEditor.putString(KEY_CURRENT_PLAYING_ID, id).commit();
    }

    public String getCurrentPlayingId() {
        SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(KEY_CURRENT_PLAYING_ID, "");
    }

    public void setPlayState(boolean flag) {
        appContext.getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(
                KEY_PLAY_STATE, flag).commit();
    }

    public boolean isPlaying() {
        return appContext.getSharedPreferences(PREFS_NAME, 0).getBoolean(KEY_PLAY_STATE, false);
    }

    public void setAudioActivityState(boolean flag) {
        appContext.getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(
                KEY_AUDIO_ACTIVITY_STATE, flag).commit();
    }


    public boolean isAudioActive() {
        return appContext.getSharedPreferences(PREFS_NAME, 0).getBoolean(
                KEY_AUDIO_ACTIVITY_STATE, false);
    }

    /**
     * Removes every key in the file, including the saved news item fields, and returns whether the
     * commit succeeded.
     */
    public boolean clearAll() {
        return appContext.getSharedPreferences(PREFS_NAME, 0).edit().clear().commit();
    }


    public void  saveNewsItem(NewsListItem item){

        SharedPreferences.Editor prefsEditor = appContext.getSharedPreferences(PREFS_NAME, 0).edit();

        // Item fields go under plain keys outside the KEY_ constants; loadNewsItem reads the same
        // names, so renaming one here means renaming it there.
        prefsEditor.putString("icon", item.getCoverUrl()).putString("intro", item.getIntro())
                .putString("publishTime", item.getPublishTime()).putString("title", item.getTitle())
                .putInt("shareNum", item.getShareNum()).putString("audioUrl", item.getAudioUrl())
                .putString("SeriesName", item.getSeriesName()).putLong("SeriesId", item.getSeriesId())
                .putString("mediaShareUrl", item.getMediaShareUrl()).commit();
    }

    public NewsListItem loadNewsItem(){
        NewsListItem item = new NewsListItem();
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, 0);
        // The id is not written by saveNewsItem; it comes from the key that setCurrentPlayingId
        // writes, so it is empty unless that was called.
        item.setId(sp.getString("pref_current_playing_id", ""));
        item.setCoverUrl(sp.getString("icon", ""));
        item.setIntro(sp.getString("intro", ""));
        item.setPublishTime(sp.getString("publishTime", ""));
        item.setTitle(sp.getString("title", ""));
        // Unset numbers come back as 0 and unset strings as empty, so a fresh or cleared file
        // yields an item with blank fields rather than null.
        item.setShareNum(Integer.valueOf(sp.getInt("shareNum", 0)));
        item.setAudioUrl(sp.getString("audioUrl", ""));
        item.setSeriesName(sp.getString("SeriesName", ""));
        item.setSeriesId(Long.valueOf(sp.getLong("SeriesId", 0L)));
        item.setMediaShareUrl(sp.getString("mediaShareUrl", ""));

        return item;
    }
}
