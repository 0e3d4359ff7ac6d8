/*
 * A list adapter that always reports zero items, so a list bound to it shows no rows. Its item, id
 * and view methods return placeholder values that a list only asks for within the count.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class EmptyListAdapter extends BaseAdapter {
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
