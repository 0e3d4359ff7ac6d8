/*
 * Backs a list view of search results. Rows use layout_search_result_item, are reused through
 * ListViewHolder.obtain with the recycled convertView, and show each result's title.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.feed.ListViewHolder;
import com.zallemex.news.jiecaonews.pojo.SearchResult;

import java.util.List;

/**
 * One row per search result, showing its title. The count equals the size of the list given.
 */
public class SearchResultAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list reference is kept, so changes made to it by the caller appear after
     * notifyDataSetChanged.
     */
    private List<SearchResult> results;

    public SearchResultAdapter(Context context, List<SearchResult> results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids do not follow items when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position is passed along with the recycled convertView, and the holder's convert
        // view is what the method returns.
        ListViewHolder holder = ListViewHolder.obtain(context, convertView, parent, R.layout.layout_search_result_item, position);
        TextView title = holder.findView(R.id.title);
        title.setText(results.get(position).title);
        return holder.getConvertView();
    }
}
