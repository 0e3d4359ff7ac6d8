package com.zallemex.news.jiecaonews.util;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutArticle;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutComment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutHeadline;

/**
 * The id forms clients use, read from the protobuf messages.
 */
public class PbUtil {

    public static String getArticleId(PBAboutArticle.PBArticle article) {
        return article.getId();
    }

    public static String getTargetArticleId(PBAboutComment.PBComment comment) {
        return comment.getTargetArticleId();
    }

    public static String getUserId(PBAboutComment.PBComment comment) {
        return comment.getUserId();
    }

    public static String getTargetUserId(PBAboutComment.PBComment comment) {
        return comment.getTargetUserId();
    }

    /**
     * The headline's target: a topic id, a URL or an article id, depending on its type.
     */
    public static String getHeadlineTitle(PBAboutHeadline.PBHeadline headline) {
        return headline.getTarget();
    }
}
