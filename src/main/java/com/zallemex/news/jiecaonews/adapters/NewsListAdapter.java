/*
 * Backs a list of news items with two view types, chosen by whether an item has an audio URL.
 * `ViewHolderFactory` builds or reuses the item view for that type, and each view is given the
 * current edit mode and bound to its item. Subclasses such as `CollectionAdapter` reach items
 * through `getNewsItem` and the protected `activity`.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.util.ViewHolderFactory;
import com.zallemex.news.jiecaonews.util.view.BaseNewsItemView;

import java.util.ArrayList;

/**
 * Main List Adapter
 */
public class NewsListAdapter extends BaseAdapter {

    private final static String TAG = "MainListAdapter";

    private ArrayList<NewsListItem> items;
    protected Activity activity;
    private boolean editMode;
    private final int viewTypeCount = 2;

    public NewsListAdapter(Activity activity, ArrayList<NewsListItem> items){
        this.items = items;
        this.activity = activity;
    }

    /**
     * Sets whether the items are shown in edit mode.
     * @param editMode
     */
    public void setEditMode(boolean editMode){
        // This does not notify the list, so the new mode reaches only rows bound after the call.
        this.editMode = editMode;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty audio URL gives type 0 and any other gives type 1; this must stay within
        // `viewTypeCount`.
        return TextUtils.isEmpty(getNewsItem(position).getAudioUrl()) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        BaseNewsItemView viewHolder = ViewHolderFactory.create(type, convertView, activity);
        // When the factory returns null, `convertView` is returned as it was passed in.
        if(viewHolder != null){
            viewHolder.setEditMode(editMode);
            viewHolder.bind(position, getNewsItem(position));
            convertView = viewHolder.getRootView();
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getNewsItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public NewsListItem getNewsItem(int index){
        return items.get(index);
    }
}
