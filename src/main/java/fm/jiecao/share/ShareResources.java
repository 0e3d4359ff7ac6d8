/*
 * Gathers the app's R resource ids that the share module uses into one class, grouped by kind into
 * nested classes for styles, strings, drawables, layouts and view ids, so share code refers to
 * ShareResources rather than to the app's R directly. Each field only copies the matching R field
 * and holds no other state.
 */
package fm.jiecao.share;

import com.zallemex.news.jiecaonews.R;

/**
 * Resource ids of the share module, taken from the app's resources.
 */
public final class ShareResources {

    public static final class Style {
        public static final int ShareDialogStyle = R.style.ShareDialogStyle;
    }

    /**
     * Each field keeps the exact name of its R.string entry, so a name used in share code maps one
     * to one to the app's resource name.
     */
    public static final class StringRes {
        public static final int apk_download_url_from_tencent_weibo = R.string.apk_download_url_from_tencent_weibo;
        public static final int share_title = R.string.share_title;
        public static final int share_app_tips = R.string.share_app_tips;
        public static final int share = R.string.share;
        public static final int share_lock = R.string.share_lock;
        public static final int share_lock_message = R.string.share_lock_message;
    }

    public static final class DrawableRes {
        public static final int ic_logo_share_app = R.drawable.ic_logo_share_app;
        public static final int default_share_image = R.drawable.default_share_image;
    }

    public static final class LayoutRes {
        public static final int fragment_dialog_share2 = R.layout.fragment_dialog_share2;
        public static final int layout_custom_button = R.layout.layout_custom_button;
    }

    /**
     * View ids are copied the same way, one field per R.id entry with the same name, so lookups in
     * share layouts use these fields in place of R.id.
     */
    public static final class IdRes {
        public static final int message = R.id.message;
        public static final int title = R.id.title;
        public static final int weixin = R.id.weixin;
        public static final int qq = R.id.qq;
        public static final int sina = R.id.sina;
        public static final int qzone = R.id.qzone;
        public static final int cancel = R.id.cancel;
        public static final int weichat_friends = R.id.weichat_friends;
        public static final int share_lock_caojie = R.id.share_lock_caojie;
        public static final int custom_buttons_divider = R.id.custom_buttons_divider;
        public static final int custom_container = R.id.custom_container;
        public static final int custom_icon = R.id.custom_icon;
        public static final int custom_title = R.id.custom_title;
    }
}
