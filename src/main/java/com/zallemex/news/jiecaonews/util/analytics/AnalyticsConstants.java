/*
 * Holds the event names, parameter keys and parameter values that the app's analytics calls pass
 * as plain strings, grouped by feature area: PGC articles and videos, the 操友圈 community feed,
 * profile pages, publishing, ads, rewards, invites and search. Event ids and values are matched by
 * their exact text, so each constant's value, not its Java name, is what reaches the analytics
 * backend. Several constants carry the same text under different names, such as PURE_PIC and
 * PURE_PIC_TYPE or the three 频道页 constants, and are interchangeable as values. The one method,
 * typeLabel, turns a UGC item's numeric content type into one of these value strings.
 */
package com.zallemex.news.jiecaonews.util.analytics;

import com.zallemex.news.jiecaonews.pojo.UgcContentItem;

/**
 * Has only static members and no instance state, so nothing here needs to be constructed.
 */
public class AnalyticsConstants {

    /**
     * Events for the article-series module; SERIES_NAME is the parameter key that carries which
     * series was entered.
     */
    public static final String PGC_SERIES_ENTER_MODULE = "PGC_系列_进入模块";
    public static final String PGC_SERIES_REFRESH      = "PGC_系列_刷新";
    public static final String PGC_SERIES_ENTER_SERIES = "PGC_系列_进入系列";

    public static final String SERIES_NAME = "系列名";

    /**
     * Article reading and sharing events; SHARE_PLATFORM below is the key for the platform a share
     * went to.
     */
    public static final String PGC_READ_ARTICLE = "PGC_阅读文章";
    public static final String PGC_CLICK_SHARE  = "PGC_点击分享";
    public static final String PGC_SHARE_SUCCESS = "PGC_分享成功";

    public static final String SHARE_PLATFORM = "分享平台";
    /**
     * Favorite and comment events with their keys; COMMENT and REPLY are the two values expected
     * under COMMENT_TYPE.
     */
    public static final String PGC_FAVORITE = "PGC_收藏";
    public static final String FAVORITE_STATUS = "收藏状态";
    public static final String PGC_COMMENT = "PGC_评论";
    public static final String COMMENT_TYPE = "评论类型";
    public static final String IS_ANONYMOUS = "是否匿名";
    public static final String COMMENT = "评论";
    public static final String REPLY = "回复";

    /**
     * Share events for the community feed, described by the content keys that follow: channel,
     * text, author gender and nickname.
     */
    public static final String UGC_SHARE_CLICK   = "操友圈_分享_点击分享";
    public static final String UGC_SHARE_SUCCESS = "操友圈_分享_分享成功";
    public static final String CONTENT_CHANNEL = "内容所属频道";
    public static final String CONTENT_TEXT = "内容文本";
    public static final String AUTHOR_GENDER = "发布者性别";
    public static final String AUTHOR_NICKNAME = "发布者昵称";

    /**
     * CONTENT_TYPE is a key and the next three are its values; typeLabel returns the same three
     * texts through the *_TYPE constants.
     */
    public static final String CONTENT_TYPE = "内容类型";
    public static final String PURE_PIC = "纯图";
    public static final String PURE_TEXT = "纯文";
    public static final String PIC_TEXT = "图文";

    public static final String LIKE = "赞";

    /**
     * Lowercase property keys used by EventTracker.logUserProfile to build the JSON profile sent
     * with a user id, unlike the Chinese event parameter keys elsewhere.
     */
    public static final String NAME_KEY     = "name";
    public static final String GENDER_KEY   = "gender";
    public static final String BIRTHDAY_KEY = "birthday";
    public static final String AVATAR_KEY   = "avatar";
    public static final String MOBILE_KEY   = "mobile";
    public static final String QQ_KEY       = "qq";
    public static final String WEIXIN_KEY   = "weixin";
    public static final String WEIBO_KEY    = "weibo";
    public static final String DESCRIPTION_KEY = "description";
    public static final String DANMU_SWITCH_KEY = "danmuSwitch";

    /**
     * Keys describing an article being read, such as its id, series, title and reading time.
     */
    public static final String ARTICLE_ID  = "文章ID";
    public static final String CONTENT_SERIES = "内容系列";
    public static final String ARTICLE_TITLE = "文章标题";
    public static final String READ_TIME = "阅读时间";

    public static final String BOUTIQUE = "精选";
    public static final String RANKING = "排行";
    public static final String ARTICLE_DETAIL = "文章详情";

    /**
     * Each list module has the same three events: entering it, refreshing and loading more.
     */
    public static final String PGC_VIDEO_ENTER_MODULE   = "PGC_视频_进入模块";
    public static final String PGC_VIDEO_REFRESH        = "PGC_视频_刷新";
    public static final String PGC_VIDEO_LOAD_MORE      = "PGC_视频_加载更多";
    public static final String PGC_BOUTIQUE_ENTER_MODULE = "PGC_精选_进入模块";
    public static final String PGC_BOUTIQUE_REFRESH      = "PGC_精选_刷新";
    public static final String PGC_BOUTIQUE_LOAD_MORE    = "PGC_精选_加载更多";
    public static final String PGC_RANKING_ENTER_MODULE  = "PGC_排行_进入模块";
    public static final String PGC_RANKING_REFRESH       = "PGC_排行_刷新";
    public static final String PGC_RANKING_LOAD_MORE     = "PGC_排行_加载更多";

