/*
 * Data object for one entry of a news list, with private fields behind getters and setters, a
 * Parcelable form, and an availability test over its subscription and lock flags. CREATOR reads
 * the parcel inline, in the exact order writeToParcel writes it. position and pinned are public
 * and are not parceled, so an unparceled copy has them at 0 and false. FeedNewsItem converts to
 * and from this type.
 */
package com.zallemex.news.jiecaonews.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsListItem implements Parcelable {
    public static final Creator<NewsListItem> CREATOR = new Creator<NewsListItem>() {
        @Override
        public NewsListItem createFromParcel(Parcel source) {
            // Builds through the no-argument constructor, so isSubscribed starts at 1 before the
            // parcel value overwrites it.
            NewsListItem item = new NewsListItem();
            item.id = source.readString();
            item.coverUrl = source.readString();
            item.intro = source.readString();
            item.publishTime = source.readString();
            item.title = source.readString();
            item.shareNum = source.readInt();
            item.audioUrl = source.readString();
            item.seriesName = source.readString();
            item.seriesId = source.readLong();
            item.mediaShareUrl = source.readString();
            item.isReaded = source.readInt();
            item.appCreateTime = source.readString();
            item.locked = source.readInt();
            item.timestamp = source.readLong();
            item.isSubscribed = source.readInt();
            return item;
        }

        @Override
        public NewsListItem[] newArray(int size) {
            return new NewsListItem[size];
        }
    };
    public int position;
    public boolean pinned;
    private String id;
    private String intro;
    private String coverUrl;
    private String publishTime;
    private String title;
    private String audioUrl;
    private String seriesName;
    private long seriesId;
    private String mediaShareUrl;
    private String appCreateTime;
    private int shareNum;
    private int isReaded;
    private int locked;
    private long timestamp;
    /**
     * Starts at 1, which isAvailable treats as unavailable until setIsSubscribed stores another
     * value.
     */
    private int isSubscribed = 1;

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the primitive boxed as an Integer, so the result is never null; the other Integer
     * and Long getters behave the same way.
     */
    public Integer getIsReaded() {
        return isReaded;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException. The same holds for every
     * other setter that takes an Integer or a Long.
     */
    public void setIsReaded(Integer isReaded) {
        this.isReaded = isReaded;
    }

    public Integer getShareNum() {
        return shareNum;
    }

    public void setShareNum(Integer shareNum) {
        this.shareNum = shareNum;
    }

    public String getAppCreateTime() {
        return appCreateTime;
    }

    public void setAppCreateTime(String appCreateTime) {
        this.appCreateTime = appCreateTime;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public Long getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(Long seriesId) {
        this.seriesId = seriesId;
    }

    public String getMediaShareUrl() {
        return mediaShareUrl;
    }

    public void setMediaShareUrl(String mediaShareUrl) {
        this.mediaShareUrl = mediaShareUrl;
    }

    public Integer getLocked() {
        return locked;
    }

    public void setLocked(Integer locked) {
        this.locked = locked;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setIsSubscribed(int isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public int getIsSubscribed() {
        return isSubscribed;
    }

    /**
     * Leaves out coverUrl, locked, timestamp, position and pinned.
     */
    @Override
    public String toString() {
        return "NewsListItem [id=" + id + ", intro=" + intro + ", publishTime=" + publishTime + ", title=" + title + ", shareNum=" + shareNum + ", audioUrl=" + audioUrl + ", SeriesName="
                + seriesName + ", SeriesId=" + seriesId + ", mediaShareUrl=" + mediaShareUrl + ", isReaded=" + isReaded + ", appCreateTime=" + appCreateTime + ", isSubscribed=" + isSubscribed
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order must stay in step with createFromParcel above, because the parcel holds only
     * values and no names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.coverUrl);
        dest.writeString(this.intro);
        dest.writeString(this.publishTime);
        dest.writeString(this.title);
        dest.writeInt(this.shareNum);
        dest.writeString(this.audioUrl);
        dest.writeString(this.seriesName);
        dest.writeLong(this.seriesId);
        dest.writeString(this.mediaShareUrl);
        dest.writeInt(this.isReaded);
        dest.writeString(this.appCreateTime);
        dest.writeInt(this.locked);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.isSubscribed);
    }

    /**
     * True only when neither flag equals 1. isSubscribed 0 with locked 0 gives true, while locked
     * 1 or isSubscribed 1 gives false whatever the other flag holds. Any value other than 1, such
     * as 2, counts the same as 0.
     */
    public boolean isAvailable() {
        return isSubscribed != 1 && locked != 1;
    }
}
