/*
 * Holds one news or media entry of the feed, converts it to and from NewsListItem, builds the
 * share payload for it, and passes it between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must list the fields in the same order and with matching read and
 * write types, because the parcel carries no field names. CREATOR calls that constructor, and
 * ItemType holds the values that type is compared against.
 */
package com.zallemex.news.jiecaonews.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import fm.jiecao.share2.ShareContent;
import fm.jiecao.share2.ShareUtil;

public class FeedNewsItem implements Parcelable {
    public static final Creator<FeedNewsItem> CREATOR = new Creator<FeedNewsItem>() {
        @Override
        public FeedNewsItem createFromParcel(Parcel source) {
            return new FeedNewsItem(source);
        }

        @Override
        public FeedNewsItem[] newArray(int size) {
            return new FeedNewsItem[size];
        }
    };
    public String id;
    public String title;
    public String coverUrl;
    public String audioUrl;
    /**
     * Compared against the ItemType constants; toVideoShare tests only TYPE_20.
     */
    public int type;
    public String summary;
    public String intro;
    public String mediaShareUrl;
    public String tag;
    public String seriesName;
    public String publishTime;
    public String cover2;
    public String shareUrl;
    public String source;
    public long seriesId;
    public long duration;
    public int likeCount;
    public int readCount;
    public int commentCount;
    /**
     * Filled from NewsListItem's locked value and written back to it, not to its isReaded value.
     */
    public int isReaded;
    public int shareCount;
    public int playCount;
    public int position;
    public boolean pinned;
    public boolean playable;

    public FeedNewsItem() {
    }

    /**
     * Returns null for null input. Copies only the fields set below, so type, publishTime,
     * summary, the counts and the rest keep their defaults (0, null, false).
     */
    public static FeedNewsItem fromListItem(NewsListItem item) {
        if (item == null) {
            return null;
        } else {
            FeedNewsItem feedItem = new FeedNewsItem();
            feedItem.id = item.getId();
            feedItem.coverUrl = item.getCoverUrl();
            feedItem.seriesId = item.getSeriesId();
            feedItem.seriesName = item.getSeriesName();
            feedItem.mediaShareUrl = item.getMediaShareUrl();
            // getLocked returns a boxed Integer that unboxes here. toListItem passes this value
            // back through setLocked, so a round trip keeps it.
            feedItem.isReaded = item.getLocked();
            feedItem.audioUrl = item.getAudioUrl();
            feedItem.title = item.getTitle();
            feedItem.position = item.position;
            feedItem.pinned = item.pinned;
            return feedItem;
        }
    }

    /**
     * The caller must pass a non-null item. The share URL is mediaShareUrl with "&apptype=video"
     * appended, so "a?id=7" becomes "a?id=7&apptype=video". A null mediaShareUrl yields
     * "null&apptype=video" through string concatenation.
     */
    public static ShareContent toVideoShare(FeedNewsItem item) {
        String shareUrl = item.mediaShareUrl + "&apptype=video";
        ShareContent content;
        // Only TYPE_20 items get MODE_ICON and pass audioUrl as the last argument. Every other
        // type uses MODE_PLAIN and passes null there.
        if (item.type == ItemType.TYPE_20) {
            content = new ShareContent(shareUrl, "示例影音", "示例影音 | " + item.title, null, item.coverUrl, null, ShareUtil.MODE_ICON, item.id, item.audioUrl);
        } else {
            content = new ShareContent(shareUrl, "示例影音", "示例影音 | " + item.title, null, item.coverUrl, null, ShareUtil.MODE_PLAIN, item.id, null);
        }
        // The share counts as locked only when the item is playable.
        content.useCache = item.playable;
        return content;
    }

    /**
     * Builds a fresh NewsListItem on each call. intro, shareNum, timestamp and the other list-only
     * fields are not set, and isSubscribed keeps its default of 1.
     */
    public NewsListItem toListItem() {
        NewsListItem item = new NewsListItem();
        item.setId(id);
        item.setCoverUrl(coverUrl);
        item.setSeriesId(seriesId);
        item.setSeriesName(seriesName);
        item.setMediaShareUrl(mediaShareUrl);
        item.setLocked(isReaded);
        item.setPublishTime(publishTime);
        item.setAudioUrl(audioUrl);
        item.setTitle(title);
        item.position = position;
        item.pinned = pinned;
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in FeedNewsItem(Parcel). A new field has to
     * be added at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeInt(this.type);
        dest.writeString(this.intro);
        dest.writeString(this.coverUrl);
        dest.writeString(this.audioUrl);
        dest.writeString(this.summary);
        dest.writeString(this.tag);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.readCount);
        dest.writeInt(this.commentCount);
        dest.writeLong(this.seriesId);
        dest.writeString(this.seriesName);
        dest.writeInt(this.isReaded);
        dest.writeString(this.mediaShareUrl);
        dest.writeString(this.publishTime);
        dest.writeLong(this.duration);
        dest.writeInt(this.shareCount);
        // Booleans go out as one byte, 1 or 0, and are read back as true for any non-zero byte.
        dest.writeByte(this.playable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.playCount);
        dest.writeString(this.cover2);
        dest.writeString(this.shareUrl);
        dest.writeString(source);
        dest.writeInt(this.position);
        dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Any mismatch would shift
     * every later value into the wrong field or the wrong type.
     */
    protected FeedNewsItem(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.type = in.readInt();
        this.intro = in.readString();
        this.coverUrl = in.readString();
        this.audioUrl = in.readString();
        this.summary = in.readString();
        this.tag = in.readString();
        this.likeCount = in.readInt();
        this.readCount = in.readInt();
        this.commentCount = in.readInt();
        this.seriesId = in.readLong();
        this.seriesName = in.readString();
        this.isReaded = in.readInt();
        this.mediaShareUrl = in.readString();
        this.publishTime = in.readString();
        this.duration = in.readLong();
        this.shareCount = in.readInt();
        this.playable = in.readByte() != 0;
        this.playCount = in.readInt();
        this.cover2 = in.readString();
        this.shareUrl = in.readString();
        this.source = in.readString();
        this.position = in.readInt();
        this.pinned = in.readByte() != 0;
    }

    /**
     * Values for FeedNewsItem.type; within this class only TYPE_20 is checked.
     */
    public static class ItemType {
        public static final int TYPE_41 = 41;
        public static final int TYPE_42 = 42;
        public static final int TYPE_43 = 43;

        public static final int TYPE_10 = 10;
        public static final int TYPE_20 = 20;
        public static final int TYPE_31 = 31;
        public static final int TYPE_11 = 11;
        public static final int TYPE_21 = 21;
        public static final int TYPE_12 = 12;
        public static final int TYPE_13 = 13;
        public static final int TYPE_64 = 64;
        public static final int TYPE_44 = 44;
    }
}
