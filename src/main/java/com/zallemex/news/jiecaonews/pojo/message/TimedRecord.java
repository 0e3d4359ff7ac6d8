/*
 * Adds a long timestamp to an ArticlePraiseMsgItem record.
 */
package com.zallemex.news.jiecaonews.pojo.message;

public class TimedRecord extends ArticlePraiseMsgItem {
    public long timestamp;
}
