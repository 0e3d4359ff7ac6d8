/*
 * Public-field holder that adds author profile, content, cover, article ID, and integer type,
 * status, level and like count to ArticleBase.
 */
package com.zallemex.news.jiecaonews.pojo.message;

import com.zallemex.news.jiecaonews.pojo.UserProfile;

public class UserArticleInfo extends ArticleBase {
    public UserProfile author;//用户个人信息
    public String content;//文章内容
    public String coverUrl;//封面
    public String articleId;//文章ID

    public int type;
    public int status;
    public int level;
    public int likeCount;
}
