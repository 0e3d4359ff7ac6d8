/*
 * Adds a selection mode to the news list. `getView` offsets the view type by `viewTypeCount` so
 * that `ViewHolderFactory` builds a selectable item view. When selection is on, that view shows a
 * checkbox whose state comes from `selectedPositions`. `setSelectMode`, `toggleSelection` and
 * `getSelectedIds` share that position-keyed map, and `getSelectedIds` turns the checked positions
 * into item ids.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ViewHolderFactory;
import com.zallemex.news.jiecaonews.util.view.BaseNewsItemView;

import java.util.ArrayList;

public class CollectionAdapter extends NewsListAdapter {

    private final int viewTypeCount = 2;
    private boolean selectMode;
    private SparseBooleanArray selectedPositions;

    public CollectionAdapter(Activity activity, ArrayList<NewsListItem> items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The offset maps the parent's types to separate factory types: a plain item goes from 0
        // to 2 and an audio item from 1 to 3.
        int type = getItemViewType(position) + viewTypeCount;
        BaseNewsItemView viewHolder = ViewHolderFactory.create(type, convertView, activity);
        if (viewHolder != null) {
            viewHolder.bind(position, getNewsItem(position));
            convertView = viewHolder.getRootView();
        }

        // The cast requires the factory to return a `SelectableItem` for types 2 and 3.
        BaseNewsItemView.SelectableItem selectableViewHolder = (BaseNewsItemView.SelectableItem) viewHolder;
        if(selectMode){
            selectableViewHolder.setCheckBoxVisibility(View.VISIBLE);
            selectableViewHolder.setChecked(selectedPositions.get(position, false));
        } else {
            selectableViewHolder.setCheckBoxVisibility(View.GONE);
        }
        return convertView;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // The map is created the first time selection mode is enabled and cleared, not dropped,
        // when it is disabled, so re-entering selection mode starts with nothing checked.
        if (selectMode && selectedPositions == null) {
            selectedPositions = new SparseBooleanArray(getCount());
        } else if (!selectMode && selectedPositions != null) {
            selectedPositions.clear();
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position){
        if(selectedPositions != null){
            // An absent position counts as unchecked, so the first toggle checks it.
            selectedPositions.put(position, !selectedPositions.get(position, false));
            notifyDataSetChanged();
        }
    }

    public ArrayList<String> getSelectedIds(){
        ArrayList<String> ids = new ArrayList<>();
        for(int i = 0; i < getCount(); i++){
            // Unchecked positions default to false, and the ids come out in list position order.
            if(selectedPositions.get(i)){
                NewsListItem item = getNewsItem(i);
                ids.add(item.getId());
                Logger.debug("CollectionAdapter", "position=" + i);
            }
        }
        return ids;
    }
}
