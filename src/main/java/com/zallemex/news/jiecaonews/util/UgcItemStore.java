/*
 * Keeps an in-memory list that mirrors one SQLite table. The list is loaded once in the
 * constructor and again by reload. Every write goes to the table first and then updates the list,
 * so both stay in step. Synchronized methods guard the list and the database together, and lookups
 * scan the list linearly by numericId. Items without a user get one attached before saving, and
 * retry marks a post as publishing and hands it to the job manager.
 */
package com.zallemex.news.jiecaonews.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.cache.NewsDatabaseHelper;
import com.zallemex.news.jiecaonews.cache.NewsDatabaseHelper.UgcContentColumns;
import com.zallemex.news.jiecaonews.pojo.TopicItem;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.ugc.publish.PublishUgcJob;

import java.util.ArrayList;
import java.util.List;

/**
 * Local UGC posts not yet shown by the server, kept in the unsync table and mirrored in memory.
 * The key is numericId, the creation time. sourceType holds the publish status (1 failed, 2
 * publishing, 3 done) and viewCount the sync step; topicTitle holds the local picture path.
 */
public class UgcItemStore {
    private static UgcItemStore instance;

    private final SQLiteDatabase db;
    private final List<UgcContentItem> items = new ArrayList<UgcContentItem>();

    private UgcItemStore() {
        // The list is filled inside the constructor, so the first getInstance call does database
        // I/O on its calling thread.
        db = NewsDatabaseHelper.getDatabase(JieCaoApplication.getAppContext());
        load();
    }

    public static synchronized UgcItemStore getInstance() {
        if (instance == null) {
            instance = new UgcItemStore();
        }
        return instance;
    }

    public synchronized void insert(UgcContentItem item) {
        attachUser(item);
        // CONFLICT_REPLACE turns a conflicting insert into a replacement. Removing any in-memory
        // copy before appending keeps the list from holding two items with the same numericId.
        db.insertWithOnConflict(NewsDatabaseHelper.TABLE_UNSYNC_UGC_CONTENT, null, toValues(item),
                SQLiteDatabase.CONFLICT_REPLACE);
        removeFromMemory(item.numericId);
        items.add(item);
    }

