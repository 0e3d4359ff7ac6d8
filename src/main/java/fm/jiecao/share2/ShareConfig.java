/*
 * Constants for the share setup: the app ids, keys and secrets each platform needs, and the
 * platform names that ShareUtil.getPlatformName returns.
 */
package fm.jiecao.share2;

public class ShareConfig {

    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";
    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

    public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
    public static final String SINA_APP_SECRET = "YOUR_SINA_APP_SECRET";


    /**
     * getPlatformName returns these strings as they are, so code that compares platform names
     * depends on these exact values.
     */
    public static final String PLATFORM_WECHAT_TIMELINE = "WechatTimeline";
    public static final String PLATFORM_WECHAT_SESSION = "WechatSession";
    public static final String PLATFORM_SINA = "Sina";
    public static final String PLATFORM_QQ = "QQ";
    public static final String PLATFORM_QZONE = "Qzone";
    public static final String PLATFORM_TWEIBO = "Tweibo";
}
