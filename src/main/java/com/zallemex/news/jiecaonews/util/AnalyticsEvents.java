/*
 * Holds the event and page identifier strings that the app reports to analytics, plus four static
 * wrappers that pass a context and one of these identifiers on to AnalyticsDispatcher. The string
 * value, not the Java name, is what reaches the dispatcher. So renaming a constant is harmless,
 * but changing its value splits the reported data into old and new series. The class keeps no
 * state, and each wrapper forwards its arguments to a single dispatcher method without adding
 * anything.
 */
package com.zallemex.news.jiecaonews.util;

import android.content.Context;

import com.zallemex.news.jiecaonews.util.analytics.AnalyticsDispatcher;

import java.util.HashMap;

public class AnalyticsEvents {

    /**
     * Each constant's value is the identifier that gets reported, and for most of them it equals
     * the constant's own name. That lets a name found in reported data be searched for directly in
     * the code.
     */
    public static final String CLICK_COMMENT = "CLICK_COMMENT";
    /**
     * The sign-in events come in pairs that differ only by the FROM_FRAGMENT or FROM_DIALOG
     * suffix. Each call site must pick the constant for its own suffix, or the two counts merge.
     */
    public static final String SIGNIN_BY_QQ_FEOM_FRAGMENT = "SIGNIN_BY_QQ_FEOM_FRAGMENT";
    public static final String SIGNIN_BY_QQ_FEOM_DIALOG = "SIGNIN_BY_QQ_FEOM_DIALOG";
    public static final String SIGNIN_BY_WEIBO_FEOM_FRAGMENT = "SIGNIN_BY_WEIBO_FEOM_FRAGMENT";
    public static final String SIGNIN_BY_WEIBO_FEOM_DIALOG = "SIGNIN_BY_WEIBO_FEOM_DIALOG";
    public static final String SIGNIN_JIECAO_SUCCESS_FROM_FRAGMENT = "SIGNIN_JIECAO_SUCCESS_FROM_FRAGMENT";
    public static final String SIGNIN_JIECAO_SUCCESS_FROM_DIALOG = "SIGNIN_JIECAO_SUCCESS_FROM_DIALOG";
    public static final String SIGNIN_CHAT_SUCCESS_FROM_FRAGMENT = "SIGNIN_CHAT_SUCCESS_FROM_FRAGMENT";
    public static final String SIGNIN_CHAT_SUCCESS_FROM_DIALOG = "SIGNIN_CHAT_SUCCESS_FROM_DIALOG";
    public static final String SIGNIN_FAILD_FROM_FRAGMENT = "SIGNIN_FAILD_FROM_FRAGMENT";
    public static final String SIGNIN_FAILD_FROM_DIALOG = "SIGNIN_FAILD_FROM_DIALOG";

