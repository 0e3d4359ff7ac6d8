// Stand-in for the Umeng social SDK entry point: every client counts as installed and sign-in
// authorizes at once with a token made from the platform name.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    private static final UMShareAPI instance = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return true;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("access_token", "token-" + platform.name());
        if (platform == SHARE_MEDIA.WEIXIN) {
            data.put("openid", "openid-" + platform.name());
        }
        listener.onComplete(platform, 0, data);
    }
}
