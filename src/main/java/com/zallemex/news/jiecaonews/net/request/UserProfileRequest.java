/*
 * Fetches a user's profile with GET (method 0) from a URL built from the user id plus ".pb", and
 * logs that URL. The body is decoded as a PBUserProfileResult through LegacyRequest's
 * parseResponse hook.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUserProfile;
import com.zallemex.news.jiecaonews.util.Logger;

public class UserProfileRequest extends LegacyRequest {

    private static final String PROFILE_URL_PREFIX = AppConfig.apiHost + "user/v1/profile/";


    public UserProfileRequest(String userId, com.android.volley.Response.ErrorListener errorListener) {
        super(0, AppConfig.apiHost + "user/v1/profile/" + userId + ".pb", errorListener);
        Logger.info("UserProfileActivity", AppConfig.apiHost + "user/v1/profile/" + userId + ".pb");
    }

    @Override
    protected Object parseResponse(byte[] bytes) {
        return parseProfile(bytes);
    }

    /**
     * Returns null when the body is not a valid PBUserProfileResult, so callers must check for
     * null.
     */
    protected PBAboutUserProfile.PBUserProfileResult parseProfile(byte[] bytes) {

        PBAboutUserProfile.PBUserProfileResult profile = null;
        try {
            profile = PBAboutUserProfile.PBUserProfileResult.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        return profile;
    }
}
