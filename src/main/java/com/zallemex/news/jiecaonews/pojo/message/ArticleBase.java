package com.zallemex.news.jiecaonews.pojo.message;

/**
 * Fields shared by every message-centre item.
 */
public class ArticleBase {
    public long id;
    public int msgType;
    public String content;
    public String time;
    public String avatarUrl;
    /**
     * 1 for an anonymous sender, whose profile is not opened.
     */
    public int userType;
    public String userId;
    public String nickname;
    public int age;
    public int gender;
}
