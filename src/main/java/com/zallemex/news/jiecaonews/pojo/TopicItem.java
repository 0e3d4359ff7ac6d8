/*
 * Topic record with an id, name, icon and description, built from a protobuf topic message or by
 * hand. It is passed between components as a Parcelable whose four strings are written and read in
 * the same order.
 */
package com.zallemex.news.jiecaonews.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCTopic;

public class TopicItem implements Parcelable {
    public static final Parcelable.Creator<TopicItem> CREATOR = new Parcelable.Creator<TopicItem>() {
        @Override
        public TopicItem createFromParcel(Parcel source) {
            return new TopicItem(source);
        }

        @Override
        public TopicItem[] newArray(int size) {
            return new TopicItem[size];
        }
    };
    private String id;
    private String name;
    private String icon;
    private String describe;

    public TopicItem() {
    }

    public TopicItem(String id, String name, String icon, String describe) {
        super();
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.describe = describe;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    /**
     * No null check is made, so a null argument throws NullPointerException. The uuid becomes its
     * string form through concatenation with an empty string, and the other three fields are
     * copied as they are.
     */
    public static TopicItem fromProto(PBAboutUGCTopic.PBUgcTopic ugcTopic) {
        TopicItem topicItem = new TopicItem();
        topicItem.setId(ugcTopic.getUuid() + "");
        topicItem.setName(ugcTopic.getName());
        topicItem.setDescribe(ugcTopic.getDescribe());
        topicItem.setIcon(ugcTopic.getIcon());
        return topicItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeString(this.describe);
    }

    /**
     * Private, but CREATOR can reach it because its anonymous class is nested in TopicItem. Reads
     * the strings in the same order writeToParcel writes them.
     */
    private TopicItem(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.icon = in.readString();
        this.describe = in.readString();
    }
}
