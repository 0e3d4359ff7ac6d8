/*
 * Reads and writes the app's local SQLite cache: chat users, conversations, the user's collection
 * with its pending-upload ids, feed tables, and news and playlist lists. Every instance takes the
 * shared database from NewsDatabaseHelper through the application context, so it needs
 * JieCaoApplication.onCreate to have run. collect writes both the collection table and the draft
 * table. getPendingIds and clearPendingIds read and empty the draft table, and saveArticles
 * replaces the collection with the server's copy. Whole-table replacements run inside a
 * transaction, and every cursor is closed in a finally block.
 */
package com.zallemex.news.jiecaonews.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.cache.NewsDatabaseHelper.ChatUserColumns;
import com.zallemex.news.jiecaonews.cache.NewsDatabaseHelper.CollectionArticleAudioColumns;
import com.zallemex.news.jiecaonews.cache.NewsDatabaseHelper.CollectionColumns;
import com.zallemex.news.jiecaonews.cache.NewsDatabaseHelper.ConversationColumns;
import com.zallemex.news.jiecaonews.cache.NewsDatabaseHelper.FeedColumns;
import com.zallemex.news.jiecaonews.cache.NewsDatabaseHelper.NewsListItemColumns;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle;
import com.zallemex.news.jiecaonews.dto.pb.PbItemConverter;
import com.zallemex.news.jiecaonews.pojo.ChatUser;
import com.zallemex.news.jiecaonews.pojo.ConversationItem;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.util.AccountManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite access over the NewsDatabaseHelper tables.
 */
public class LocalDataStore {
    /**
     * The broadcast action sent by notifyChanged, with no extras.
     */
    public static final String ACTION_DATA_CHANGED = "com.zallemex.news.jiecaonews.action.DATA_CHANGED";

    private Context context;
    private SQLiteDatabase db;

    public LocalDataStore() {
        // The application context, so a store keeps no activity alive.
        context = JieCaoApplication.getAppContext();
        db = NewsDatabaseHelper.getDatabase(context);
    }

    public ChatUser getChatUser(String chatUid) {
        // Null is rejected up front, because binding null as a selection argument throws.
        if (chatUid == null) {
            return null;
        }
        Cursor c = db.query(NewsDatabaseHelper.TABLE_CHAT_USER, null, ChatUserColumns.CHAT_UID + "=?",
                new String[]{chatUid}, null, null, null);
        try {
            // No row gives null. If several rows share the uid, only the first is read.
            if (!c.moveToFirst()) {
                return null;
            }
            ChatUser user = new ChatUser();
            user.nickname = c.getString(c.getColumnIndex(ChatUserColumns.NICKNAME));
            user.userId = c.getString(c.getColumnIndex(ChatUserColumns.JC_UID));
            user.chatUserId = c.getString(c.getColumnIndex(ChatUserColumns.CHAT_UID));
            user.chatPassword = c.getString(c.getColumnIndex(ChatUserColumns.CHAT_PASSWORD));
            user.icon = c.getString(c.getColumnIndex(ChatUserColumns.AVATAR));
            return user;
        } finally {
            c.close();
        }
    }

    public ChatUser findChatUser(String chatUid) {
        return getChatUser(chatUid);
    }