    public synchronized void update(UgcContentItem item) {
        attachUser(item);
        // Only an existing row changes. If no row has this numericId, nothing is written, and
        // since no list entry matches, the item is not added either.
        db.update(NewsDatabaseHelper.TABLE_UNSYNC_UGC_CONTENT, toValues(item), UgcContentColumns.ID + "=?",
                new String[]{String.valueOf(item.numericId)});
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).numericId == item.numericId) {
                items.set(i, item);
            }
        }
    }

    /**
     * Returns the object held in the list, not a copy, so edits to it must still be saved with
     * update.
     */
    public synchronized UgcContentItem find(long createdAt) {
        for (UgcContentItem item : items) {
            if (item.numericId == createdAt) {
                return item;
            }
        }
        return null;
    }

    public synchronized void clear() {
        // Deletes every row regardless of status, unlike reload, which removes only finished
        // posts.
        db.delete(NewsDatabaseHelper.TABLE_UNSYNC_UGC_CONTENT, null, null);
        items.clear();
    }

    /**
     * Drops the posts that finished publishing, which the server list now carries, and reloads.
     */
    public synchronized void reload() {
        // Rows with publish status 3 are deleted, then load rebuilds the list from the table. Any
        // in-memory change not written to the table is lost.
        db.delete(NewsDatabaseHelper.TABLE_UNSYNC_UGC_CONTENT, UgcContentColumns.PUBLISH_STATUS + "=?",
                new String[]{"3"});
        load();
    }

    public synchronized List<UgcContentItem> getLocalItems() {
        // A copy of the list is returned so callers can iterate while others insert or remove. The
        // items inside are shared.
        return new ArrayList<UgcContentItem>(items);
    }

    public List<UgcContentItem> getFailedItems() {
        // Returns every local post whatever its status, the same as getLocalItems.
        return getLocalItems();
    }

    public List<UgcContentItem> getCachedItems() {
        return getLocalItems();
    }

    /**
     * Marks the post as publishing again and queues a draft job for it.
     */
    public void retry(long numericId) {
        // A post no longer in the store is ignored.
        UgcContentItem item = find(numericId);
        if (item == null) {
            return;
        }
        // Status 2 is saved before the job is queued, so readers of the store see the post as
        // publishing before the job runs.
        item.sourceType = 2;
        update(item);
        JieCaoApplication.getInstance().getJobManager().addJobInBackground(new PublishUgcJob(numericId));
    }

    public synchronized void remove(long numericId) {
        db.delete(NewsDatabaseHelper.TABLE_UNSYNC_UGC_CONTENT, UgcContentColumns.ID + "=?",
                new String[]{String.valueOf(numericId)});
        removeFromMemory(numericId);
    }

    private void removeFromMemory(long numericId) {
        // Iterating backwards means a removal by index never skips the next element. Every match
        // is removed, not just the first.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).numericId == numericId) {
                items.remove(i);
            }
        }
    }

    private void load() {
        items.clear();
        // Rows are ordered by numericId, the creation time, so the list starts oldest first.
        // insert appends new posts at the end.
        Cursor c = db.query(NewsDatabaseHelper.TABLE_UNSYNC_UGC_CONTENT, null, null, null, null, null,
                UgcContentColumns.ID);
        try {
            while (c.moveToNext()) {
                UgcContentItem item = new UgcContentItem(
                        c.getLong(c.getColumnIndex(UgcContentColumns.ID)),
                        c.getString(c.getColumnIndex(UgcContentColumns.UGC_ID)),
                        c.getString(c.getColumnIndex(UgcContentColumns.CONTENT_TEXT)),
                        c.getString(c.getColumnIndex(UgcContentColumns.LOCAL_IMAGE_URL)),
                        c.getInt(c.getColumnIndex(UgcContentColumns.CONTENT_TYPE)),
                        c.getInt(c.getColumnIndex(UgcContentColumns.SYNC_STATUS)),
                        c.getInt(c.getColumnIndex(UgcContentColumns.PUBLISH_STATUS)));
                item.picUri = c.getString(c.getColumnIndex(UgcContentColumns.REMOTE_IMAGE_URL));
                item.picWidth = c.getLong(c.getColumnIndex(UgcContentColumns.WIDTH));
                item.picHeight = c.getLong(c.getColumnIndex(UgcContentColumns.HEIGHT));
                String userId = c.getString(c.getColumnIndex(UgcContentColumns.USER_ID));
                // A null user id means the row was saved without a user, so item.user stays null
                // instead of holding an empty profile.
                if (userId != null) {
                    UserProfile user = new UserProfile();
                    user.userId = userId;
                    user.nickname = c.getString(c.getColumnIndex(UgcContentColumns.USER_NICKNAME));
                    user.avatar = c.getString(c.getColumnIndex(UgcContentColumns.USER_AVATAR));
                    user.gender = c.getInt(c.getColumnIndex(UgcContentColumns.USER_GENDER));
                    item.user = user;
                }
                String topicId = c.getString(c.getColumnIndex(UgcContentColumns.TOPIC_ID));
                // Same as for the user: without a stored topic id, item.topic stays null.
                if (topicId != null) {
                    TopicItem topic = new TopicItem();
                    topic.setId(topicId);
                    topic.setName(c.getString(c.getColumnIndex(UgcContentColumns.TOPIC_NAME)));
                    item.topic = topic;
                }
                items.add(item);
            }
        } finally {
            // finally closes the cursor even when reading a row throws.
            c.close();
        }
    }

    /**
     * A post without a user keeps the stored one, or else gets the current profile, the one
     * publishing it.
     */
    private void attachUser(UgcContentItem item) {
        // An item that already carries a user is saved as it is.
        if (item.user == null) {
            // The stored copy is checked first, so an updated item that arrives without a user
            // keeps its original author. Only unknown posts fall back to the current profile,
            // which is null when nothing is cached for the uid.
            UgcContentItem stored = find(item.numericId);
            item.user = stored != null ? stored.user
                    : UserManager.getInstance(JieCaoApplication.getAppContext()).getProfile();
        }
    }

    private ContentValues toValues(UgcContentItem item) {
        UserProfile user = item.user;
        ContentValues values = new ContentValues();
        // User and topic columns are left out when those are null. On update their old values then
        // stay; on a replacing insert they are left unset.
        values.put(UgcContentColumns.ID, item.numericId);
        values.put(UgcContentColumns.UGC_ID, item.id);
        values.put(UgcContentColumns.CONTENT_TEXT, item.content);
        values.put(UgcContentColumns.LOCAL_IMAGE_URL, item.topicTitle);
        values.put(UgcContentColumns.REMOTE_IMAGE_URL, item.picUri);
        values.put(UgcContentColumns.WIDTH, item.picWidth);
        values.put(UgcContentColumns.HEIGHT, item.picHeight);
        values.put(UgcContentColumns.CONTENT_TYPE, item.contentType);
        values.put(UgcContentColumns.SYNC_STATUS, item.viewCount);
        values.put(UgcContentColumns.PUBLISH_STATUS, item.sourceType);
        if (user != null) {
            values.put(UgcContentColumns.USER_ID, user.userId);
            values.put(UgcContentColumns.USER_NICKNAME, user.nickname);
            values.put(UgcContentColumns.USER_AVATAR, user.avatar);
            values.put(UgcContentColumns.USER_GENDER, user.gender);
        }
        if (item.topic != null) {
            values.put(UgcContentColumns.TOPIC_ID, item.topic.getId());
            values.put(UgcContentColumns.TOPIC_NAME, item.topic.getName());
        }
        return values;
    }
}
