/*
 * Maps a distribution channel code to an icon in an ImageView, and reads the channel name from the
 * manifest's UMENG_CHANNEL meta-data. setChannelIcon works in two steps: it turns the code into an
 * index from 0 to 13, then turns the index into a drawable. An unknown code hides the view. A
 * private check compares names against a static array, ignoring case.
 */
package fm.jiecao.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

public class ChannelHelper {

    /**
     * Public and mutable; no entry may be null, because isWhitelisted calls equalsIgnoreCase on
     * each one.
     */
    public static String[] channelWhitelist = new String[]{"",""};

    public static final String CHANNEL_SOGO = "sogo";
    public static final String CHANNEL_A3 = "A3";
    public static final String CHANNEL_A91 = "A91";
    public static final String CHANNEL_AA = "AA";
    public static final String CHANNEL_AB = "AB";
    public static final String CHANNEL_AH = "AH";
    public static final String CHANNEL_AJ = "AJ";
    public static final String CHANNEL_AK = "AK";
    public static final String CHANNEL_AL = "AL";
    public static final String CHANNEL_AS = "AS";
    public static final String CHANNEL_AT = "AT";
    public static final String CHANNEL_AX = "AX";
    public static final String CHANNEL_AY = "AY";
    public static final String CHANNEL_AY1 = "AY1";

    @Deprecated
    public static String getUmengChannel(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {

                return info.metaData.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stops at the first entry equal to channelName ignoring case, so "SOGO" matches "sogo"; a
     * null channelName never matches, since equalsIgnoreCase(null) is false.
     */
    private static boolean isWhitelisted(String channelName) {
        boolean rv = false;
        for (String whitelistChannelName : channelWhitelist) {
            if (whitelistChannelName.equalsIgnoreCase(channelName)) {
                rv = true;
                break;
            }
        }
        return rv;
    }

    /**
     * channel must not be null, because a switch on a null String throws NullPointerException.
     * Matching is case-sensitive, so "a3" falls to the default case and the view ends hidden.
     */
    public static void setChannelIcon(Context context, ImageView channelIconImageView, String channel) {
        int type;
        // The view is made visible first so that a reused view hidden by an earlier call shows
        // again; only the AJ and default cases hide it afterwards.
        channelIconImageView.setVisibility(View.VISIBLE);

        // First step: turns the code into an index, for example "AY1" gives 11 and "sogo" gives
        // 12; anything unlisted gives -1.
        switch (channel) {
        case CHANNEL_A3:
            type = 0;
            break;
        case CHANNEL_A91:
            type = 1;
            break;
        case CHANNEL_AA:
            type = 2;
            break;
        case CHANNEL_AB:
            type = 3;
            break;
        case CHANNEL_AH:
            type = 4;
            break;
        case CHANNEL_AJ:
            type = 5;
            break;
        case CHANNEL_AK:
            type = 6;
            break;
        case CHANNEL_AL:
            type = 7;
            break;
        case CHANNEL_AT:
            type = 8;
            break;
        case CHANNEL_AX:
            type = 9;
            break;
        case CHANNEL_AY:
            type = 10;
            break;
        case CHANNEL_AY1:
            type = 11;
            break;
        case CHANNEL_SOGO:
            type = 12;
            break;
        case CHANNEL_AS:
            type = 13;
            break;
        default:
            type = -1;
            break;
        }

        // Second step: turns the index into its drawable. The indices must stay in step with the
        // first switch, or a code will show the wrong icon.
        switch (type) {
        case 0:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.a3);
            break;
        case 1:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.a91);
            break;
        case 2:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.aa);
            break;
        case 3:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.ab);
            break;
        case 4:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.ah);
            break;
        case 5:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.aj);
            // AJ sets its drawable but then leaves the view hidden.
            channelIconImageView.setVisibility(View.GONE);
            break;
        case 6:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.ak);
            break;
        case 7:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.al);
            break;
        case 8:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.at);
            break;
        case 9:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.ax);
            break;
        case 10:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.ay);
            break;
        case 11:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.ay1);
            break;
        case 12:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.sogou);
            break;
        case 13:
            channelIconImageView.setImageResource(ChannelResources.DrawableRes.as);
            break;
        default:
            // Reached for index -1, which means the code was unknown; no drawable is set, so the
            // view keeps its old image while hidden.
            channelIconImageView.setVisibility(View.GONE);
            break;
        }
    }
}
