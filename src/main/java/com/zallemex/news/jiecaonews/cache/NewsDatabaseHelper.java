/*
 * Defines the schema of the app's local SQLite store and opens it through SQLiteOpenHelper. The
 * public constants name the tables and columns so query code can refer to them. onCreate builds
 * every table and seeds one chat user with a matching conversation. onUpgrade and onDowngrade drop
 * the listed tables and rebuild them through onCreate, so a version change wipes those rows.
 * getDatabase keeps one helper and one writable handle in static fields and gives that same handle
 * to every caller.
 */
package com.zallemex.news.jiecaonews.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.pojo.ChatUser;
import com.zallemex.news.jiecaonews.util.AccountManager;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;

public class NewsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a higher value runs
     * onUpgrade and a lower one runs onDowngrade, and both rebuild the tables. Example: a file at
     * 25 opened with 31 goes through onUpgrade and also gets the account reset meant for versions
     * below 26.
     */
    public static final int DATABASE_VERSION = 31;
    /**
     * File name in the app's database directory; changing it opens a new, empty database instead
     * of upgrading the existing one.
     */
    public static final String DATABASE_NAME = "jiecao_news.db";

    /* 资讯Listview每个条目都放到该表 */
    public static final String TABLE_NEWS_LISTITEM = "jiecao_news_listitem_tb";
    /* 资讯详情放到该表 */
    public static final String TABLE_NEWS_ARTICLE = "jiecao_news_article_tb";
    /* 声音Listview每个条目放到这了表中 */
    public static final String TABLE_AUDIO_LISTITEM = "jiecao_audio_listitem_tb";
    /**
     * Each table constant is used both in its CREATE statement and in the DROP lists below, so
     * renaming a constant leaves the table stored under the old name behind.
     */
    public static final String TABLE_NEWS_HEAD = "jiecao_news_head_tb";
    public static final String TABLE_SERVICE_AUDIO_LIST = "jiecao_service_audio_list_tb";
    public static final String TABLE_SERVICE_AUDIO_LIST_NAME_SERIES = "service_audio_list_tb_name_series";
    public static final String TABLE_HANDPICKED_NEWS_LISTITEM = "jiecao_handpicked_news_listitem_tb";
    public static final String TABLE_HOT_NEWS_LISTITEM = "jiecao_hot_news_listitem_tb";

    /**
     * The collection and draft collection tables hold local user data, but the DROP lists clear
     * them on version changes just like the cache tables.
     */
    public static final String TABLE_COLLECTION_ARTICLE_AUDIO = "collection_article_audio_tb";
    public static final String TABLE_DRAFT_COLLECTION_ARTICLE_AUDIO = "draft_collection_article_audio_tb";

    public static final String TABLE_LATEST_NEWS = "jiecao_latest_news_tb";

    public static final String TABLE_HANDPICKED_FEED = "handpicked_feed_tb";//首页精选tab缓存
    public static final String TABLE_RANK_FEED = "rank_feed_tb";//首页榜单tab缓存
    public static final String TABLE_AD_APP = "ad_app_tb";//广告缓存

    public static final String TABLE_AD_SPLASH = "ad_splash_tb";//启动页广告缓存

    public static final String TABLE_CHAT_USER = "chat_user_tb";//聊天用户表
    public static final String TABLE_CONVERSATION = "conservation_tb";

    public static final String TABLE_UNSYNC_UGC_CONTENT = "unsync_ugc_content_tb";//UGC图片


    /**
     * Column names shared by the handpicked feed, rank feed and ad app tables, which are created
     * with identical column lists, so one set of constants reads any of the three.
     */
    public static class FeedColumns {
        public final static String ARTICLE_ID = "articleId";//文章id

        public final static String TITLE = "title";//文章标题

        public final static String TYPE = "type";//文章类型

        public final static String ICON_URL = "iconUrl";//icon

        public final static String COVER = "cover";//封面

        public final static String EXTRA = "extra";

        public final static String CONTENT = "content";

        public final static String COMMENT_NUM = "commentNum";//评论数

        public final static String COLLECT_NUM = "collectNum";//收藏数

        public final static String SHARE_NUM = "shareNum";//分享数

        public final static String SERIES_ID = "seriesId";//系列id

        public final static String SERIES_NAME = "seriesName";//系列名

        /**
         * The feed tables store this spelling, while the list and collection tables use
         * is_recommended, so queries must use the constant that matches the table.
         */
        public final static String IS_RECOMMANDED = "isRecommanded";//推荐

        /**
         * Stored as text (varchar), not as a number, in the feed tables.
         */
        public final static String PUBLISH_TIME = "publishTime";//发布时间

        public final static String MEDIA_SHARE_URL = "mediaShareUrl";

        public final static String SHOW_POSITION = "showPosition";//位置

        public final static String HOT_INDEX = "hotIndex";
    }

    /**
     * Columns of the article table, which keeps each article's detail as one text value in
     * art_info, next to the id and a creation time.
     */
    public static class ArticleColumns {
        public final static String ID = "id";
        public final static String ART_INFO = "art_info";
        public final static String APP_CREATE_TIME = "app_create_time";
    }

    /**
     * Column names shared by the news, audio, service audio, handpicked, latest and hot list
     * tables, though not every table has every column. HOT_GRADE exists only in the hot table, and
     * AUDIO_URL and SHARE_URL are absent from the news list table.
     */
    public static final class NewsListItemColumns {
        public final static String ID = "id";
        public final static String ICON = "icon";
        public final static String INTRO = "intro";
        public final static String PUBLISH_TIME = "publish_time";
        public final static String TITLE = "title";
        /**
         * Declared integer in every table that has it.
         */
        public final static String IS_READED = "is_readed";
        public final static String SERIES_ID = "series_id";
        public final static String SERIES_NAME = "series_name";
        public final static String APP_CREATE_TIME = "app_create_time";
        public final static String SHARE_NUM = "share_num";
        public final static String AUDIO_URL = "audio_url";
        public final static String SHARE_URL = "share_url";
        public final static String IS_RECOMMENDED = "is_recommended";
        public final static String HOT_GRADE = "hot_grade";
        //订阅
        public final static String IS_SUBSCRIBED = "is_subscribed";



    }

    /**
     * Columns of the head table, which has no key or unique constraint, so repeated inserts keep
     * duplicate rows.
     */
    public static final class NewsHeadColumns {
        public final static String TARGET_ID = "target_id";
        public final static String PIC = "pic";
        public final static String TARGET_TYPE = "target_type";
        public final static String TITLE = "title";
        public final static String ICON = "icon";
        public final static String APP_CREATE_TIME = "app_create_time";
        public final static String SERIES_ID = "series_id";
        public final static String SERIES_NAME = "series_name";
        public final static String IS_SUBSCRIBED = "is_subscribed";
    }

    /**
     * Columns of the collection table: _ID is an autoincrement row key, while ID is declared
     * unique.
     */
    public static final class CollectionArticleAudioColumns {
        public final static String _ID = "_id";
        public final static String UID = "uid";
        public final static String ID = "id";
        public final static String ICON = "icon";
        public final static String TITLE = "title";
        public final static String SERIES_ID = "series_id";
        public final static String SERIES_NAME = "series_name";
        public final static String SHARE_NUM = "share_num";
        public final static String SHARE_URL = "share_url";
        public final static String AUDIO_URL = "audio_url";
        //订阅
        public final static String IS_SUBSCRIBED = "is_subscribed";
        public final static String IS_RECOMMENDED = "is_recommended";
    }

    /**
     * Columns of the draft collection table, where ID is the primary key.
     */
    public static final class CollectionColumns {
        public final static String ID = "id";
        public final static String UID = "uid";
    }

    /**
     * 广告缓存表字段
     */
    public static class AdSplashColumns{
        /**
         * Declared integer in the splash ad table, with no key or unique constraint.
         */
        public final static String ID = "id";

        public final static String NAME = "name";

        public final static String ICON = "icon";

        /**
         * Declared BLOB, so it holds raw bytes rather than text, next to the ICON string column.
         */
        public final static String ICON_BODY = "iconbody";

        public final static String TYPE = "type";
    }

    /**
     * 聊天用户表字段
     */
    public static class ChatUserColumns {
        public final static String NICKNAME = "nickname";

        public final static String JC_UID = "jcUid";

        /**
         * Primary key of the chat user table, so each chat id appears once; a plain insert of an
         * existing id is rejected.
         */
        public final static String CHAT_UID = "chatUid";

        public final static String CHAT_PASSWORD = "chatPassword";

        public final static String AVATAR = "avatar";
    }

    public static class ConversationColumns {
        /**
         * Also the primary key of the conversation table, so there is at most one conversation row
         * per chat id.
         */
        public final static String CHAT_UID = "chatUid";

        public final static String AVATAR = "avatar";

        /**
         * A text column; the seed row stores System.currentTimeMillis() here as a string of
         * digits.
         */
        public final static String TIME = "time";
    }

    /**
     * 本地缓存图片表
     */
    public static class UgcContentColumns {
        /**
         * Declared INTEGER PRIMARY KEY, which SQLite makes an alias of the rowid, so an insert
         * without it is given the next free number.
         */
        public final static String ID = "id";

        public final static String UGC_ID = "ugcId";

        public final static String CONTENT_TEXT = "contentText";

        public final static String LOCAL_IMAGE_URL = "localImageUrl";

        public final static String REMOTE_IMAGE_URL = "remoteImageUrl";

        public final static String WIDTH = "width";

        public final static String HEIGHT = "height";

        public final static String CONTENT_TYPE = "contentType";

        public final static String USER_ID = "userId";

        public final static String USER_NICKNAME = "userNickname";

        public final static String USER_AVATAR = "userAvatar";

        public final static String USER_GENDER = "userGender";

        public final static String USER_AGE = "userAge";

        public final static String SYNC_STATUS = "syncStatus";

        public final static String PUBLISH_STATUS = "publishStatus";

        public final static String TOPIC_ID = "topicId";

        public final static String TOPIC_NAME = "topicName";
    }

    /**
     * Shared handle returned by getDatabase; it is set together with instance on the first call
     * and never reset here.
     */
    private static SQLiteDatabase database;
    private static NewsDatabaseHelper instance = null;

    /**
     * Builds the helper and opens the writable database on the first call; getWritableDatabase is
     * what triggers onCreate or onUpgrade when needed. Later calls ignore their context and return
     * the same handle. The one-argument constructor used here leaves the context field null, which
     * onUpgrade handles.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = new NewsDatabaseHelper(context);
            database = instance.getWritableDatabase();
        }
        return database;
    }

    /**
     * Set only by the four-argument constructor; onUpgrade falls back to the application context
     * when it is null.
     */
    private Context context;

    /**
     * Lets the caller choose the name, cursor factory and version; getDatabase does not use this
     * constructor.
     */
    public NewsDatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Uses the fixed file name and DATABASE_VERSION with the default cursor factory.
     */
    public NewsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the file has no tables yet, and again from onUpgrade and onDowngrade after the
        // drops. IF NOT EXISTS on every statement leaves any table that was not dropped as it is,
        // old columns included. In this news list table, SQLite does not enforce the varchar
        // lengths, and with no key the same id can be stored more than once unless writers delete
        // first.
        String TABLE_CREATE_NEWS_LIST_ITEM = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NEWS_LISTITEM + "(" + NewsListItemColumns.ID + " varchar(16),"
                + NewsListItemColumns.ICON + " varchar(200)," + NewsListItemColumns.INTRO
                + " varchar(200)," + NewsListItemColumns.PUBLISH_TIME + " varchar(50),"
                + NewsListItemColumns.TITLE + " varchar(100)," + NewsListItemColumns.IS_READED
                + " integer," + NewsListItemColumns.SERIES_ID + " integer,"
                + NewsListItemColumns.SERIES_NAME + " varchar(100),"
                + NewsListItemColumns.APP_CREATE_TIME + " varchar(50)," + NewsListItemColumns.IS_SUBSCRIBED
                + " integer,"+NewsListItemColumns.IS_RECOMMENDED+" integer,"+NewsListItemColumns.SHARE_NUM+" integer" + ")";

        // Article detail cache: the whole article goes into the text column art_info, with no key
        // on id.
        String TABLE_CREATE_NEWS_ARTICLE = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NEWS_ARTICLE + "(" + ArticleColumns.ID
                + " varchar(16)," + ArticleColumns.ART_INFO + " text,"
                + ArticleColumns.APP_CREATE_TIME + " varchar(50)" + ")";

        // Audio list table; the two service audio tables below repeat exactly this column list.
        String TABLE_CREATE_AUDIO_LIST_ITEM = "CREATE TABLE IF NOT EXISTS "
                + TABLE_AUDIO_LISTITEM + "(" + NewsListItemColumns.ID
                + " varchar(16)," + NewsListItemColumns.ICON + " varchar(200),"
                + NewsListItemColumns.INTRO + " varchar(200),"
                + NewsListItemColumns.PUBLISH_TIME + " varchar(50),"
                + NewsListItemColumns.TITLE + " varchar(100),"
                + NewsListItemColumns.IS_READED + " integer,"
                + NewsListItemColumns.APP_CREATE_TIME + " varchar(50),"
                + NewsListItemColumns.SHARE_NUM + " integer,"
                + NewsListItemColumns.AUDIO_URL + " varchar(200),"
                + NewsListItemColumns.SHARE_URL + " varchar(200)," + NewsListItemColumns.SERIES_ID
                + " integer," + NewsListItemColumns.IS_SUBSCRIBED + " integer,"
                + NewsListItemColumns.IS_RECOMMENDED + " integer,"
                + NewsListItemColumns.SERIES_NAME + " varchar(100)"
                + ")";

        // Head table, built from the NewsHeadColumns names with no key on target_id.
        String TABLE_CREATE_NEWS_HEAD = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NEWS_HEAD + "(" + NewsHeadColumns.TARGET_ID + " varchar(16)," + NewsHeadColumns.PIC
                + " varchar(50)," + NewsHeadColumns.TARGET_TYPE + " integer,"
                + NewsHeadColumns.TITLE + " varchar(100)," + NewsHeadColumns.ICON
                + " varchar(50)," + NewsHeadColumns.SERIES_ID + " integer,"
                + NewsHeadColumns.SERIES_NAME + " varchar(100)," + NewsHeadColumns.IS_SUBSCRIBED
                + " integer," + NewsHeadColumns.APP_CREATE_TIME + " varchar(50)" + ")";

        String TABLE_CREATE_SERVICE_LIST_ITEM = "CREATE TABLE IF NOT EXISTS "
                + TABLE_SERVICE_AUDIO_LIST + "(" + NewsListItemColumns.ID
                + " varchar(16)," + NewsListItemColumns.ICON + " varchar(200),"
                + NewsListItemColumns.INTRO + " varchar(200),"
                + NewsListItemColumns.PUBLISH_TIME + " varchar(50),"
                + NewsListItemColumns.TITLE + " varchar(100),"
                + NewsListItemColumns.IS_READED + " integer,"
                + NewsListItemColumns.APP_CREATE_TIME + " varchar(50),"
                + NewsListItemColumns.SHARE_NUM + " integer,"
                + NewsListItemColumns.AUDIO_URL + " varchar(200),"
                + NewsListItemColumns.SHARE_URL + " varchar(200)," + NewsListItemColumns.SERIES_ID
                + " integer," + NewsListItemColumns.IS_SUBSCRIBED + " integer,"
                + NewsListItemColumns.IS_RECOMMENDED + " integer,"
                + NewsListItemColumns.SERIES_NAME + " varchar(100)"
                + ")";

        String TABLE_CREATE_SERVICE_LIST_ITEM_NAME_SERIES = "CREATE TABLE IF NOT EXISTS "
                + TABLE_SERVICE_AUDIO_LIST_NAME_SERIES
                + "("
                + NewsListItemColumns.ID
                + " varchar(16),"
                + NewsListItemColumns.ICON
                + " varchar(200),"
                + NewsListItemColumns.INTRO
                + " varchar(200),"
                + NewsListItemColumns.PUBLISH_TIME
                + " varchar(50),"
                + NewsListItemColumns.TITLE
                + " varchar(100),"
                + NewsListItemColumns.IS_READED
                + " integer,"
                + NewsListItemColumns.APP_CREATE_TIME
                + " varchar(50),"
                + NewsListItemColumns.SHARE_NUM
                + " integer,"
                + NewsListItemColumns.AUDIO_URL
                + " varchar(200),"
                + NewsListItemColumns.SHARE_URL
                + " varchar(200),"
                + NewsListItemColumns.SERIES_ID
                + " integer,"
                + NewsListItemColumns.IS_SUBSCRIBED
                + " integer,"
                + NewsListItemColumns.IS_RECOMMENDED
                + " integer," + NewsListItemColumns.SERIES_NAME + " varchar(100)" + ")";

        // The handpicked, latest and hot tables share one column list; the hot table adds
        // hot_grade at the end.
        String TABLE_CREATE_HANDPICKED_NEWS_LIST_ITEM = "CREATE TABLE IF NOT EXISTS "
                + TABLE_HANDPICKED_NEWS_LISTITEM
                + "("
                + NewsListItemColumns.ID
                + " varchar(16),"
                + NewsListItemColumns.ICON
                + " varchar(200),"
                + NewsListItemColumns.INTRO
                + " varchar(200),"
                + NewsListItemColumns.PUBLISH_TIME
                + " varchar(50),"
                + NewsListItemColumns.TITLE
                + " varchar(100),"
                + NewsListItemColumns.IS_READED
                + " integer,"
                + NewsListItemColumns.SERIES_ID
                + " integer,"
                + NewsListItemColumns.SERIES_NAME
                + " integer,"
                + NewsListItemColumns.APP_CREATE_TIME
                + " varchar(50),"
                + NewsListItemColumns.SHARE_NUM
                + " integer,"
                + NewsListItemColumns.AUDIO_URL
                + " varchar(200),"
                + NewsListItemColumns.SHARE_URL
                + " varchar(200),"
                + NewsListItemColumns.IS_SUBSCRIBED
                + " integer,"
                + NewsListItemColumns.IS_RECOMMENDED + " integer)";

        String TABLE_CREATE_LATEST_NEWS_ITEM = "CREATE TABLE IF NOT EXISTS "
                + TABLE_LATEST_NEWS
                + "("
                + NewsListItemColumns.ID
                + " varchar(16),"
                + NewsListItemColumns.ICON
                + " varchar(200),"
                + NewsListItemColumns.INTRO
                + " varchar(200),"
                + NewsListItemColumns.PUBLISH_TIME
                + " varchar(50),"
                + NewsListItemColumns.TITLE
                + " varchar(100),"
                + NewsListItemColumns.IS_READED
                + " integer,"
                + NewsListItemColumns.SERIES_ID
                + " integer,"
                + NewsListItemColumns.SERIES_NAME
                + " integer,"
                + NewsListItemColumns.APP_CREATE_TIME
                + " varchar(50),"
                + NewsListItemColumns.SHARE_NUM
                + " integer,"
                + NewsListItemColumns.AUDIO_URL
                + " varchar(200),"
                + NewsListItemColumns.SHARE_URL
                + " varchar(200),"
                + NewsListItemColumns.IS_SUBSCRIBED
                + " integer," + NewsListItemColumns.IS_RECOMMENDED + " integer)";

        String TABLE_CREATE_HOT_NEWS_ITEM = "CREATE TABLE IF NOT EXISTS "
                + TABLE_HOT_NEWS_LISTITEM
                + "("
                + NewsListItemColumns.ID
                + " varchar(16),"
                + NewsListItemColumns.ICON
                + " varchar(200),"
                + NewsListItemColumns.INTRO
                + " varchar(200),"
                + NewsListItemColumns.PUBLISH_TIME
                + " varchar(50),"
                + NewsListItemColumns.TITLE
                + " varchar(100),"
                + NewsListItemColumns.IS_READED
                + " integer,"
                + NewsListItemColumns.SERIES_ID
                + " integer,"
                + NewsListItemColumns.SERIES_NAME
                + " integer,"
                + NewsListItemColumns.APP_CREATE_TIME
                + " varchar(50),"
                + NewsListItemColumns.SHARE_NUM
                + " integer,"
                + NewsListItemColumns.AUDIO_URL
                + " varchar(200),"
                + NewsListItemColumns.SHARE_URL
                + " varchar(200),"
                + NewsListItemColumns.IS_SUBSCRIBED
                + " integer,"
                + NewsListItemColumns.IS_RECOMMENDED
                + " integer," + NewsListItemColumns.HOT_GRADE + " integer)";


        // Collection table: AUTOINCREMENT gives each row a number SQLite never reuses, and id is
        // unique, so a plain insert of the same id twice is rejected.
        String TABLE_CREATE_COLLECTION_ARTICLE_AUDIO = "CREATE TABLE IF NOT EXISTS "
                + TABLE_COLLECTION_ARTICLE_AUDIO
                + "("
                + CollectionArticleAudioColumns._ID
                + " integer primary key AUTOINCREMENT,"
                + CollectionArticleAudioColumns.UID
                + " varchar(16),"
                + CollectionArticleAudioColumns.ID
                + " varchar(16) unique,"
                + CollectionArticleAudioColumns.ICON
                + " varchar(200),"
                + CollectionArticleAudioColumns.TITLE
                + " varchar(100),"
                + CollectionArticleAudioColumns.SERIES_ID
                + " integer,"
                + CollectionArticleAudioColumns.SERIES_NAME
                + " varchar(200),"
                + CollectionArticleAudioColumns.SHARE_NUM
                + " integer,"
                + CollectionArticleAudioColumns.AUDIO_URL
                + " varchar(200),"
                + CollectionArticleAudioColumns.SHARE_URL
                + " varchar(200),"
                + CollectionArticleAudioColumns.IS_RECOMMENDED
                + " integer,"
                + CollectionArticleAudioColumns.IS_SUBSCRIBED
                + " integer)";

        // Draft collection table keyed on id, so there is one draft row per id.
        String TABLE_CREATE_DRAFT_COLLECTION_ARTICLE_AUDIO = "CREATE TABLE IF NOT EXISTS "
                + TABLE_DRAFT_COLLECTION_ARTICLE_AUDIO
                + "("
                + CollectionColumns.ID
                + " varchar(16) primary key,"
                + CollectionColumns.UID + " varchar(16))";

        // Handpicked feed cache; content is declared varchar with no length, and the rank and ad
        // app tables below repeat this exact column list.
        String TABLE_CREATE_FEEDS = "CREATE TABLE IF NOT EXISTS "
                + TABLE_HANDPICKED_FEED
                + "(" + FeedColumns.ARTICLE_ID
                + " varchar(16)," + FeedColumns.TITLE + " varchar(100)," + FeedColumns.TYPE
                + " integer," + FeedColumns.COVER + " varchar(200),"
                + FeedColumns.ICON_URL + " varchar(200)," + FeedColumns.EXTRA
                + " varchar(200)," + FeedColumns.CONTENT + " varchar," + FeedColumns.COMMENT_NUM
                + " integer," + FeedColumns.COLLECT_NUM + " integer,"
                + FeedColumns.SHARE_NUM + " integer,"
                + FeedColumns.SERIES_ID + " integer,"
                + FeedColumns.SERIES_NAME + " varchar(200),"
                + FeedColumns.MEDIA_SHARE_URL + " varchar(200),"
                + FeedColumns.PUBLISH_TIME + " varchar(50),"
                + FeedColumns.HOT_INDEX + " integer,"
                + FeedColumns.SHOW_POSITION + " integer,"
                + FeedColumns.IS_RECOMMANDED + " integer)";

        // Rank feed cache, with the same columns as the handpicked feed table so the FeedColumns
        // constants serve both.
        String TABLE_CREATE_FEEDS_Ranks = "CREATE TABLE IF NOT EXISTS "
                + TABLE_RANK_FEED
                + "(" + FeedColumns.ARTICLE_ID
                + " varchar(16)," + FeedColumns.TITLE + " varchar(100)," + FeedColumns.TYPE
                + " integer," + FeedColumns.COVER + " varchar(200),"
                + FeedColumns.ICON_URL + " varchar(200)," + FeedColumns.EXTRA
                + " varchar(200)," + FeedColumns.CONTENT + " varchar," + FeedColumns.COMMENT_NUM
                + " integer," + FeedColumns.COLLECT_NUM + " integer,"
                + FeedColumns.SHARE_NUM + " integer,"
                + FeedColumns.SERIES_ID + " integer,"
                + FeedColumns.SERIES_NAME + " varchar(200),"
                + FeedColumns.MEDIA_SHARE_URL + " varchar(200),"
                + FeedColumns.PUBLISH_TIME + " varchar(50),"
                + FeedColumns.HOT_INDEX + " integer,"
                + FeedColumns.SHOW_POSITION + " integer,"
                + FeedColumns.IS_RECOMMANDED + " integer)";

        // Ad app cache, also with the FeedColumns layout.
        String TABLE_CREATE_FEEDS_Ads = "CREATE TABLE IF NOT EXISTS "
                + TABLE_AD_APP
                + "(" + FeedColumns.ARTICLE_ID
                + " varchar(16)," + FeedColumns.TITLE + " varchar(100)," + FeedColumns.TYPE
                + " integer," + FeedColumns.COVER + " varchar(200),"
                + FeedColumns.ICON_URL + " varchar(200)," + FeedColumns.EXTRA
                + " varchar(200)," + FeedColumns.CONTENT + " varchar," + FeedColumns.COMMENT_NUM
                + " integer," + FeedColumns.COLLECT_NUM + " integer,"
                + FeedColumns.SHARE_NUM + " integer,"
                + FeedColumns.SERIES_ID + " integer,"
                + FeedColumns.SERIES_NAME + " varchar(200),"
                + FeedColumns.MEDIA_SHARE_URL + " varchar(200),"
                + FeedColumns.PUBLISH_TIME + " varchar(50),"
                + FeedColumns.HOT_INDEX + " integer,"
                + FeedColumns.SHOW_POSITION + " integer,"
                + FeedColumns.IS_RECOMMANDED + " integer)";

        // Splash ad table; icon bytes go into the BLOB column iconbody, and the icon string into
        // icon.
        String TABLE_CREATE_ADS = "CREATE TABLE IF NOT EXISTS "
                + TABLE_AD_SPLASH
                + "("+AdSplashColumns.ID+" integer,"
                +AdSplashColumns.NAME+" varchar(100),"
                +AdSplashColumns.ICON+" varchar(300),"
                +AdSplashColumns.ICON_BODY + " BLOB,"
                +AdSplashColumns.TYPE + " integer)";

        // Chat user table keyed on chatUid; the seed row below is written into it.
        String TABLE_CREATE_CHAT_USER = "CREATE TABLE IF NOT EXISTS "
                + TABLE_CHAT_USER
                + "("+ChatUserColumns.NICKNAME+" varchar(200),"
                +ChatUserColumns.JC_UID+" varchar(32),"
                +ChatUserColumns.CHAT_UID+" varchar(32) PRIMARY KEY,"
                +ChatUserColumns.CHAT_PASSWORD+" varchar(128),"
                +ChatUserColumns.AVATAR+" varchar(200))";

        String TABLE_CREATE_CONVERSATION = "CREATE TABLE IF NOT EXISTS "
                + TABLE_CONVERSATION
                + "("+ConversationColumns.CHAT_UID+" varchar(32) PRIMARY KEY,"
                +ConversationColumns.AVATAR+" varchar(200), "
                +ConversationColumns.TIME + " text )";

        // UGC table: id is an integer primary key, and the other text columns are varchar with no
        // length.
        String TABLE_CREATE_UGC_CONTENT = "CREATE TABLE IF NOT EXISTS "
                + TABLE_UNSYNC_UGC_CONTENT
                + "("+UgcContentColumns.ID+" integer  PRIMARY KEY,"
                +UgcContentColumns.UGC_ID+" varchar,"
                +UgcContentColumns.CONTENT_TEXT+" varchar,"
                +UgcContentColumns.LOCAL_IMAGE_URL+" varchar,"
                +UgcContentColumns.REMOTE_IMAGE_URL+" varchar,"
                +UgcContentColumns.WIDTH+" integer,"
                +UgcContentColumns.HEIGHT+" integer,"
                +UgcContentColumns.CONTENT_TYPE+" integer,"
                +UgcContentColumns.USER_ID+" varchar,"
                +UgcContentColumns.USER_NICKNAME+" varchar,"
                +UgcContentColumns.USER_AVATAR+" varchar,"
                +UgcContentColumns.USER_GENDER+" integer,"
                +UgcContentColumns.USER_AGE+" integer,"
                +UgcContentColumns.SYNC_STATUS+" integer,"
                +UgcContentColumns.PUBLISH_STATUS+" integer,"
                +UgcContentColumns.TOPIC_NAME+" varchar,"
                +UgcContentColumns.TOPIC_ID+" varchar)";

        // The statements run in order; SQLiteOpenHelper wraps onCreate in a transaction, so a
        // failing statement rolls back every table made here.
        db.execSQL(TABLE_CREATE_NEWS_LIST_ITEM);
        db.execSQL(TABLE_CREATE_NEWS_ARTICLE);
        db.execSQL(TABLE_CREATE_AUDIO_LIST_ITEM);
        db.execSQL(TABLE_CREATE_NEWS_HEAD);
        db.execSQL(TABLE_CREATE_SERVICE_LIST_ITEM);
        db.execSQL(TABLE_CREATE_SERVICE_LIST_ITEM_NAME_SERIES);
        db.execSQL(TABLE_CREATE_HANDPICKED_NEWS_LIST_ITEM);
        db.execSQL(TABLE_CREATE_LATEST_NEWS_ITEM);
        db.execSQL(TABLE_CREATE_HOT_NEWS_ITEM);
        db.execSQL(TABLE_CREATE_COLLECTION_ARTICLE_AUDIO);
        db.execSQL(TABLE_CREATE_DRAFT_COLLECTION_ARTICLE_AUDIO);
        db.execSQL(TABLE_CREATE_FEEDS_Ranks);
        db.execSQL(TABLE_CREATE_FEEDS);
        db.execSQL(TABLE_CREATE_FEEDS_Ads);
        db.execSQL(TABLE_CREATE_CHAT_USER);
        db.execSQL(TABLE_CREATE_CONVERSATION);
        db.execSQL(TABLE_CREATE_UGC_CONTENT);
        db.execSQL(TABLE_CREATE_ADS);
        // Seeding comes last because it writes into the chat user and conversation tables created
        // above.
        insertDefaultData(db);
    }

    /**
     * 首次访问app时候,添加一条默认的消息
     */
    private void insertDefaultData(SQLiteDatabase db) {
        // Seeds one chat user and a matching conversation from fixed values. Because onCreate also
        // runs after every upgrade or downgrade, the seed rows come back each time the tables are
        // rebuilt.
        ChatUser chatUser = new ChatUser();
        chatUser.nickname="小编";
        chatUser.userId= "V52dq8rJ";
        chatUser.chatUserId="ybmxpkpzxawkejzd";
        chatUser.icon = "http://static7.cdn.example/images/avatar.jpg";
        // Values are placed inside single quotes in the SQL text, which works only while none of
        // them contains a quote character.
        db.execSQL("INSERT INTO "+TABLE_CHAT_USER+" (nickname,avatar,chatUid,jcUid)"
                + " VALUES ('" + chatUser.nickname+ "','"
                + chatUser.icon + "','" + chatUser.chatUserId  + "','"
                + chatUser.userId  + "')");

        // The conversation row reuses the seeded user's chatUid and avatar, and stores the current
        // time in milliseconds as text.
        db.execSQL("INSERT INTO "+TABLE_CONVERSATION+" (avatar,chatUid,time)"
                + " VALUES ('" + chatUser.icon + "','" + chatUser.chatUserId  + "','"
                + System.currentTimeMillis() + "')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The account reset applies only to files older than version 26. Upgrading from 25 clears
        // the saved account preferences, the keyboard state and AccountManager before the tables
        // are rebuilt; upgrading from 26 or later skips it.
        if (oldVersion < 26) {
            // Helpers built with the one-argument constructor, including the one from getDatabase,
            // have no context, so the application context is used.
            if (context == null) {
                context = JieCaoApplication.getAppContext();
            }
            SharedPreferences sp = context.getSharedPreferences("jiecao_account", Context.MODE_PRIVATE);
            // commit writes the cleared preferences synchronously before the upgrade continues.
            sp.edit().clear().commit();
            KeyboardUtils.reset(context);
            AccountManager.getInstance().clear();
        }

        // Drops the collection, chat, conversation and unsynced UGC tables along with the caches,
        // so those local rows are lost on any upgrade. The latest news table has no DROP line
        // here, so onCreate's IF NOT EXISTS leaves its existing copy in place. A table added to
        // onCreate needs a line here too, or its new schema never reaches existing installs.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS_LISTITEM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS_ARTICLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO_LISTITEM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS_HEAD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICE_AUDIO_LIST);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_SERVICE_AUDIO_LIST_NAME_SERIES);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_HANDPICKED_NEWS_LISTITEM);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_HOT_NEWS_LISTITEM);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_COLLECTION_ARTICLE_AUDIO);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_DRAFT_COLLECTION_ARTICLE_AUDIO);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_RANK_FEED);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_HANDPICKED_FEED);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_AD_APP);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_CHAT_USER);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_CONVERSATION);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_UNSYNC_UGC_CONTENT);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_AD_SPLASH);

        // The rebuild goes through onCreate, which also reseeds the default chat user.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overrides SQLiteOpenHelper's default onDowngrade, which throws. When the file's version
        // is higher than DATABASE_VERSION, this drops the same tables and rebuilds them, without
        // the account reset that onUpgrade does for old versions.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS_LISTITEM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS_ARTICLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO_LISTITEM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS_HEAD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICE_AUDIO_LIST);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_SERVICE_AUDIO_LIST_NAME_SERIES);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_HANDPICKED_NEWS_LISTITEM);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_HOT_NEWS_LISTITEM);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_COLLECTION_ARTICLE_AUDIO);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_DRAFT_COLLECTION_ARTICLE_AUDIO);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_RANK_FEED);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_HANDPICKED_FEED);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_AD_APP);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_CHAT_USER);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_CONVERSATION);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_UNSYNC_UGC_CONTENT);
        db.execSQL("DROP TABLE IF EXISTS "
                + TABLE_AD_SPLASH);
        onCreate(db);
    }
}
