/*
 * Pairs a display name with the user's UserProfile.FollowRelation; the constructor sets both
 * public fields.
 */
package com.zallemex.news.jiecaonews.user;

import com.zallemex.news.jiecaonews.pojo.UserProfile;

public class UserInfo {
    public String name;
    public UserProfile.FollowRelation profile;

    public UserInfo(String name, UserProfile.FollowRelation isFollowed) {
        this.name = name;
        this.profile = isFollowed;
    }
}
