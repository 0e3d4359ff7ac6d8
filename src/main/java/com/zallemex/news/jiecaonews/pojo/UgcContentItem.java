/*
 * Models one user-generated post for lists, sharing and passing between Android components.
 * parseMoments turns a protocol-buffer moment reply into items and derives each item's content
 * kind from whether text and a picture exist. buildShareInfo turns an item into share data, and
 * copyFrom refreshes an existing item in place from a newer copy. The Parcelable members write and
 * read every field in one fixed order.
 */
package com.zallemex.news.jiecaonews.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import fm.jiecao.share2.ShareContent;
import fm.jiecao.share2.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public class UgcContentItem implements Parcelable {
    /**
     * Set only by the long constructor and by the parcel; parseMoments leaves it 0 and sets the
     * string id instead.
     */
    public long numericId;

    public String id;
    public String content;
    public String thumb;
    public String topicTitle;
    public String picUri;
    public String picDetailUrl;
    public long picWidth;
    public long picHeight;
    public long thumbWidth;
    public long thumbHeight;
    public int contentType;
    public String publishTime;
    public String hotTime;
    public int commentCount;
    public int likeCount;
    public int shareCount;
    public boolean isLiked;
    public UserProfile user;
    public int viewCount;
    public int sourceType;
    public String shareUrl;
    public UgcCommentItem hotComment;
    public TopicItem topic;
    public List<RewardItem> rewards;

    public UgcContentItem(){}

    public UgcContentItem(long numericId, String id, String content, String topicTitle, int contentType, int viewCount, int sourceType){
        this.numericId = numericId;
        this.id = id;
        this.content = content;
        this.topicTitle = topicTitle;
        this.contentType = contentType;
        this.viewCount = viewCount;
        this.sourceType = sourceType;
    }

    /**
     * Plain int constants; nothing in this class reads ViewMode or StatusCode.
     */
    public interface ViewMode{
        int MODE_0 = 0;
        int MODE_1 = 1;
        int MODE_2 = 2;
        int MODE_3 = 3;
        int MODE_4 = 4;
    }

    public interface StatusCode{
        int STATUS_0 = 0;
        int STATUS_1 = 1;
        int STATUS_2 = 2;
        int STATUS_3 = 3;
    }

    public interface ContentKind{
        int NONE = 0;
        int TEXT = 1;
        int PICTURE = 2;
        int TEXT_AND_PICTURE = 3;
    }

    /**
     * Builds one item per moment, in reply order; rsp must not be null. Only the first picture,
     * first hot comment and first reward of each moment are kept. A moment with no pictures leaves
     * the picture fields null or 0.
     */
    public static List<UgcContentItem> parseMoments(PBAboutUGCMoment.PBUGCMomentResponse rsp){
        List<UgcContentItem> result = new ArrayList<>();

        for (PBAboutUGCMoment.PBUGCMoment pbUGCMoment:rsp.getJcdataList()){
            UgcContentItem ugc = new UgcContentItem();
            ugc.id = pbUGCMoment.getId();
            ugc.content = pbUGCMoment.getContent();
            if (pbUGCMoment.getPicsList().size() != 0) {
                ugc.picUri = pbUGCMoment.getPics(0).getUri();
                ugc.picDetailUrl = pbUGCMoment.getPics(0).getDetailUrl();
                ugc.picWidth = pbUGCMoment.getPics(0).getWidth();
                ugc.picHeight = pbUGCMoment.getPics(0).getHeight();
                ugc.thumbWidth = pbUGCMoment.getPics(0).getThumWidth();
                ugc.thumbHeight = pbUGCMoment.getPics(0).getThumHeight();
                ugc.thumb = pbUGCMoment.getPics(0).getThum();
            }
            ugc.shareUrl = pbUGCMoment.getShareUrl();
            ugc.publishTime = pbUGCMoment.getPublishTime();
            ugc.hotTime = pbUGCMoment.getHotTime();
            // For an unset stat message, protobuf getters return the default instance, so the
            // three counters become 0 instead of failing.
            ugc.commentCount = pbUGCMoment.getStat().getCommentCount();
            ugc.likeCount = pbUGCMoment.getStat().getLikeCount();
            // Any non-zero isLike value counts as liked.
            ugc.isLiked = pbUGCMoment.getIsLike() != 0;
            ugc.shareCount = pbUGCMoment.getStat().getShareCount();
            ugc.user = UserProfile.fromProfile(pbUGCMoment.getUser());
            ugc.topic = TopicItem.fromProto(pbUGCMoment.getTopic());
            // Example: a picUri with content "" gives PICTURE, both set gives TEXT_AND_PICTURE,
            // and both empty or null gives NONE.
            if (!TextUtils.isEmpty(ugc.picUri) && !TextUtils.isEmpty(ugc.content)){
                ugc.contentType = ContentKind.TEXT_AND_PICTURE;
            }else if (!TextUtils.isEmpty(ugc.picUri)){
                ugc.contentType = ContentKind.PICTURE;
            }else if (!TextUtils.isEmpty(ugc.content)){
                ugc.contentType = ContentKind.TEXT;
            }else {
                ugc.contentType = ContentKind.NONE;
            }
            if (pbUGCMoment.getHotCmtsCount() > 0){
                PBAboutUGCComment.PBUGCComment pbUGCComment = pbUGCMoment.getHotCmts(0);
                if (pbUGCComment != null){
                    ugc.hotComment = UgcCommentItem.fromProto(pbUGCComment);
                }
            }
            // rewards stays null, not empty, when the moment has none, so readers must check for
            // null.
            if (pbUGCMoment.getRewardsCount() != 0){
                ugc.rewards = new ArrayList<>();
                ugc.rewards.add(RewardItem.fromProto(pbUGCMoment.getRewards(0)));
            }
            result.add(ugc);
        }
        return result;
    }

    /**
     * Requires a non-null shareUrl, and a non-null user whenever content is empty; otherwise a
     * NullPointerException follows. The placeholder replacement is written back into the item, so
     * a second call finds nothing left to replace. The uid suffix goes only into the local url and
     * is never stored.
     */
    public static ShareContent buildShareInfo(UgcContentItem ugcContentItem){
        // Example: the template "s?c={client}&v={version}" becomes "s?c=android&v=" followed by
        // the app's version name.
        ugcContentItem.shareUrl = ugcContentItem.shareUrl.replace("{client}", "android");
        ugcContentItem.shareUrl = ugcContentItem.shareUrl.replace("{version}",
                KeyboardUtils.getVersionName(JieCaoApplication.getContext()));
        // The "&uid=" suffix expects shareUrl to already hold a query string, and is added only
        // when the stored account is valid.
        String url = ugcContentItem.shareUrl +
                ((!AccountManager2.getUserAccount((JieCaoApplication.getContext())).isValid()) ? "" :
                        ("&uid="+AccountManager2.getUserAccount((JieCaoApplication.getContext())).getUid()));
        // The description is the post text, or a "来自 <nickname>" line when the text is empty. The
        // thumb, the id and the plain share mode are passed along.
        ShareContent share = new ShareContent(url,
                "示例应用",
                "示例应用 | " + (TextUtils.isEmpty(ugcContentItem.content)? ("来自 " + ugcContentItem.user.nickname) : ugcContentItem.content), null, ugcContentItem.thumb, null, ShareUtil.MODE_PLAIN, ugcContentItem.id, null);
        return share;
    }

    /**
     * Overwrites content, media, counters, user, topic and rewards from ugc, while id, numericId
     * and hotComment keep their current values. user, topic and the rewards list are shared by
     * reference.
     */
    public void copyFrom(UgcContentItem ugc){
        this.content = ugc.content;
        this.thumb = ugc.thumb;
        this.topicTitle = ugc.topicTitle;
        this.picUri = ugc.picUri;
        this.picDetailUrl = ugc.picDetailUrl;
        this.picWidth = ugc.picWidth;
        this.picHeight = ugc.picHeight;
        this.thumbWidth = ugc.thumbWidth;
        this.thumbHeight = ugc.thumbHeight;
        this.contentType = ugc.contentType;
        this.publishTime = ugc.publishTime;
        this.hotTime = ugc.hotTime;
        this.commentCount = ugc.commentCount;
        this.likeCount = ugc.likeCount;
        this.shareCount = ugc.shareCount;
        this.isLiked = ugc.isLiked;
        this.user = ugc.user;
        this.viewCount = ugc.viewCount;
        this.sourceType = ugc.sourceType;
        this.shareUrl = ugc.shareUrl;
        this.topic = ugc.topic;
        this.rewards = ugc.rewards;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the reading constructor exactly; a new field has to be added at
     * the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.numericId);
        dest.writeString(this.id);
        dest.writeString(this.content);
        dest.writeString(this.thumb);
        dest.writeString(this.topicTitle);
        dest.writeString(this.picUri);
        dest.writeString(this.picDetailUrl);
        dest.writeLong(this.picWidth);
        dest.writeLong(this.picHeight);
        dest.writeLong(this.thumbWidth);
        dest.writeLong(this.thumbHeight);
        dest.writeInt(this.contentType);
        dest.writeString(this.publishTime);
        dest.writeString(this.hotTime);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.shareCount);
        // isLiked travels as a byte, 1 for true; the reader treats any non-zero byte as true.
        dest.writeByte(isLiked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.viewCount);
        dest.writeInt(this.sourceType);
        dest.writeString(this.shareUrl);
        // writeParcelable stores each nested object's class name, which is why the reader passes a
        // class loader for each type.
        dest.writeParcelable(this.hotComment, 0);
        dest.writeParcelable(this.user, 0);
        dest.writeParcelable(this.topic, 0);
        // A null rewards list is written as length -1, and createTypedArrayList reads it back as
        // null.
        dest.writeTypedList(rewards);
    }

    protected UgcContentItem(Parcel in) {
        this.numericId = in.readLong();
        this.id = in.readString();
        this.content = in.readString();
        this.thumb = in.readString();
        this.topicTitle = in.readString();
        this.picUri = in.readString();
        this.picDetailUrl = in.readString();
        this.picWidth = in.readLong();
        this.picHeight = in.readLong();
        this.thumbWidth = in.readLong();
        this.thumbHeight = in.readLong();
        this.contentType = in.readInt();
        this.publishTime = in.readString();
        this.hotTime = in.readString();
        this.commentCount = in.readInt();
        this.likeCount = in.readInt();
        this.shareCount = in.readInt();
        this.isLiked = in.readByte() != 0;
        this.viewCount = in.readInt();
        this.sourceType = in.readInt();
        this.shareUrl = in.readString();
        this.hotComment = in.readParcelable(UgcCommentItem.class.getClassLoader());
        this.user = in.readParcelable(UserProfile.class.getClassLoader());
        this.topic = in.readParcelable(TopicItem.class.getClassLoader());
        this.rewards = in.createTypedArrayList(RewardItem.CREATOR);
    }

    /**
     * Android uses this CREATOR to rebuild items from a Parcel and to make arrays of them.
     */
    public static final Creator<UgcContentItem> CREATOR = new Creator<UgcContentItem>() {
        @Override
        public UgcContentItem createFromParcel(Parcel source) {
            return new UgcContentItem(source);
        }

        @Override
        public UgcContentItem[] newArray(int size) {
            return new UgcContentItem[size];
        }
    };
}