    /**
     * The same enter, refresh and load-more triple repeats for the three community tabs; the click
     * events after them track follow actions from cells, recommendations and profile pages.
     */
    public static final String UGC_NEW_ENTER_MODULE  = "操友圈_最新_进入模块";
    public static final String UGC_NEW_REFRESH       = "操友圈_最新_刷新";
    public static final String UGC_NEW_LOAD_MORE     = "操友圈_最新_加载更多";
    public static final String UGC_HOT_ENTER_MODULE  = "操友圈_最热_进入模块";
    public static final String UGC_HOT_REFRESH       = "操友圈_最热_刷新";
    public static final String UGC_HOT_LOAD_MORE     = "操友圈_最热_加载更多";
    public static final String UGC_FOLLOW_ENTER_MODULE  = "操友圈_关注_进入模块";
    public static final String UGC_FOLLOW_REFRESH       = "操友圈_关注_刷新";
    public static final String UGC_FOLLOW_LOAD_MORE     = "操友圈_关注_加载更多";
    public static final String UGC_CELL_FOLLOW_CLICK    = "操友圈_Cell关注_点击";
    public static final String UGC_RECOMMEND_FOLLOW_CLICK = "操友圈_推荐关注_点击";
    public static final String PROFILE_POST_COUNT_CLICK = "Profile_帖子数_点击";
    public static final String PROFILE_FANS_COUNT_CLICK = "Profile_粉丝数_点击";
    public static final String PROFILE_FOLLOW_COUNT_CLICK = "Profile_关注数_点击";
    public static final String PROFILE_FOLLOW_CLICK = "Profile_关注_点击";
    public static final String PROFILE_AVATAR_CLICK = "Profile_头像_点击";
    public static final String PGC_REFRESH_EMPTY_TIME_TRAVEL_CLICK = "PGC_刷新无数据_进入穿越_点击";

    /**
     * OPERATION is a key whose values are FOLLOW or UNFOLLOW.
     */
    public static final String OPERATION = "操作";
    public static final String FOLLOW    = "关注";
    public static final String UNFOLLOW  = "取消关注";

    public static final String UGC_VIEW_DETAIL = "操友圈_查看内容详情";
    public static final String UGC_LIKE        = "操友圈_赞";
    public static final String HOT_LIST        = "热门列表";
    public static final String NEW_LIST        = "最新列表";

    public static final String CHANNEL_PAGE = "频道页";
    public static final String PROFILE_PAGE = "个人页";
    public static final String MESSAGE_CENTER = "消息中心";
    public static final String DETAIL_PAGE = "详情页";
    public static final String UGC_LIST = "UGC列表";
    public static final String UGC_CONTENT_PAGE = "UGC内容页";
    public static final String PGC = "PGC";
    public static final String ENTER_PROFILE = "进入profile";

    /**
     * Publishing flow events run from tapping the button or menu, through entering the publish
     * screen, to success or cancel.
     */
    public static final String MESSAGE_PRIVATE_OPEN_SESSION = "消息_私信_打开会话";
    public static final String UGC_ENTER_CHANNEL = "操友圏_进入频道";
    public static final String UGC_ENTER_CHANNEL_LIST = "操友圏_进入频道列表";
    public static final String UGC_PUBLISH_CLICK_BUTTON = "操友圏_发布_点击发布按钮";
    public static final String UGC_PUBLISH_CLICK_MENU = "操友圏_发布_点击发布菜单";
    public static final String UGC_PUBLISH_ENTER = "操友圏_发布_进入发布界面";
    public static final String UGC_PUBLISH_SUCCESS = "操友圏_发布_发布成功";
    public static final String UGC_PUBLISH_CANCEL = "操友圏_发布_发布取消";

    /**
     * TYPE and TYPE_LABEL share the text 类型, so either sends the same key next to a value from
     * typeLabel.
     */
    public static final String ENTRY = "入口";
    public static final String HOT_CHANNEL = "热门频道";
    public static final String CHANNEL_LIST = "频道列表";
    public static final String CHANNEL_NAME = "频道名称";
    public static final String MENU_ITEM = "菜单项";
    public static final String SOURCE = "来源";
    public static final String TAKE_PHOTO = "拍照";
    public static final String ALBUM = "相册";
    public static final String TEXT = "文字";
    public static final String CHANNEL_PAGE_TAB = "频道页";
    public static final String TYPE = "类型";
    public static final String PURE_PIC_TYPE = "纯图";
    public static final String PIC_TEXT_TYPE = "图文";
    public static final String PURE_TEXT_TYPE = "纯文";

