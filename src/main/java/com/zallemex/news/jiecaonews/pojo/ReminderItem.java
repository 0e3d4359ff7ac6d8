/*
 * Mutable bean for one reminder entry, reached only through its getters and setters. Its only
 * logic is isActive, which derives the active flag from state.
 */
package com.zallemex.news.jiecaonews.pojo;

public class ReminderItem {
    private String tag;
    private int type;
    private String title;
    private String desc;
    private String link;
    private String userId;
    private String picUrl;
    private long time;
    private String extra;
    /**
     * Starts at 1, so a new reminder counts as active until a caller sets another state.
     */
    private int state = 1;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Any positive state is active. For example, setState(0) or setState(-1) makes this return
     * false, while setState(2) keeps it true.
     */
    public boolean isActive() {
        return state > 0;
    }
}
