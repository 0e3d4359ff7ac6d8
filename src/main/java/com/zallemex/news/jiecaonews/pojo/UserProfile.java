/*
 * Holds a user's profile for display and for passing between Android components, and converts to
 * and from the protocol-buffer user messages. fromProfile, fromDetailInfo and fromLocalInfo each
 * fill a different subset of fields, and toDetailInfo writes the detail-info subset back. The
 * birthday helpers derive year, month, day and age through DateAndTextUtils. The follow relation
 * is an enum mapped from numeric codes.
 */
package com.zallemex.news.jiecaonews.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUserProfile;
import com.zallemex.news.jiecaonews.pojo.message.UserArticleInfo;
import com.zallemex.news.jiecaonews.util.DateAndTextUtils;

public class UserProfile implements Parcelable {

    /**
     * Values for gender: 1 is male and 0 is female.
     */
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 0;

    public String userId;
    public String nickname;
    public String birthday;
    public String sign;
    public int gender;
    public String avatar;
    public String icon;
    public String constellation;
    public int fansNum;
    public int followingNum;
    public int ugcNum;
    public FollowRelation relation;
    public long followTime;
    public String chatUserId;
    public String extraInfo;
    public String inviteCode;

    /**
     * Fills identity, birthday, gender, images, sign, constellation and relation only; counters,
     * follow time and chat id stay at 0 or null. Returns null for a null message.
     */
    @Deprecated
    public static UserProfile fromProfile(PBAboutUserProfile.PBUserProfile pbUserProfile) {
        if (pbUserProfile == null) return null;

        UserProfile userProfile = new UserProfile();
        userProfile.userId = pbUserProfile.getEncodedUserId();
        userProfile.birthday = pbUserProfile.getBirthday();
        userProfile.gender = pbUserProfile.getGender();
        userProfile.avatar = pbUserProfile.getAvatar();
        userProfile.icon = pbUserProfile.getIcon();
        userProfile.nickname = pbUserProfile.getNickname();
        userProfile.sign = pbUserProfile.getSign();
        userProfile.constellation = pbUserProfile.getConstellation();
        // fromCode returns null for any code outside 0 to 6, so relation may be null after this.
        userProfile.relation = FollowRelation.fromCode(pbUserProfile.getRelation());
        return userProfile;
    }

    /**
     * Fills everything fromProfile does, plus fan, following and post counts, follow time and chat
     * id; extraInfo and inviteCode stay null.
     */
    public static UserProfile fromDetailInfo(PBAboutUser.PBUserDetailInfo detailInfo) {
        if (detailInfo == null) {
            return null;
        }

        UserProfile userProfile = new UserProfile();
        userProfile.userId = detailInfo.getEncodedUserId();
        userProfile.birthday = detailInfo.getBirthday();
        userProfile.gender = detailInfo.getGender();
        userProfile.avatar = detailInfo.getAvatar();
        userProfile.icon = detailInfo.getIcon();
        userProfile.nickname = detailInfo.getNickname();
        userProfile.sign = detailInfo.getSign();
        userProfile.constellation = detailInfo.getConstellation();
        userProfile.fansNum = detailInfo.getFansNum();
        userProfile.followingNum = detailInfo.getFollowingNum();
        userProfile.relation = FollowRelation.fromCode(detailInfo.getRelation());
        userProfile.followTime = detailInfo.getFollowTime();
        userProfile.ugcNum = detailInfo.getUgcNum();
        userProfile.chatUserId = detailInfo.getChatUserId();
        return userProfile;
    }

    @Deprecated
    public static UserProfile fromLocalInfo(UserArticleInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        UserProfile userProfile = new UserProfile();
        userProfile.userId = userInfo.articleId;
        userProfile.gender = userInfo.status;
        userProfile.avatar = userInfo.avatarUrl;
        userProfile.icon = userInfo.avatarUrl;
        userProfile.nickname = userInfo.nickname;
        return userProfile;
    }

    /**
     * Reverses fromDetailInfo for the same fields. Protobuf builder setters throw
     * NullPointerException on null strings, so every string field copied here must be non-null.
     */
    public static PBAboutUser.PBUserDetailInfo toDetailInfo(UserProfile userProfile) {
        if (userProfile == null) return null;

        PBAboutUser.PBUserDetailInfo.Builder detailInfo = PBAboutUser.PBUserDetailInfo.newBuilder();
        detailInfo.setEncodedUserId(userProfile.userId);
        detailInfo.setBirthday(userProfile.birthday);
        detailInfo.setGender(userProfile.gender);
        detailInfo.setAvatar(userProfile.avatar);
        detailInfo.setIcon(userProfile.icon);
        detailInfo.setNickname(userProfile.nickname);
        detailInfo.setSign(userProfile.sign);
        detailInfo.setConstellation(userProfile.constellation);
        detailInfo.setFansNum(userProfile.fansNum);
        detailInfo.setFollowingNum(userProfile.followingNum);
        // A null relation leaves the builder's relation at its default instead of calling getCode
        // on null.
        if (userProfile.relation != null) {
            detailInfo.setRelation(userProfile.relation.getCode());
        }
        detailInfo.setFollowTime(userProfile.followTime);
        detailInfo.setUgcNum(userProfile.ugcNum);
        detailInfo.setChatUserId(userProfile.chatUserId);
        return detailInfo.build();
    }

