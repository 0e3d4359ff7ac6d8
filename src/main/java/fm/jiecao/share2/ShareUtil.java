/*
 * Wraps the Umeng share SDK for one Activity. buildImage picks the image for a share, and
 * startOauth runs the SDK's authorization for a platform and reduces its result map to a token and
 * an optional openid for an OauthCallback. getPlatformName maps a SHARE_MEDIA value to the
 * platform names in ShareConfig.
 */
package fm.jiecao.share2;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

import fm.jiecao.share.ShareResources;

public class ShareUtil {

    public static int MODE_PLAIN = 0;
    public static int MODE_ICON = 1;

    private final String TAG = ShareUtil.class.getSimpleName();
    /**
     * Serves both as the context for images and as the Activity the SDK authorizes from.
     */
    public Activity activity;

    public ShareUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Takes the first source present in this order: online URL, resource id, local file path, then
     * the library's default share image. For example, an empty URL and a null resource id with a
     * file path decode that file into a bitmap.
     */
    public UMImage buildImage(String onlinePath, Integer fallbackResId, String localImagePath) {
        if (!TextUtils.isEmpty(onlinePath)) {
            return new UMImage(activity, onlinePath);
        }
        if (fallbackResId != null) {
            return new UMImage(activity, BitmapFactory.decodeResource(activity.getResources(), fallbackResId));
        }
        if (!TextUtils.isEmpty(localImagePath)) {
            return new UMImage(activity, BitmapFactory.decodeFile(localImagePath));
        }

        // default
        return new UMImage(activity, BitmapFactory.decodeResource(activity.getResources(), ShareResources.DrawableRes.default_share_image));
    }

    /**
     * The outcome arrives only through the listener's three methods, which forward it to callback
     * when one is given.
     */
    public void startOauth(final SHARE_MEDIA platform, final OauthCallback callback) {
        UMShareAPI.get(activity).doOauthVerify(activity, platform, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA r, int i, Map<String, String> objectMap) {
                Log.d("ShareUtil", "onComplete, " + objectMap.toString());

                // Falls back to access_key when access_token is missing or empty.
                String token = objectMap.get("access_token");
                if (TextUtils.isEmpty(token)) {
                    token = objectMap.get("access_key");
                }
                String openId = objectMap.get("openid");
                // With a null callback the result is only logged.
                if (callback != null) {
                    // The map always holds a token entry, which is null if neither key was
                    // present, and holds openid only when the result carries a non-empty one.
                    Map<String, String> map = new HashMap<>();
                    map.put("token", token);
                    if (!TextUtils.isEmpty(openId)) {
                        map.put("openid", openId);
                    }
                    callback.onOauthComplete(map);
                }
            }

            @Override
            public void onError(SHARE_MEDIA r, int i, Throwable throwable) {
                Log.d("ShareUtil", "onError: " + throwable.getMessage());
                if (callback != null) {
                    // Passes on only the throwable's message, which may be null.
                    callback.onOauthError(throwable.getMessage());
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA r, int i) {
                Log.d("ShareUtil", "Oauth canceled!");
                if (callback != null) {
                    callback.onOauthCancel();
                }
            }
        });
    }

    /**
     * Returns the empty string for any platform other than the six listed here.
     */
    public static String getPlatformName(SHARE_MEDIA platform) {
        if (platform.equals(SHARE_MEDIA.WEIXIN)) {
            return ShareConfig.PLATFORM_WECHAT_SESSION;
        }
        if (platform.equals(SHARE_MEDIA.WEIXIN_CIRCLE)) {
            return ShareConfig.PLATFORM_WECHAT_TIMELINE;
        }
        if (platform.equals(SHARE_MEDIA.QQ)) {
            return ShareConfig.PLATFORM_QQ;
        }
        if (platform.equals(SHARE_MEDIA.QZONE)) {
            return ShareConfig.PLATFORM_QZONE;
        }
        if (platform.equals(SHARE_MEDIA.TENCENT)) { // t-blog
            return ShareConfig.PLATFORM_TWEIBO;
        }
        if (platform.equals(SHARE_MEDIA.SINA)) {
            return ShareConfig.PLATFORM_SINA;
        }
        return "";
    }


    /**
     * Receives the outcome of startOauth on completion, cancellation or error.
     */
    public interface OauthCallback {

        public void onOauthComplete(Map<String, String> map);

        public void onOauthCancel();

        public void onOauthError(String msg);
    }
}
