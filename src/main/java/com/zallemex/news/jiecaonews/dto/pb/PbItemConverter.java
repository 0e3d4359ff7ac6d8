/*
 * Turns protobuf message objects into the app's plain item objects: comments, feed and collected
 * articles, headlines and notification messages. Every method is static, and the class keeps no
 * state apart from the log tag; each call builds a new object, copies fields across and returns
 * it. Many target fields are reused slots whose names differ from the source field they receive,
 * so the target field names do not describe their contents here. Only toBaseMessageItem and the
 * collected overload of toFeedNewsItem can return null.
 */
package com.zallemex.news.jiecaonews.dto.pb;

import com.zallemex.news.jiecaonews.pojo.CommentParams;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.pojo.ReminderItem;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.pojo.message.ArticleInfo;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.PbUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PbItemConverter {
    private final static String TAG = "PBTransfer";

    /**
     * Copies a comment's fields one to one, except that the article, user and target-user ids come
     * from PbUtil helpers rather than direct getters; pbComment must be non-null.
     */
    public static CommentParams toCommentItem(PBAboutComment.PBComment pbComment) {
        CommentParams item = new CommentParams();

        item.id = pbComment.getId();

        item.targetArticleId = PbUtil.getTargetArticleId(pbComment);
        item.userId = PbUtil.getUserId(pbComment);
        item.userNickName = pbComment.getUserNickname();
        item.userIcon = pbComment.getUserIcon();
        item.targetUserId = PbUtil.getTargetUserId(pbComment);
        item.targetUserNickName = pbComment.getTargetUserNickname();
        item.content = pbComment.getContent();
        item.isAuthor = pbComment.getIsAuthor();
        item.createTime = pbComment.getCreateTime();
        item.isAnonymous = pbComment.getIsAnonymity();

        return item;
    }

    /**
     * appCreateTime is the current device time formatted with the caller's sdf, so it records when
     * the item was converted, not a server time. isReaded starts at 0, locked takes isRecommended
     * and timestamp takes the hot grade.
     */
    public static NewsListItem toNewsListItem(PBAboutArticle.PBArticle pbArticle, SimpleDateFormat sdf) {
        final NewsListItem item = new NewsListItem();
        item.setAppCreateTime(sdf.format(new Date()));
        item.setCoverUrl(pbArticle.getIcon());
        item.setId(PbUtil.getArticleId(pbArticle));
        item.setIntro(pbArticle.getIntro());
        item.setIsReaded(0);
        item.setPublishTime(pbArticle.getPublishTime());
        item.setTitle(pbArticle.getTitle());
        item.setShareNum(pbArticle.getShareNum());
        item.setSeriesName(pbArticle.getSeriesName());
        item.setSeriesId(pbArticle.getSeriesId());
        item.setMediaShareUrl(pbArticle.getAudioShareUrl());
        item.setAudioUrl(pbArticle.getAudioUrl());
        item.setLocked(pbArticle.getIsRecommended());
        item.setIsSubscribed(pbArticle.getIsSubscribed());
        item.setTimestamp(pbArticle.getHotGrade());
        Logger.debug(TAG, pbArticle.getTitle() + ":" + "isRecommended=" + pbArticle.getIsRecommended()
                + ", isSubscribed="+pbArticle.getIsSubscribed()+", hotgrade="+pbArticle.getHotGrade());
        return item;
    }

    /**
     * Maps a headline onto ReminderItem slots. link holds the icon, desc the picture, tag the raw
     * title, time the series id, extra the series name, state the subscription flag and userId the
     * headline id, while title comes from PbUtil.getHeadlineTitle.
     */
    public static ReminderItem toHeadPicItem(PBAboutHeadline.PBHeadline pbItem) {
        ReminderItem msg = new ReminderItem();
        msg.setType(pbItem.getTargetType());
        msg.setLink(pbItem.getIcon());
        msg.setTitle(PbUtil.getHeadlineTitle(pbItem));
        msg.setDesc(pbItem.getPic());
        msg.setTag(pbItem.getTitle());
        msg.setTime(pbItem.getSeriesId());
        msg.setExtra(pbItem.getSeriesName());
        msg.setState(pbItem.getIsSubscribed());
        msg.setUserId(pbItem.getId());
        Logger.debug(TAG, pbItem.getTitle() + ":" + "isSubscribed="+pbItem.getIsSubscribed());
        return msg;
    }

    /**
     * Same mapping as the feed overload but for a collected article: isReaded is set to 1 and no
     * timestamp is set. Every field is read through getArticle, so pbArticle must be non-null.
     */
    public static NewsListItem toNewsListItem(PBAboutArticle.PBCollectArticle pbArticle, SimpleDateFormat sdf) {
        final NewsListItem item = new NewsListItem();
        item.setAppCreateTime(sdf.format(new Date()));
        item.setCoverUrl(pbArticle.getArticle().getIcon());
        item.setId(PbUtil.getArticleId(pbArticle.getArticle()));
        item.setIntro(pbArticle.getArticle().getIntro());
        item.setIsReaded(1);
        item.setPublishTime(pbArticle.getArticle().getPublishTime());
        item.setTitle(pbArticle.getArticle().getTitle());
        item.setShareNum(pbArticle.getArticle().getShareNum());
        item.setSeriesName(pbArticle.getArticle().getSeriesName());
        item.setSeriesId(pbArticle.getArticle().getSeriesId());
        item.setMediaShareUrl(pbArticle.getArticle().getAudioShareUrl());
        item.setAudioUrl(pbArticle.getArticle().getAudioUrl());
        item.setIsSubscribed(pbArticle.getArticle().getIsSubscribed());
        item.setLocked(pbArticle.getArticle().getIsRecommended());
        Logger.debug(TAG, pbArticle.getArticle().getTitle() + ":" + "isRecommended=" + pbArticle.getArticle().getIsRecommended()
                + ", isSubscribed="+pbArticle.getArticle().getIsSubscribed()+", hotgrade="+pbArticle.getArticle().getHotGrade());
        return item;
    }

    /**
     * Chooses the concrete class from pbMsg.getType(). Types 1 and 4 to 7 become TimedRecord, 8
     * becomes ArticlePraiseMsgItem, 9 becomes UserArticleInfo and 10 becomes ArticleInfo. Any
     * other type, for example 2 or 3, returns null before the common fields are filled, so callers
     * must skip null results. Each branch copies its type-specific sub-message, then the shared
     * fields are set on whatever object was built.
     */
    public static com.zallemex.news.jiecaonews.pojo.message.ArticleBase toBaseMessageItem(PBAboutMsg.PBMsg pbMsg) {
        Logger.debug(TAG, "raw pb data:" + "\n" + pbMsg.toString());
        com.zallemex.news.jiecaonews.pojo.message.ArticleBase msg = null;
        switch (pbMsg.getType()) {
            // comment
            case 1: {
                com.zallemex.news.jiecaonews.pojo.message.TimedRecord cmt = new com.zallemex.news.jiecaonews.pojo.message.TimedRecord();
                msg = cmt;
                // Comment messages take time from getCmtTime and the article id from the encoded
                // id. The UGC branches below read getCreateTime instead, and types 5 and 6 read
                // getTargetArtId.
                PBAboutMsg.PBCmtMsg src = pbMsg.getCmtMsg();
                cmt.timestamp = src.getCmtId();
                cmt.time = src.getCmtTime();
                cmt.articleId = src.getEncodedArtId();
                cmt.userId = src.getUserId();
                cmt.nickname = src.getUserNickname();
                cmt.age = src.getUserAge();
                cmt.gender = src.getUserGender();
                cmt.quotedContent = src.getTargetCmtContent();
                // Anonymity is kept twice: as a boolean here and as the raw value in userType
                // below.
                cmt.isAnonymous = pbMsg.getIsAnonymous() == 1;
            }
            break;
            // comment praise
            case 4: {
                com.zallemex.news.jiecaonews.pojo.message.TimedRecord cmt = new com.zallemex.news.jiecaonews.pojo.message.TimedRecord();
                msg = cmt;
                PBAboutMsg.PBCmtPraiseMsg src = pbMsg.getCmtPraiseMsg();
                cmt.timestamp = src.getCmtId();
                cmt.time = src.getCmtTime();
                cmt.articleId = src.getEncodedArtId();
                cmt.userId = src.getUserId();
                cmt.nickname = src.getUserNickname();
                cmt.age = src.getUserAge();
                cmt.gender = src.getUserGender();
                cmt.quotedContent = src.getTargetCmtContent();
                // As in every branch that sets it, only the value 1 counts as anonymous; 0, 2 or
                // any other value gives false.
                cmt.isAnonymous = pbMsg.getIsAnonymous() == 1;
            }
            break;
            // UGC comment
            case 5: {
                com.zallemex.news.jiecaonews.pojo.message.TimedRecord cmt = new com.zallemex.news.jiecaonews.pojo.message.TimedRecord();
                msg = cmt;
                PBAboutMsg.PBUGCCmtMsg src = pbMsg.getUgcCmtMsg();
                cmt.timestamp = src.getCmtId();
                cmt.time = src.getCreateTime();
                cmt.articleId = src.getTargetArtId();
                cmt.userId = src.getUserId();
                cmt.nickname = src.getNickName();
                cmt.age = src.getUserAge();
                cmt.gender = src.getUserGender();
                // For type 5 quotedContent holds the comment's own text, while type 6 below quotes
                // the praised target content.
                cmt.quotedContent = src.getCmtContent();
                cmt.isAnonymous = pbMsg.getIsAnonymous() == 1;
            }
            break;
            // UGC comment praise
            case 6: {
                com.zallemex.news.jiecaonews.pojo.message.TimedRecord cmt = new com.zallemex.news.jiecaonews.pojo.message.TimedRecord();
                msg = cmt;
                PBAboutMsg.PBUGCCmtPraiseMsg src = pbMsg.getUgcCmtPraiseMsg();
                cmt.timestamp = src.getCmtId();
                cmt.time = src.getCreateTime();
                cmt.articleId = src.getTargetArtId();
                cmt.userId = src.getUserId();
                cmt.nickname = src.getNickName();
                cmt.age = src.getUserAge();
                cmt.gender = src.getUserGender();
                cmt.quotedContent = src.getTargetContent();
                cmt.isAnonymous = pbMsg.getIsAnonymous() == 1;
            }
            break;
            // UGC article reply
            case 7: {
                com.zallemex.news.jiecaonews.pojo.message.TimedRecord cmt = new com.zallemex.news.jiecaonews.pojo.message.TimedRecord();
                msg = cmt;
                PBAboutMsg.PBUGCArticleReplyMsg src = pbMsg.getUgcArtReplyMsg();
                cmt.timestamp = src.getCmtId();
                cmt.time = src.getCreateTime();
                cmt.articleId = src.getEncodedArtId();
                cmt.userId = src.getUserId();
                cmt.nickname = src.getNickName();
                cmt.age = src.getUserAge();
                cmt.gender = src.getUserGender();
                cmt.quotedContent = src.getArticleContent();
                // Types 7 and 8 also carry the article image as thumbUrl.
                cmt.thumbUrl = src.getArticleImg();
                cmt.isAnonymous = pbMsg.getIsAnonymous() == 1;
            }
            break;
            // UGC article praise
            case 8: {
                // Unlike the TimedRecord branches, this branch copies no comment id into
                // timestamp.
                com.zallemex.news.jiecaonews.pojo.message.ArticlePraiseMsgItem cmt = new com.zallemex.news.jiecaonews.pojo.message.ArticlePraiseMsgItem();
                msg = cmt;
                PBAboutMsg.PBUGCArticlePraiseMsg src = pbMsg.getUgcArtPraiseMsg();
                cmt.time = src.getCreateTime();
                cmt.articleId = src.getEncodedArtId();
                cmt.userId = src.getUserId();
                cmt.nickname = src.getNickName();
                cmt.age = src.getUserAge();
                cmt.gender = src.getUserGender();
                cmt.quotedContent = src.getArticleContent();
                cmt.thumbUrl = src.getArticleImg();
                cmt.isAnonymous = pbMsg.getIsAnonymous() == 1;
            }
            break;
            // UGC article reward
            case 9: {
                // Reward fields land in reused UserArticleInfo slots. articleId holds the user id,
                // status the gender, likeCount the amount, coverUrl the encoded article id and
                // level the reward type, and the related user becomes author through
                // UserProfile.fromProfile.
                com.zallemex.news.jiecaonews.pojo.message.UserArticleInfo article = new com.zallemex.news.jiecaonews.pojo.message.UserArticleInfo();
                msg = article;
                PBAboutMsg.PBUGCArticleRewardMsg pb = pbMsg.getUgcArtRewardMsg();
                article.articleId = pb.getUserId();
                article.nickname = pb.getNickName();
                article.status = pb.getUserGender();
                article.age = pb.getUserAge();
                article.likeCount = pb.getAmount();
                article.coverUrl = pb.getEncodedArtId();
                article.level = pb.getType();
                article.author = UserProfile.fromProfile(pb.getRelatedUser());
            }
            break;
            // UGC follow
            case 10: {
                // Follow messages reuse ArticleInfo: articleId holds the message's user id, title
                // the nickname, commentCount the gender and viewCount the age.
                com.zallemex.news.jiecaonews.pojo.message.ArticleInfo article = new ArticleInfo();
                msg = article;
                PBAboutMsg.PBUGCRelationFollowMsg pb = pbMsg.getUgcRelationFollowMsg();
                article.articleId = pb.getUserId();
                article.title = pb.getNickName();
                article.commentCount = pb.getUserGender();
                article.viewCount = pb.getUserAge();
            }
            break;
            default: {
                return null;
            }
        }
        msg.content = pbMsg.getContent();
        msg.msgType = pbMsg.getType();
        // Only a time that the branch left null is replaced. Types 9 and 10 assign no time of
        // their own, so they rely on this fallback to the top-level message time.
        if (msg.time == null) {
            msg.time = pbMsg.getMsgTime();
        }
        msg.avatarUrl = pbMsg.getIcon();
        msg.id = pbMsg.getId();
        // userType keeps the raw anonymity value, so values other than 0 and 1 survive here even
        // where isAnonymous folds them to false.
        msg.userType = pbMsg.getIsAnonymous();
        return msg;
    }

    /**
     * Copies a feed article into differently named slots. intro takes the cover, tag the content,
     * isReaded the recommended flag, duration the index and position the praise count, and both
     * likeCount and commentCount take the comment count.
     */
    public static FeedNewsItem toFeedNewsItem(PBAboutFeedArticle.PBFeedArticle pbFeedArticle) {
        FeedNewsItem item = new FeedNewsItem();
        item.id = pbFeedArticle.getId();
        item.title = pbFeedArticle.getTitle();
        item.type = pbFeedArticle.getType();
        item.intro = pbFeedArticle.getCover();
        item.coverUrl = pbFeedArticle.getIcon();
        item.audioUrl = pbFeedArticle.getMediaUrl();
        item.tag = pbFeedArticle.getContent();
        item.likeCount = pbFeedArticle.getCommentNum();
        item.readCount = pbFeedArticle.getCollectNum();
        item.commentCount = pbFeedArticle.getCommentNum();
        item.seriesId = pbFeedArticle.getSeriesId();
        item.seriesName = pbFeedArticle.getSeriesName();
        item.isReaded = pbFeedArticle.getIsRecommended();
        item.mediaShareUrl = pbFeedArticle.getMediaShareUrl();
        item.publishTime = pbFeedArticle.getPublishTime();
        item.duration = pbFeedArticle.getIndex();
        item.shareCount = pbFeedArticle.getShareNum();
        // Two int flags become booleans through != 0, so any non-zero value, such as 1 or 2, means
        // true; playCount keeps the raw lock value alongside.
        item.playable = pbFeedArticle.getIsLock() != 0;
        item.playCount = pbFeedArticle.getIsLock();
        item.cover2 = pbFeedArticle.getVideoId();
        item.shareUrl = pbFeedArticle.getVideoUrl();
        item.source = pbFeedArticle.getVideoPoster();
        item.position = pbFeedArticle.getPraiseNum();
        item.pinned = pbFeedArticle.getHasPraised() != 0;

        return item;
    }

    /**
     * Returns null when the wrapper is null or carries no article, so callers must check the
     * result. It copies the same fields as the plain overload except position and pinned, which
     * keep FeedNewsItem's defaults.
     */
    public static FeedNewsItem toFeedNewsItem(PBAboutFeedArticle.PBCollectFeedArticle pbFeedArticle) {
        FeedNewsItem item = null;
        if (pbFeedArticle != null && pbFeedArticle.hasArticle()) {
            item = new FeedNewsItem();
            PBAboutFeedArticle.PBFeedArticle article = pbFeedArticle.getArticle();
            item.id = article.getId();
            item.title = article.getTitle();
            item.type = article.getType();
            item.intro = article.getCover();
            item.coverUrl = article.getIcon();
            item.audioUrl = article.getMediaUrl();
            item.tag = article.getContent();
            item.likeCount = article.getCommentNum();
            item.readCount = article.getCollectNum();
            item.commentCount = article.getCommentNum();
            item.seriesId = article.getSeriesId();
            item.seriesName = article.getSeriesName();
            item.isReaded = article.getIsRecommended();
            item.mediaShareUrl = article.getMediaShareUrl();
            item.publishTime = article.getPublishTime();
            item.duration = article.getIndex();
            item.shareCount = article.getShareNum();
            item.playable = article.getIsLock() != 0;
            item.playCount = article.getIsLock();
            item.cover2 = article.getVideoId();
            item.shareUrl = article.getVideoUrl();
            item.source = article.getVideoPoster();
        }
        return item;
    }

}
