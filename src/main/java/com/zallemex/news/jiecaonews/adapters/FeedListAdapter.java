/*
 * Renders a list of feed items, choosing a `FeedItemHolder` subclass by the numeric `item.type`.
 * `getViewTypeCount` is not overridden, so `BaseAdapter`'s single type lets the list hand back any
 * recycled row. For that reason each case reuses `convertView` only when its tag is the holder
 * class it needs, and otherwise creates a new holder and view. A recycled row that held a
 * `FeedVideoItem` has its video stopped first. The rank number (when `showIndex` is on) and the
 * `channel` are then applied through the chosen holder.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zallemex.news.jiecaonews.adapters.feed.AudioBigItemHolder;
import com.zallemex.news.jiecaonews.adapters.feed.AudioNormalItemHolder;
import com.zallemex.news.jiecaonews.adapters.feed.BaiduAdItemHolder;
import com.zallemex.news.jiecaonews.adapters.feed.BannerAdItemHolder;
import com.zallemex.news.jiecaonews.adapters.feed.FeedItemHolder;
import com.zallemex.news.jiecaonews.adapters.feed.FeedVideoItem;
import com.zallemex.news.jiecaonews.adapters.feed.NativeAdItemHolder;
import com.zallemex.news.jiecaonews.adapters.feed.SinglePictureItemHolder;
import com.zallemex.news.jiecaonews.adapters.feed.TextNormalItemHolder;
import com.zallemex.news.jiecaonews.adapters.feed.TextShortItemHolder;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

import java.util.List;

/**
 * 新闻列表的Adapter，按item的type选择对应的holder。
 */
public class FeedListAdapter extends BaseAdapter {
    private Context context;
    private List<FeedNewsItem> items;
    private boolean showIndex = false;
    private String channel;

    public FeedListAdapter(Context context, List<FeedNewsItem> items, String channel) {
        this.context = context;
        this.items = items;
        this.channel = channel;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FeedItemHolder holder;
        FeedNewsItem item = items.get(position);
        // The video is stopped before the row is rebound even when the next item is also a video,
        // so playback from the previous item does not carry over.
        if(convertView != null && convertView.getTag() != null && convertView.getTag() instanceof FeedVideoItem){
            FeedVideoItem videoItem = (FeedVideoItem)convertView.getTag();
            videoItem.stopVideo();
        }
        // Codes 12 and 13 share one holder, and any code not listed falls to
        // `TextNormalItemHolder`.
        switch (item.type) {
            case 12:
            case 13:
                if(convertView != null && convertView.getTag() instanceof SinglePictureItemHolder)
                    holder = (SinglePictureItemHolder) convertView.getTag();
                else {
                    holder = new SinglePictureItemHolder();
                    convertView = holder.createView(context);
                }
                break;
            case 11:
                if(convertView != null && convertView.getTag() instanceof TextShortItemHolder){
                    holder = (FeedItemHolder)convertView.getTag();
                } else {
                    holder = new TextShortItemHolder();
                    convertView = holder.createView(context);
                }
                break;
            case 20:
                if(convertView != null && convertView.getTag() instanceof AudioNormalItemHolder){
                    holder = (FeedItemHolder) convertView.getTag();
                } else{
                    holder = new AudioNormalItemHolder();
                    convertView = holder.createView(context);
                }
                break;
            case 21:
                if(convertView != null && convertView.getTag() instanceof AudioBigItemHolder){
                    holder = (FeedItemHolder)convertView.getTag();
                } else {
                    holder = new AudioBigItemHolder();
                    convertView = holder.createView(context);
                }
                break;
            case 31:
                if (convertView != null && convertView.getTag() instanceof FeedVideoItem) {
                    holder = (FeedVideoItem) convertView.getTag();
                } else {
                    holder = new FeedVideoItem();
                    convertView = holder.createView(context);
                }
                break;

            case 41:
                if(convertView != null && convertView.getTag() instanceof NativeAdItemHolder){
                    holder = (NativeAdItemHolder)convertView.getTag();
                }
                else{
                    holder = new NativeAdItemHolder();
                    convertView = holder.createView(context);
                }
                ((NativeAdItemHolder) holder).adHolderView.setVisibility(View.VISIBLE);
                break;
            case 42:
                if(convertView != null && convertView.getTag() instanceof BannerAdItemHolder){
                    holder = (BannerAdItemHolder)convertView.getTag();
                } else {
                    holder = new BannerAdItemHolder();
                    convertView = holder.createView(context);
                }
                break;
            case 43:
                if(convertView != null && convertView.getTag() instanceof BaiduAdItemHolder){
                    holder = (BaiduAdItemHolder)convertView.getTag();
                } else {
                    holder = new BaiduAdItemHolder();
                    convertView = holder.createView(context);
                }
                break;
            case 64: // 外链广告
                if(convertView != null && convertView.getTag() instanceof NativeAdItemHolder){
                    holder = (NativeAdItemHolder)convertView.getTag();
                }
                else{
                    holder = new NativeAdItemHolder();
                    convertView = holder.createView(context);
                }
                ((NativeAdItemHolder) holder).adHolderView.setVisibility(View.GONE);
                // This event is logged with the item id every time a type-64 row is bound,
                // including each time it scrolls back into view.
                EventTracker.logEventWithPairs(context, "List外部链接广告展示", "广告ID", item.id);
                break;
            default:
                if(convertView != null && convertView.getTag() instanceof TextNormalItemHolder){
                    holder = (FeedItemHolder)convertView.getTag();
                }
                else {
                    holder = new TextNormalItemHolder();
                    convertView = holder.createView(context);
                }
                break;
        }
        // The rank is 1-based, so the first row shows 1.
        if(showIndex){
            holder.setRankNumber(position + 1);
        }
        // Binding comes after `setRankNumber`, so the holder already has its rank when it fills in
        // the item.
        holder.bindData(context, item, channel);
        return convertView;
    }

    /**
     * 设置是否显示Item的Index。
     * @param showIndex true表示显示index，否则不显示index。
     */
    public void setShowIndex(boolean showIndex){
        // This does not notify the list, so it affects only rows bound after the call.
        this.showIndex = showIndex;
    }
}
