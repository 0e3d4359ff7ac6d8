/*
 * Holds the int resource ids that DanmuView uses to inflate its layouts, find the avatar and text
 * views and set backgrounds, grouped by resource kind. The values have to match the ids built for
 * the app's resources, or inflation and lookups fail.
 */
package fm.jiecao.danmu.library;

public final class DanmuResources {

    public static final class StringResources {
        public static final int app_name = 0x7f060025;
    }


    public static final class LayoutResources {
        public static final int dm_text_icon = 0x7f03004c;
        public static final int layout_danmu = 0x7f030091;
    }


    public static final class IdResources {
        public static final int iv_avatar = 0x7f0d00f7;
        public static final int tv_text = 0x7f0d0109;


    }

    public static final class DrawableResources {
        public static final int danmu_bg = 0x7f020146;
        public static final int danmu_default_circle_grey_shape = 0x7f020147;
    }
}
