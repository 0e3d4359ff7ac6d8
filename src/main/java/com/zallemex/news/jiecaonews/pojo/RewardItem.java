/*
 * Reward record built either from a protobuf reward message or from a local UserArticleInfo
 * entity, and passed between components as a Parcelable. The two factories fill different sets of
 * fields. The Parcel constructor reads the fields back in the order writeToParcel writes them,
 * including two nested UserProfile parcelables.
 */
package com.zallemex.news.jiecaonews.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward;
import com.zallemex.news.jiecaonews.pojo.message.UserArticleInfo;

public class RewardItem implements Parcelable {
    /**
     * Integer constants 1 to 4. rewardType is assigned only in fromEntity, where it comes from
     * entity.level.
     */
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;

    public static final Creator<RewardItem> CREATOR = new Creator<RewardItem>() {
        @Override
        public RewardItem createFromParcel(Parcel source) {
            return new RewardItem(source);
        }

        @Override
        public RewardItem[] newArray(int size) {
            return new RewardItem[size];
        }
    };
    public int rewardType;
    public int amount;
    public String rewardTime;
    public UserProfile rewarder;
    public String articleId;
    public String id;
    public String message;
    public int status;
    public UserProfile target;

    /**
     * Returns null for null input. rewardType, status and target are not set here and stay at 0, 0
     * and null.
     */
    public static RewardItem fromProto(PBAboutReward.PBReward pbReward) {
        if (pbReward == null) {
            return null;
        }
        RewardItem item = new RewardItem();
        item.rewarder = UserProfile.fromProfile(pbReward.getRewarder());
        item.amount = pbReward.getMoney();
        item.rewardTime = pbReward.getRewardTime();
        item.id = pbReward.getId();
        item.articleId = pbReward.getArticleId();
        item.message = pbReward.getMessage();

        return item;
    }

    /**
     * Returns null for null input. id becomes the string form of entity.id through concatenation
     * with an empty string, message is always empty, and articleId is filled from entity.coverUrl.
     */
    public static RewardItem fromEntity(UserArticleInfo entity) {
        if (entity == null) {
            return null;
        }
        RewardItem item = new RewardItem();
        item.rewarder = UserProfile.fromLocalInfo(entity);
        item.amount = entity.likeCount;
        item.rewardTime = entity.time;
        item.id = entity.id + "";
        item.articleId = entity.coverUrl;
        item.message = "";
        item.rewardType = entity.level;
        item.target = entity.author;
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.amount);
        dest.writeString(this.rewardTime);
        // writeParcelable records the class name and also accepts null. The constructor reads the
        // value back with UserProfile's class loader so that the class can be resolved.
        dest.writeParcelable(this.rewarder, 0);
        dest.writeString(this.id);
        dest.writeString(this.articleId);
        dest.writeString(this.message);
        dest.writeInt(this.status);
        dest.writeParcelable(this.target, 0);
        dest.writeInt(this.rewardType);
    }

    public RewardItem() {
    }

    protected RewardItem(Parcel in) {
        this.amount = in.readInt();
        this.rewardTime = in.readString();
        this.rewarder = in.readParcelable(UserProfile.class.getClassLoader());
        this.id = in.readString();
        this.articleId = in.readString();
        this.message = in.readString();
        this.status = in.readInt();
        this.target = in.readParcelable(UserProfile.class.getClassLoader());
        this.rewardType = in.readInt();
    }
}
