/*
 * Exposes drawable resource ids from the app's generated R class under the nested DrawableRes
 * class. Each constant holds the R.drawable id with the same name, and nothing in this class reads
 * or changes them.
 */
package fm.jiecao.channel;

import com.zallemex.news.jiecaonews.R;

/**
 * Channel icon ids, taken from the app's resources.
 */
public final class ChannelResources {

    /**
     * This class holds nothing but these ids. Adding an icon here needs a drawable of that name in
     * the app's resources, or the R.drawable reference will not compile.
     */
    public static final class DrawableRes {
        public static final int a3 = R.drawable.a3;
        public static final int a91 = R.drawable.a91;
        public static final int aa = R.drawable.aa;
        public static final int ab = R.drawable.ab;
        public static final int ah = R.drawable.ah;
        public static final int aj = R.drawable.aj;
        public static final int ak = R.drawable.ak;
        public static final int al = R.drawable.al;
        public static final int as = R.drawable.as;
        public static final int at = R.drawable.at;
        public static final int ax = R.drawable.ax;
        public static final int ay = R.drawable.ay;
        public static final int ay1 = R.drawable.ay1;
        public static final int sogou = R.drawable.sogou;
    }
}
