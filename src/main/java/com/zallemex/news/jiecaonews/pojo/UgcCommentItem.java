/*
 * Comment on user-generated content, flattened from a protobuf comment with nested sender and
 * receiver users into plain public fields, and passed between components as a Parcelable.
 * fromProto builds the item. writeToParcel and the private Parcel constructor must keep the same
 * field order, ending with the anonymous and liked bytes.
 */
package com.zallemex.news.jiecaonews.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;

public class UgcCommentItem implements Parcelable {
    public static final Parcelable.Creator<UgcCommentItem> CREATOR = new Parcelable.Creator<UgcCommentItem>() {
        @Override
        public UgcCommentItem createFromParcel(Parcel source) {
            return new UgcCommentItem(source);
        }

        @Override
        public UgcCommentItem[] newArray(int size) {
            return new UgcCommentItem[size];
        }
    };
    public String id;
    public String content;
    public String time;
    public int likeCount;
    public boolean liked;
    public String fromUserId;
    public String fromUserNickname;
    public String fromUserAvatar;
    public int fromUserGender;
    public int fromUserAge;
    public String toUserId;
    public String toUserNickname;
    public boolean anonymous;

    /**
     * Omits liked.
     */
    @Override
    public String toString() {
        return "UgcCommentItem{" +
                "id='" + id + '\'' +
                ", content='" + content + '\'' +
                ", time='" + time + '\'' +
                ", likeCount=" + likeCount +
                ", fromUserId='" + fromUserId + '\'' +
                ", fromUserNickname='" + fromUserNickname + '\'' +
                ", fromUserAvatar='" + fromUserAvatar + '\'' +
                ", fromUserGender=" + fromUserGender +
                ", fromUserAge=" + fromUserAge +
                ", toUserId='" + toUserId + '\'' +
                ", toUserNickname='" + toUserNickname + '\'' +
                ", anonymous=" + anonymous +
                '}';
    }

    /**
     * Returns null for null input. When the sender or receiver is null, the fields taken from it
     * stay null or 0.
     */
    public static UgcCommentItem fromProto(PBAboutUGCComment.PBUGCComment pbUGCComment) {
        if (pbUGCComment == null) {
            return null;
        }
        UgcCommentItem item = new UgcCommentItem();
        item.id = pbUGCComment.getId();
        item.content = pbUGCComment.getContent();
        item.time = pbUGCComment.getCreatedTime();
        item.likeCount = pbUGCComment.getPraise();
        // Only a value of exactly 1 maps to true, and 0, 2 or any other number gives false. The
        // anonymous flag follows the same rule.
        item.liked = pbUGCComment.getIsLike() == 1;
        item.anonymous = pbUGCComment.getIsAnoni() == 1;

        PBAboutUser.PBUserDetailInfo sender = pbUGCComment.getSender();
        if (sender != null) {
            item.fromUserId = sender.getEncodedUserId();
            item.fromUserNickname = sender.getNickname();
            item.fromUserAvatar = sender.getIcon();
            item.fromUserGender = sender.getGender();
            item.fromUserAge = sender.getAge();
        }

        // Only the id and nickname are taken from the receiver; its avatar, gender and age are not
        // kept.
        PBAboutUser.PBUserDetailInfo receiver = pbUGCComment.getReceiver();
        if (receiver != null) {
            item.toUserId = receiver.getEncodedUserId();
            item.toUserNickname = receiver.getNickname();
        }

        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.content);
        dest.writeString(this.time);
        dest.writeInt(this.likeCount);
        dest.writeString(this.fromUserId);
        dest.writeString(this.fromUserNickname);
        dest.writeString(this.fromUserAvatar);
        dest.writeInt(this.fromUserGender);
        dest.writeInt(this.fromUserAge);
        dest.writeString(this.toUserId);
        dest.writeString(this.toUserNickname);
        // anonymous is written before liked, and the constructor reads them in that order.
        // Swapping the order on only one side would exchange the two flags.
        dest.writeByte(this.anonymous ? (byte) 1 : (byte) 0);
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
    }

    public UgcCommentItem() {
    }

    private UgcCommentItem(Parcel in) {
        this.id = in.readString();
        this.content = in.readString();
        this.time = in.readString();
        this.likeCount = in.readInt();
        this.fromUserId = in.readString();
        this.fromUserNickname = in.readString();
        this.fromUserAvatar = in.readString();
        this.fromUserGender = in.readInt();
        this.fromUserAge = in.readInt();
        this.toUserId = in.readString();
        this.toUserNickname = in.readString();
        this.anonymous = in.readByte() != 0;
        this.liked = in.readByte() != 0;
    }
}
