package com.zallemex.news.jiecaonews.pojo.message;

/**
 * Reply or praise message about an article or comment.
 */
public class ArticlePraiseMsgItem extends ArticleBase {
    public String articleId;
    public String quotedContent;
    public String thumbUrl;
    public boolean isAnonymous;
}
