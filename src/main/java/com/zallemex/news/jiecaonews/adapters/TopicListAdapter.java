/*
 * Shows each topic as a row with a circular icon and a name. Row inflation and recycling go
 * through ListViewHolder, which receives the convertView and layout, and the view returned is the
 * one the holder reports.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.feed.ListViewHolder;
import com.zallemex.news.jiecaonews.pojo.TopicItem;
import com.zallemex.news.jiecaonews.util.ImageOptions;

import java.util.List;

public class TopicListAdapter extends BaseAdapter {
    private List<TopicItem> topics;
    private Context context;

    public TopicListAdapter(Context context, List<TopicItem> topics) {
        this.topics = topics;
        this.context = context;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is looked up with the context from the constructor, and child views are found
        // through it instead of on the row directly.
        ListViewHolder holder = ListViewHolder.obtain(context,convertView,parent,R.layout.layout_topic_item,position);
        TopicItem item = (TopicItem) getItem(position);
        ImageView topicIcon = (ImageView) holder.findView(R.id.iv_topic);
        TextView topicName = (TextView) holder.findView(R.id.tv_topic);
        // Loads the icon URL with the circular display options shared with other adapters,
        // straight through the image loader singleton.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.getIcon(),topicIcon,ImageOptions.circleOptions());
        topicName.setText(item.getName());
        return holder.getConvertView();
    }
}
