package com.zallemex.news.jiecaonews.util;

import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;

/**
 * EventBus payload. Types: 1 menu tap / scroll to top, 2 local UGC store changed, 3 UGC item
 * updated, 4 comment deleted (contentId), 5 publish failed, 6 publish done, 7 article unlocked,
 * 8 audio item clicked, 9 playback state changed, 10 login success, 11 logout.
 */
public class EventMessage {

    public int type;
    public Object data;
    public FeedNewsItem feedItem;
    public UgcContentItem content;
    public String msg;
    public String contentId;

    public EventMessage setType(int type) {
        this.type = type;
        return this;
    }
}