    /**
     * Age depends on the birth year only; month and day play no part, and with no birthday the
     * year passed in is 0.
     */
    public int getAge() {
        return DateAndTextUtils.getAgeFromYear(getBirthYear());
    }

    /**
     * An empty or null birthday gives 0 without parsing; otherwise DateAndTextUtils extracts the
     * part. The month and day getters below follow the same rule.
     */
    public int getBirthYear() {
        return TextUtils.isEmpty(birthday) ? 0 : DateAndTextUtils.getYear(birthday);
    }

    public int getBirthMonth() {
        return TextUtils.isEmpty(birthday) ? 0 : DateAndTextUtils.getMonth(birthday);
    }

    public int getBirthDay() {
        return TextUtils.isEmpty(birthday) ? 0 : DateAndTextUtils.getDay(birthday);
    }

    /**
     * Neither extraInfo nor inviteCode appears in this text.
     */
    @Override
    public String toString() {
        return "UserProfile{" +
                "userid='" + userId + '\'' +
                ", nickname='" + nickname + '\'' +
                ", birthday='" + birthday + '\'' +
                ", sign='" + sign + '\'' +
                ", gender=" + gender +
                ", avatar='" + avatar + '\'' +
                ", icon='" + icon + '\'' +
                ", constellation='" + constellation + '\'' +
                ", followerNum=" + fansNum +
                ", followingNum=" + followingNum +
                ", ugcPostCount=" + ugcNum +
                ", followRelation=" + relation +
                ", followingTime=" + followTime +
                ", chatUserId='" + chatUserId + '\'' +
                '}';
    }

    public UserProfile() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the reading constructor exactly. inviteCode is not written, so it is
     * null after a round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.nickname);
        dest.writeString(this.birthday);
        dest.writeString(this.sign);
        dest.writeInt(this.gender);
        dest.writeString(this.avatar);
        dest.writeString(this.icon);
        dest.writeString(this.constellation);
        dest.writeInt(this.fansNum);
        dest.writeInt(this.followingNum);
        dest.writeInt(this.ugcNum);
        // relation is stored by ordinal, and -1 marks null so the reader can restore it.
        dest.writeInt(this.relation == null ? -1 : this.relation.ordinal());
        dest.writeLong(this.followTime);
        dest.writeString(this.chatUserId);
        dest.writeString(this.extraInfo);
    }

    protected UserProfile(Parcel in) {
        this.userId = in.readString();
        this.nickname = in.readString();
        this.birthday = in.readString();
        this.sign = in.readString();
        this.gender = in.readInt();
        this.avatar = in.readString();
        this.icon = in.readString();
        this.constellation = in.readString();
        this.fansNum = in.readInt();
        this.followingNum = in.readInt();
        this.ugcNum = in.readInt();
        int tmpRelation = in.readInt();
        // values()[n] relies on n being an ordinal written by writeToParcel; -1 maps back to null.
        this.relation = tmpRelation == -1 ? null : FollowRelation.values()[tmpRelation];
        this.followTime = in.readLong();
        this.chatUserId = in.readString();
        this.extraInfo = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild profiles from a Parcel and to make arrays of them.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    /**
     * Follow and blacklist states, each tied to a numeric code from 0 for no relation up to 6.
     */
    public enum FollowRelation {
        NONE(0),
        FOLLOWING(1),
        FOLLOWER(2),
        FOLLOW_EACH_OTHER(3),
        IN_BLACKLIST(4),
        BE_BLACKLIST(5),
        BOTH_BLACLIST(6);

        private int code;

        FollowRelation(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Example: fromCode(3) gives FOLLOW_EACH_OTHER, while fromCode(7) or fromCode(-1) falls to
         * default and returns null, which callers must handle.
         */
        public static FollowRelation fromCode(int code) {
            FollowRelation relation = null;
            switch (code) {
                case 0:
                    relation = NONE;
                    break;
                case 1:
                    relation = FOLLOWING;
                    break;
                case 2:
                    relation = FOLLOWER;
                    break;
                case 3:
                    relation = FOLLOW_EACH_OTHER;
                    break;
                case 4:
                    relation = IN_BLACKLIST;
                    break;
                case 5:
                    relation = BE_BLACKLIST;
                    break;
                case 6:
                    relation = BOTH_BLACLIST;
                    break;
                default:
                    break;
            }
            return relation;
        }
    }
}