    public static final String ARTICLE_OPENED_FROM_PUSH = "ARTICLE_OPENED_FROM_PUSH";
    public static final String SHAKE_TO_GUESS_LIKE = "SHAKE_TO_GUESS_LIKE";
    public static final String SHAKE_GUESS_RESULT_CLICK = "SHAKE_GUESS_RESULT_CLICK";
    public static final String SETTING_CHECK_UPDATE_CLICKED = "SETTING_CHECK_UPDATE_CLICKED";
    public static final String SETTING_APP_RECOMMAND_CLICKED = "SETTING_APP_RECOMMAND_CLICKED";
    public static final String SEETTING_APP_COMMENT_CLICKED = "SEETTING_APP_COMMENT_CLICKED";
    public static final String SETTING_SHARE_JIECAO_CLICKED = "SETTING_SHARE_JIECAO_CLICKED";
    public static final String SETTING_FEEDBACK_CLICKED = "SETTING_FEEDBACK_CLICKED";
    public static final String SETTING_ABOUT_US_CLICKED = "SETTING_ABOUT_US_CLICKED";
    /**
     * Each switch has separate TURN_OFF and TURN_ON constants rather than one event with a
     * parameter. A toggle handler therefore has to choose the constant that matches the new state
     * of the switch.
     */
    public static final String SETTING_PUSH_SWITCH_TURN_OFF = "SETTING_PUSH_SWITCH_TURN_OFF";
    public static final String SETTING_PUSH_SWITCH_TURN_ON = "SETTING_PUSH_SWITCH_TURN_ON";
    public static final String SETTING_DANMU_SWITCH_TURN_OFF = "SETTING_DANMU_SWITCH_TURN_OFF";
    public static final String SETTING_DANMU_SWITCH_TURN_ON = "SETTING_DANMU_SWITCH_TURN_ON";
    public static final String ARTICLE_DANMU_SWITCH_TURN_OFF = "ARTICLE_DANMU_SWITCH_TURN_OFF";
    public static final String ARTICLE_DANMU_SWITCH_TURN_ON = "ARTICLE_DANMU_SWITCH_TURN_ON";
    public static final String PGC_HANDPICKED_PAGE_RESUME = "PGC_HANDPICKED_PAGE_RESUME";
    public static final String CLICK_USER_ICON_2_PROFILE = "CLICK_USER_ICON_2_PROFILE";
    public static final String OPEN_CHAT_FROM_USER_PROFILE = "OPEN_CHAT_FROM_USER_PROFILE";
    public static final String OPEN_PROFILE_EDIT = "OPEN_PROFILE_EDIT";
    public static final String PROFILE_EDIT_SAVED  = "PROFILE_EDIT_SAVED";
    public static final String GUIDE_2_HOT_LIST_CLICKED  = "GUIDE_2_HOT_LIST_CLICKED";
    public static final String GUIDE_2_HOT_LIST_NEVER_PROMPT  = "GUIDE_2_HOT_LIST_NEVER_PROMPT";
    public static final String GUIDE_2_HOT_LIST_DIALOG_SHOWED = "GUIDE_2_HOT_LIST_DIALOG_SHOWED";
    /**
     * The value here is a Chinese label, not the constant's name. Reports show this label, and a
     * search of the data for USER_CIRCLE_TAB_CLICK finds nothing.
     */
    public static final String USER_CIRCLE_TAB_CLICK = "操友圈_Tab_点击";
    public static final String UGC_HOT_LIST_SHOWED = "UGC_HOT_LIST_SHOWED";
    public static final String UGC_LATEST_LIST_SHOWED = "UGC_LATEST_LIST_SHOWED";
    public static final String UGC_LIST_ITEM_CLICKED = "UGC_LIST_ITEM_CLICKED";
    public static final String UGC_LIST_ITEM_COMMENT_CLICKED = "UGC_LIST_ITEM_COMMENT_CLICKED";
    public static final String UGC_PUBLISH_FROM_CAMERA = "UGC_PUBLISH_FROM_CAMERA";
    public static final String UGC_PUBLISH_FROM_PHOTOS = "UGC_PUBLISH_FROM_PHOTOS";
    public static final String UGC_PUBLISH_JUST_TEXT = "UGC_PUBLISH_JUST_TEXT";
    public static final String UGC_BROWSE_TYPE_IMAGE = "UGC_BROWSE_TYPE_IMAGE";
    public static final String UGC_BROWSE_TYPE_TEXT = "UGC_BROWSE_TYPE_TEXT";
    public static final String UGC_BROWSE_TYPE_IMAGE_AND_TEXT = "UGC_BROWSE_TYPE_IMAGE_AND_TEXT";
    public static final String UGC_PUBLISH_SUCCESSED = "UGC_PUBLISH_SUCCESSED";
    public static final String UGC_TOPIC_OPENED = "UGC_TOPIC_OPENED";
    public static final String UGC_TOPIC_ENTRANCE_CLICKED = "UGC_TOPIC_ENTRANCE_CLICKED";
    /**
     * As with USER_CIRCLE_TAB_CLICK, the reported value pairs the PGC prefix with a Chinese label
     * instead of repeating the constant's name.
     */
    public static final String PGC_ARTICLE_BUY_BUTTON_CLICK = "PGC_文章中购买按钮_点击";
    private static final String TAG = "EventTracker";
    public static final String FEED_AD_DOWNLOAD_CLICKED = "FEED_AD_DOWNLOAD_CLICKED";
    public static final String FEED_ITEM_COMMENT_CLICKED = "FEED_ITEM_COMMENT_CLICKED";
    public static final String FEED_ITEM_COLLECT_CLICKED = "FEED_ITEM_COLLECT_CLICKED";
    public static final String FEED_ITEM_SHARE_CLICKED = "FEED_ITEM_SHARE_CLICKED";
    public static final String CLICK_SUBSCRIBE_SERIES = "CLICK_SUBSCRIBE_SERIES";
    public static final String CLICK_SUBSCRIBE_WITH_UNLOGIN = "CLICK_SUBSCRIBE_WITH_UNLOGIN";
    public static final String UNLOGIN_ALERT_CANCEL = "UNLOGIN_ALERT_CANCEL";
    public static final String CLICK_UNSUBSCRIBE_SERIES = "CLICK_UNSUBSCRIBE_SERIES";
    /**
     * These two values are camelCase and differ from their constant names, unlike the upper-case
     * values around them. Searches of reported data must use the camelCase form.
     */
    public static final String LONG_CLICK_DANMU_SHOW = "longClickDanmuShow";
    public static final String SEND_DANMU_SUCCESS_BY_LONG_CLICK = "sendDanmuSuccessByLongClick";
    public static final String PAGE_START = "PAGE_START";
    public static final String PAGE_MAIN = "PAGE_MAIN";
    public static final String PAGE_SERIES = "PAGE_SERIES";
    public static final String PAGE_SUB_SERIES = "PAGE_SUB_SERIES";
    public static final String PAGE_DETAIL = "PAGE_DETAIL";
    public static final String PAGE_COMMENTS_LIST = "PAGE_COMMENTS_LIST";
    public static final String PAGE_PROFILE = "PAGE_PROFILE";
    public static final String PAGE_PROFILE_EDIT = "PAGE_PROFILE_EDIT";
    public static final String PAGE_UNKNOWN_URL_PAGE = "PAGE_UNKNOWN_URL_PAGE";
    public static final String PAGE_REOARD_PAY = "PAGE_REOARD_PAY";
    public static final String PAGE_REOARD_RECORD = "PAGE_REOARD_RECORD";
    public static final String PAGE_CHAT = "PAGE_CHAT";
    public static final String PAGE_CHAT_QUIT = "PAGE_CHAT_QUIT";
    public static final String CHAT_SEND_MESSAGW = "CHAT_SEND_MESSAGW";
    public static final String CLICK_OPEN_CHAT_FROM_ACTIONITEM = "CLICK_OPEN_CHAT_FROM_ACTIONITEM";
    public static final String CLICK_OPEN_CHAT_FROM_COMMENT_AVATAR = "CLICK_OPEN_CHAT_FROM_COMMENT_AVATAR";
    public static final String PGC_HOT_LIST_PAGE_RESUME = "PGC_HOT_LIST_PAGE_RESUME";
    public static final String GUESS_LIKE_RESUME = "GUESS_LIKE_RESUME";
    public static final String MESSAGE_PAGE_RESUME = "MESSAGE_PAGE_RESUME";
    public static final String MESSAGE_PAGE_RESUME_BY_PUSH = "MESSAGE_PAGE_RESUME_BY_PUSH";
    public static final String COLLECTION_PAGE_RESUME = "COLLECTION_PAGE_RESUME";
    public static final String CLICK_AUDIO_QUICK_ENTRANCE = "CLICK_AUDIO_QUICK_ENTRANCE";
    public static final String CLICK_BANNER_ITEM = "CLICK_BANNER_ITEM";
    public static final String CLICK_SERIES_ITEM = "CLICK_SERIES_ITEM";
    public static final String CLICK_ARTICLE_BACK_BUTTON = "CLICK_ARTICLE_BACK_BUTTON";
    public static final String CLICK_SHARE_ARTICLE_BUTTON = "CLICK_SHARE_ARTICLE_BUTTON";
    public static final String CLICK_SHARE_ARTICLE_2_SNS = "CLICK_SHARE_ARTICLE_2_SNS";
    public static final String CLICK_SHARE_SUCCEED = "CLICK_SHARE_SUCCEED";
    public static final String CLICK_SHARE_FAILED = "CLICK_SHARE_FAILED";
    public static final String CLICK_NEXT_AUDIO = "CLICK_NEXT_AUDIO";
    public static final String CLICK_PREVIOUS_AUDIO = "CLICK_PREVIOUS_AUDIO";
    public static final String CLICK_AUDIO_PAUSE = "CLICK_AUDIO_PAUSE";
    public static final String CLICK_AUDIO_DETAIL_BACK = "CLICK_AUDIO_DETAIL_BACK";
    public static final String CLICK_SERIES_PAGE_BACK = "CLICK_SERIES_PAGE_BACK";
    public static final String CLICK_SUB_SERIES_PAGE_BACK = "CLICK_SUB_SERIES_PAGE_BACK";
    public static final String CLICK_SHARE_APP = "CLICK_SHARE_APP";
    public static final String CLICK_SHARE_APP_2_SNS = "CLICK_SHARE_APP_2_SNS";
    public static final String CLICK_SHARE_APP_SUCCEED = "CLICK_SHARE_APP_SUCCEED";
    public static final String CLICK_UPDATE_VERSION = "CLICK_UPDATE_VERSION";
    public static final String CLICK_COLLECT_BUTTON = "CLICK_COLLECT_BUTTON";
    public static final String CLICK_CANCEL_COLLECT_BUTTON = "CLICK_CANCEL_COLLECT_BUTTON";