    public void saveChatUser(ChatUser user) {
        ContentValues values = new ContentValues();
        values.put(ChatUserColumns.NICKNAME, user.nickname);
        values.put(ChatUserColumns.JC_UID, user.userId);
        values.put(ChatUserColumns.CHAT_UID, user.chatUserId);
        values.put(ChatUserColumns.CHAT_PASSWORD, user.chatPassword);
        values.put(ChatUserColumns.AVATAR, user.icon);
        // With CONFLICT_REPLACE, a row that breaks a unique constraint replaces the old row
        // instead of failing.
        db.insertWithOnConflict(NewsDatabaseHelper.TABLE_CHAT_USER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The row is keyed by lastMessage (the chat uid); title holds the avatar url.
     */
    public void saveConversation(ConversationItem item) {
        ContentValues values = new ContentValues();
        values.put(ConversationColumns.CHAT_UID, item.lastMessage);
        values.put(ConversationColumns.AVATAR, item.title);
        // The time is stored as its decimal string and read back with getLong in getConversations.
        values.put(ConversationColumns.TIME, String.valueOf(item.lastTime));
        db.insertWithOnConflict(NewsDatabaseHelper.TABLE_CONVERSATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<ConversationItem> getConversations() {
        List<ConversationItem> items = new ArrayList<ConversationItem>();
        Cursor c = db.query(NewsDatabaseHelper.TABLE_CONVERSATION, null, null, null, null, null,
                ConversationColumns.TIME + " DESC");
        try {
            while (c.moveToNext()) {
                ConversationItem item = new ConversationItem();
                item.lastMessage = c.getString(c.getColumnIndex(ConversationColumns.CHAT_UID));
                item.title = c.getString(c.getColumnIndex(ConversationColumns.AVATAR));
                item.lastTime = c.getLong(c.getColumnIndex(ConversationColumns.TIME));
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    public void deleteConversation(String chatUid) {
        // chatUid is bound as a selection argument, so it must not be null.
        db.delete(NewsDatabaseHelper.TABLE_CONVERSATION, ConversationColumns.CHAT_UID + "=?", new String[]{chatUid});
    }

    public ArrayList<String> getPendingIds() {
        ArrayList<String> ids = new ArrayList<String>();
        // Only the id column is selected, so column 0 in the loop is that id.
        Cursor c = db.query(NewsDatabaseHelper.TABLE_DRAFT_COLLECTION_ARTICLE_AUDIO,
                new String[]{CollectionColumns.ID}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    public void clearPendingIds() {
        // Empties the whole draft table, for every uid.
        db.delete(NewsDatabaseHelper.TABLE_DRAFT_COLLECTION_ARTICLE_AUDIO, null, null);
    }

    /**
     * The server answer is the whole collection, so it replaces the local one.
     */
    public void saveArticles(PBAboutFeedArticle.PBCollectFeedArticles articles) {
        // The delete and all inserts commit together. If anything throws, endTransaction runs
        // without setTransactionSuccessful, the transaction rolls back, and the old collection
        // stays.
        db.beginTransaction();
        try {
            db.delete(NewsDatabaseHelper.TABLE_COLLECTION_ARTICLE_AUDIO, null, null);
            for (PBAboutFeedArticle.PBCollectFeedArticle article : articles.getArticlesList()) {
                FeedNewsItem item = PbItemConverter.toFeedNewsItem(article);
                // Articles the converter returns null for are skipped; the rest are still stored.
                if (item != null) {
                    db.insertWithOnConflict(NewsDatabaseHelper.TABLE_COLLECTION_ARTICLE_AUDIO, null,
                            toCollectionValues(item.toListItem()), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean isCollected(String articleId) {
        Cursor c = db.query(NewsDatabaseHelper.TABLE_COLLECTION_ARTICLE_AUDIO,
                new String[]{CollectionArticleAudioColumns.ID}, CollectionArticleAudioColumns.ID + "=?",
                new String[]{articleId}, null, null, null);
        try {
            // Any row with this id counts, whatever its uid.
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Stores the item and records its id as pending upload.
     */
    public void collect(NewsListItem item) {
        // The collection row is written first, then a draft row with the id and the current uid,
        // which getPendingIds later returns.
        db.insertWithOnConflict(NewsDatabaseHelper.TABLE_COLLECTION_ARTICLE_AUDIO, null,
                toCollectionValues(item), SQLiteDatabase.CONFLICT_REPLACE);
        ContentValues values = new ContentValues();
        values.put(CollectionColumns.ID, item.getId());
        values.put(CollectionColumns.UID, getUid());
        db.insertWithOnConflict(NewsDatabaseHelper.TABLE_DRAFT_COLLECTION_ARTICLE_AUDIO, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void uncollect(String articleId) {
        String[] args = new String[]{articleId};
        db.delete(NewsDatabaseHelper.TABLE_COLLECTION_ARTICLE_AUDIO, CollectionArticleAudioColumns.ID + "=?", args);
        // Also removes the id from the draft table, so it no longer appears in getPendingIds.
        db.delete(NewsDatabaseHelper.TABLE_DRAFT_COLLECTION_ARTICLE_AUDIO, CollectionColumns.ID + "=?", args);
    }

    /**
     * Collected articles; ids null means all of them.
     */
    public ArrayList<FeedNewsItem> loadCollection(List<String> ids) {
        ArrayList<FeedNewsItem> items = new ArrayList<FeedNewsItem>();
        // The whole table is read and filtered here. With ids ["a"] and rows a and b, only a is
        // returned. An empty ids list returns nothing.
        Cursor c = db.query(NewsDatabaseHelper.TABLE_COLLECTION_ARTICLE_AUDIO, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                NewsListItem item = new NewsListItem();
                item.setId(c.getString(c.getColumnIndex(CollectionArticleAudioColumns.ID)));
                // Filtering happens before the other columns are read, so skipped rows cost only
                // the id read.
                if (ids != null && !ids.contains(item.getId())) {
                    continue;
                }
                item.setCoverUrl(c.getString(c.getColumnIndex(CollectionArticleAudioColumns.ICON)));
                item.setTitle(c.getString(c.getColumnIndex(CollectionArticleAudioColumns.TITLE)));
                item.setSeriesId(c.getLong(c.getColumnIndex(CollectionArticleAudioColumns.SERIES_ID)));
                item.setSeriesName(c.getString(c.getColumnIndex(CollectionArticleAudioColumns.SERIES_NAME)));
                item.setShareNum(c.getInt(c.getColumnIndex(CollectionArticleAudioColumns.SHARE_NUM)));
                item.setMediaShareUrl(c.getString(c.getColumnIndex(CollectionArticleAudioColumns.SHARE_URL)));
                item.setAudioUrl(c.getString(c.getColumnIndex(CollectionArticleAudioColumns.AUDIO_URL)));
                item.setIsSubscribed(c.getInt(c.getColumnIndex(CollectionArticleAudioColumns.IS_SUBSCRIBED)));
                // Locked is read from IS_RECOMMENDED, the same column toCollectionValues writes it
                // to, so a round trip keeps it.
                item.setLocked(c.getInt(c.getColumnIndex(CollectionArticleAudioColumns.IS_RECOMMENDED)));
                items.add(FeedNewsItem.fromListItem(item));
            }
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * table is one of the feed tables ("handpicked_feed_tb", "rank_feed_tb"); null gives null.
     */
    public List<FeedNewsItem> loadFeed(String table) {
        if (table == null) {
            return null;
        }
        List<FeedNewsItem> items = new ArrayList<FeedNewsItem>();
        // table is used directly as the table name, so it must name an existing feed table.
        Cursor c = db.query(table, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                FeedNewsItem item = new FeedNewsItem();
                // The column mapping matches saveFeed field for field, so saveFeed followed by
                // loadFeed gives the same values back. For example, duration is stored and read
                // through HOT_INDEX, and intro through COVER.
                item.id = c.getString(c.getColumnIndex(FeedColumns.ARTICLE_ID));
                item.title = c.getString(c.getColumnIndex(FeedColumns.TITLE));
                item.type = c.getInt(c.getColumnIndex(FeedColumns.TYPE));
                item.intro = c.getString(c.getColumnIndex(FeedColumns.COVER));
                item.coverUrl = c.getString(c.getColumnIndex(FeedColumns.ICON_URL));
                item.audioUrl = c.getString(c.getColumnIndex(FeedColumns.EXTRA));
                item.tag = c.getString(c.getColumnIndex(FeedColumns.CONTENT));
                item.likeCount = c.getInt(c.getColumnIndex(FeedColumns.COMMENT_NUM));
                item.readCount = c.getInt(c.getColumnIndex(FeedColumns.COLLECT_NUM));
                item.commentCount = c.getInt(c.getColumnIndex(FeedColumns.SHARE_NUM));
                item.seriesId = c.getLong(c.getColumnIndex(FeedColumns.SERIES_ID));
                item.seriesName = c.getString(c.getColumnIndex(FeedColumns.SERIES_NAME));
                item.isReaded = c.getInt(c.getColumnIndex(FeedColumns.IS_RECOMMANDED));
                item.mediaShareUrl = c.getString(c.getColumnIndex(FeedColumns.MEDIA_SHARE_URL));
                item.publishTime = c.getString(c.getColumnIndex(FeedColumns.PUBLISH_TIME));
                item.duration = c.getLong(c.getColumnIndex(FeedColumns.HOT_INDEX));
                item.shareCount = c.getInt(c.getColumnIndex(FeedColumns.SHOW_POSITION));
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    public List<FeedNewsItem> queryFeedItems(String table) {
        return loadFeed(table);
    }

    /**
     * Replaces the rows of the feed table with the given items.
     */
    public void saveFeed(String table, List<FeedNewsItem> items) {
        db.beginTransaction();
        try {
            // Old rows are deleted inside the transaction. An empty items list leaves the table
            // empty. A null list throws, and the transaction rolls back, keeping the old rows.
            db.delete(table, null, null);
            for (FeedNewsItem item : items) {
                ContentValues values = new ContentValues();
                values.put(FeedColumns.ARTICLE_ID, item.id);
                values.put(FeedColumns.TITLE, item.title);
                values.put(FeedColumns.TYPE, item.type);
                values.put(FeedColumns.COVER, item.intro);
                values.put(FeedColumns.ICON_URL, item.coverUrl);
                values.put(FeedColumns.EXTRA, item.audioUrl);
                values.put(FeedColumns.CONTENT, item.tag);
                values.put(FeedColumns.COMMENT_NUM, item.likeCount);
                values.put(FeedColumns.COLLECT_NUM, item.readCount);
                values.put(FeedColumns.SHARE_NUM, item.commentCount);
                values.put(FeedColumns.SERIES_ID, item.seriesId);
                values.put(FeedColumns.SERIES_NAME, item.seriesName);
                values.put(FeedColumns.IS_RECOMMANDED, item.isReaded);
                values.put(FeedColumns.MEDIA_SHARE_URL, item.mediaShareUrl);
                values.put(FeedColumns.PUBLISH_TIME, item.publishTime);
                values.put(FeedColumns.HOT_INDEX, item.duration);
                values.put(FeedColumns.SHOW_POSITION, item.shareCount);
                // db.insert returns -1 on error instead of throwing, so a failed row is dropped
                // while the others still commit.
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<NewsListItem> queryNewsListItems() {
        return queryListItems(NewsDatabaseHelper.TABLE_NEWS_LISTITEM);
    }

    /**
     * Reads the service audio list with the same column mapping as the news list.
     */
    public ArrayList<NewsListItem> getPlaylist() {
        return queryListItems(NewsDatabaseHelper.TABLE_SERVICE_AUDIO_LIST);
    }

    private ArrayList<NewsListItem> queryListItems(String table) {
        ArrayList<NewsListItem> items = new ArrayList<NewsListItem>();
        Cursor c = db.query(table, null, null, null, null, null, null);
        try {
            // Looked up once per query. The value is -1 when the table has no such column, and
            // then the audio and share URLs stay unset for every item.
            int audioUrl = c.getColumnIndex(NewsListItemColumns.AUDIO_URL);
            int shareUrl = c.getColumnIndex(NewsListItemColumns.SHARE_URL);
            while (c.moveToNext()) {
                NewsListItem item = new NewsListItem();
                item.setId(c.getString(c.getColumnIndex(NewsListItemColumns.ID)));
                item.setCoverUrl(c.getString(c.getColumnIndex(NewsListItemColumns.ICON)));
                item.setIntro(c.getString(c.getColumnIndex(NewsListItemColumns.INTRO)));
                item.setPublishTime(c.getString(c.getColumnIndex(NewsListItemColumns.PUBLISH_TIME)));
                item.setTitle(c.getString(c.getColumnIndex(NewsListItemColumns.TITLE)));
                item.setIsReaded(c.getInt(c.getColumnIndex(NewsListItemColumns.IS_READED)));
                item.setSeriesId(c.getLong(c.getColumnIndex(NewsListItemColumns.SERIES_ID)));
                item.setSeriesName(c.getString(c.getColumnIndex(NewsListItemColumns.SERIES_NAME)));
                item.setAppCreateTime(c.getString(c.getColumnIndex(NewsListItemColumns.APP_CREATE_TIME)));
                item.setShareNum(c.getInt(c.getColumnIndex(NewsListItemColumns.SHARE_NUM)));
                item.setIsSubscribed(c.getInt(c.getColumnIndex(NewsListItemColumns.IS_SUBSCRIBED)));
                item.setLocked(c.getInt(c.getColumnIndex(NewsListItemColumns.IS_RECOMMENDED)));
                if (audioUrl >= 0) {
                    item.setAudioUrl(c.getString(audioUrl));
                }
                if (shareUrl >= 0) {
                    item.setMediaShareUrl(c.getString(shareUrl));
                }
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Server-requested flush: every cached list and article table.
     */
    public void clearAll() {
        // Clears the same tables as clearCache plus both ad tables, without a transaction, so each
        // delete stands alone.
        clearCache();
        db.delete(NewsDatabaseHelper.TABLE_AD_APP, null, null);
        db.delete(NewsDatabaseHelper.TABLE_AD_SPLASH, null, null);
    }

    public void clearCache() {
        // Leaves the collection, draft, conversation and chat user tables untouched.
        db.delete(NewsDatabaseHelper.TABLE_NEWS_LISTITEM, null, null);
        db.delete(NewsDatabaseHelper.TABLE_NEWS_ARTICLE, null, null);
        db.delete(NewsDatabaseHelper.TABLE_AUDIO_LISTITEM, null, null);
        db.delete(NewsDatabaseHelper.TABLE_NEWS_HEAD, null, null);
        db.delete(NewsDatabaseHelper.TABLE_SERVICE_AUDIO_LIST, null, null);
        db.delete(NewsDatabaseHelper.TABLE_SERVICE_AUDIO_LIST_NAME_SERIES, null, null);
        db.delete(NewsDatabaseHelper.TABLE_HANDPICKED_NEWS_LISTITEM, null, null);
        db.delete(NewsDatabaseHelper.TABLE_HOT_NEWS_LISTITEM, null, null);
        db.delete(NewsDatabaseHelper.TABLE_LATEST_NEWS, null, null);
        db.delete(NewsDatabaseHelper.TABLE_HANDPICKED_FEED, null, null);
        db.delete(NewsDatabaseHelper.TABLE_RANK_FEED, null, null);
    }

    /**
     * The per-user tables: the collection and its pending ids.
     */
    public void clearUserData() {
        // Both tables are emptied for every uid, not only the current one.
        db.delete(NewsDatabaseHelper.TABLE_COLLECTION_ARTICLE_AUDIO, null, null);
        db.delete(NewsDatabaseHelper.TABLE_DRAFT_COLLECTION_ARTICLE_AUDIO, null, null);
    }

    public void notifyChanged() {
        // An implicit broadcast, so any receiver registered for ACTION_DATA_CHANGED gets it.
        context.sendBroadcast(new Intent(ACTION_DATA_CHANGED));
    }

    private ContentValues toCollectionValues(NewsListItem item) {
        ContentValues values = new ContentValues();
        // The uid is read from the current account each time a row is built, so rows record
        // whoever is signed in at write time.
        values.put(CollectionArticleAudioColumns.UID, getUid());
        values.put(CollectionArticleAudioColumns.ID, item.getId());
        values.put(CollectionArticleAudioColumns.ICON, item.getCoverUrl());
        values.put(CollectionArticleAudioColumns.TITLE, item.getTitle());
        values.put(CollectionArticleAudioColumns.SERIES_ID, item.getSeriesId());
        values.put(CollectionArticleAudioColumns.SERIES_NAME, item.getSeriesName());
        values.put(CollectionArticleAudioColumns.SHARE_NUM, item.getShareNum());
        values.put(CollectionArticleAudioColumns.SHARE_URL, item.getMediaShareUrl());
        values.put(CollectionArticleAudioColumns.AUDIO_URL, item.getAudioUrl());
        values.put(CollectionArticleAudioColumns.IS_SUBSCRIBED, item.getIsSubscribed());
        values.put(CollectionArticleAudioColumns.IS_RECOMMENDED, item.getLocked());
        return values;
    }

    private String getUid() {
        return AccountManager2.getUserAccount(context).getUid();
    }
}
