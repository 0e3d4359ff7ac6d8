/*
 * Public-field data holder that adds an article's ID, image link, title, and comment and view
 * counts to ArticleBase.
 */
package com.zallemex.news.jiecaonews.pojo.message;

public class ArticleInfo extends ArticleBase {
    public String articleId;//文章ID
    public String imageUrl;//图片链接
    public String title;
    public int commentCount;//评论数
    public int viewCount;//浏览数
}
