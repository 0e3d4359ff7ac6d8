/*
 * Keeps one lazily created instance whose in-memory set of read ids mirrors a string set in its
 * own preferences file. add updates memory and saves a copy, while isRead checks memory only.
 */
package com.zallemex.news.jiecaonews.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Persisted set of read article ids.
 */
public class ArticleHistory {
    private static final String PREFS_NAME = "article_history";
    private static final String KEY_READ_IDS = "read_ids";

    private static ArticleHistory instance;

    private final SharedPreferences prefs;
    private final Set<String> readIds;

    private ArticleHistory(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified.
        readIds = new HashSet<String>(prefs.getStringSet(KEY_READ_IDS, new HashSet<String>()));
    }

    public static synchronized ArticleHistory getInstance(Context context) {
        if (instance == null) {
            instance = new ArticleHistory(context);
        }
        return instance;
    }

    public synchronized void add(String id) {
        if (id != null && readIds.add(id)) {
            // Writes a fresh copy, since a changed set instance given back to putStringSet may not
            // be stored. A null or repeated id skips the write.
            prefs.edit().putStringSet(KEY_READ_IDS, new HashSet<String>(readIds)).apply();
        }
    }

    public void markRead(String id) {
        add(id);
    }

    public synchronized boolean isRead(String id) {
        return readIds.contains(id);
    }
}