    public static final String UGC_REPORT = "操友圏_举报";
    public static final String HOT_LIST_TAB = "热门列表";
    public static final String NEW_LIST_TAB = "最新列表";
    public static final String DETAIL = "详情";
    public static final String PROFILE = "PROFILE";
    public static final String CHANNEL_PAGE_SHORT = "频道页";

    /**
     * Picks the label with a switch on the item's contentType and otherwise keeps the initial
     * empty string; a null item throws NullPointerException on the field read.
     */
    public static String typeLabel(UgcContentItem ugcContentItem) {
        // Stays empty when no case matches: code 2 gives 纯图 and code 3 gives 图文, but code 0 or 4
        // gives an empty string instead of an error.
        String typeName = "";
        // 1: 纯文, 2: 纯图, 3: 图文
        switch (ugcContentItem.contentType) {
            case 1:
                typeName = AnalyticsConstants.PURE_TEXT_TYPE;
                break;
            case 2:
                typeName = AnalyticsConstants.PURE_PIC_TYPE;
                break;
            case 3:
                typeName = AnalyticsConstants.PIC_TEXT_TYPE;
                break;
        }
        return typeName;
    }

    /**
     * Community comment events; the *_LABEL constants repeat the texts of earlier keys such as
     * TYPE, COMMENT and CONTENT_TYPE, so events built with either set send identical keys.
     */
    public static final String UGC_COMMENT = "操友圏_评论";
    public static final String TYPE_LABEL = "类型";
    public static final String COMMENT_LABEL = "评论";
    public static final String REPLY_LABEL = "回复";
    public static final String CONTENT_TYPE_LABEL = "内容类型";
    public static final String AUTHOR_GENDER_LABEL = "发布者性别";
    public static final String CONTENT_CHANNEL_LABEL = "内容所属频道";
    public static final String HOT_COMMENT = "热门评论";
    public static final String COMMENT_LIST = "评论列表";
    /**
     * Liking and unliking a comment are separate event ids rather than one event with an operation
     * key.
     */
    public static final String UGC_LIKE_COMMENT = "操友圏_赞评论";
    public static final String UGC_UNLIKE_COMMENT = "操友圏_取消赞评论";


    /**
     * Splash and PGC ads each have the same four events: shown, clicked, and the confirm or cancel
     * step after a click.
     */
    public static final String SPLASH_AD_SHOW = "开屏_广告_展示";
    public static final String SPLASH_AD_CLICK = "开屏_广告_点击";
    public static final String SPLASH_AD_CLICK_CONFIRM = "开屏_广告_点击_确认";
    public static final String SPLASH_AD_CLICK_CANCEL = "开屏_广告_点击_取消";
    public static final String PGC_AD_SHOW = "PGC_广告_展示";
    public static final String PGC_AD_CLICK = "PGC_广告_点击";
    public static final String PGC_AD_CLICK_CONFIRM = "PGC_广告_点击_确认";
    public static final String PGC_AD_CLICK_CANCEL = "PGC_广告_点击_取消";
    /**
     * AD_ID is a parameter key for the ad events above.
     */
    public static final String AD_ID = "广告ID";
    public static final String BAIDU = "百度";
    public static final String GDT = "广点通";
    public static final String SELF_OPERATED = "示例";
    public static final String BANNER = "通栏";
    public static final String NATIVE = "原生";
    public static final String SPLASH_AD_ACTION = "开屏广告行为";
    public static final String SKIP_SPLASH_AD = "跳过开屏广告";
    /**
     * The remaining single events cover locked-article sharing, tab switches, external link ads,
     * rewards, skin switching, invites and search.
     */
    public static final String PGC_SHARE_LOCKED_CLICK = "PGC_分享锁文章_点击";
    public static final String PGC_SHARE_LOCKED_SUCCESS = "PGC_分享锁文章_分享成功";
    public static final String SWITCH_TO_MESSAGE = "切换到消息";
    public static final String SWITCH_TO_MINE = "切换到我的";
    public static final String BANNER_EXTERNAL_AD_CLICK = "Banner外部链接广告点击";
    public static final String BANNER_EXTERNAL_AD_SHOW = "Banner外部链接广告展示";
    public static final String LIST_EXTERNAL_AD_SHOW = "List外部链接广告展示";
    public static final String LIST_EXTERNAL_AD_CLICK = "List外部链接广告点击";
    public static final String REWARD_BUTTON_CLICK = "打赏_按钮点击";
    public static final String REWARD_VIEW_MORE = "打赏_查看更多";
    public static final String REWARD_LIST_AVATAR_CLICK = "打赏_列表头像点击";
    public static final String SWITCH_SKIN = "切换皮肤";
    public static final String INVITE_CODE_PAGE_ENTER = "邀请_邀请码获取页_进入";
    public static final String INVITE_CODE_COPY = "邀请_邀请码复制";
    public static final String INVITE_SHARE_SUCCESS = "邀请_分享成功";
    public static final String ENTER_SEARCH_PAGE = "进入搜索页";


}