    /**
     * Records a one-off event through AnalyticsDispatcher.logEvent. The identifier is passed
     * through unchanged and is not checked here, so any string, including one not declared above,
     * is forwarded as it is.
     */
    public static void logEvent(Context context, String eventId) {
        AnalyticsDispatcher.logEvent(context, eventId);
    }

    /**
     * Despite its name, this calls AnalyticsDispatcher.startPage, not logEvent, so eventId is
     * handed over as a page name. Its counterpart is reportEndEvent, which calls endPage. For a
     * start and an end to line up, pass the same string to both.
     */
    public static void reportEvent(Context context, String eventId) {
        AnalyticsDispatcher.startPage(context, eventId);
    }

    /**
     * Forwards eventId to AnalyticsDispatcher.endPage. It is meant to follow a reportEvent call
     * that used the same string.
     */
    public static void reportEndEvent(Context context, String eventId) {
        AnalyticsDispatcher.endPage(context, eventId);
    }

    /**
     * Forwards the event id together with the map of extra key/value strings to
     * AnalyticsDispatcher.logEventWithParams. The map object itself is handed over, and no copy is
     * made here, so build a fresh map for each call rather than reusing and changing one.
     */
    public static void reportEventWithParams(Context context, String eventId,
                                             HashMap<String, String> map) {
        AnalyticsDispatcher.logEventWithParams(context, eventId, map);
    }

}
