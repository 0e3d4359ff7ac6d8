/*
 * Reuses a list row's inflated layout through the row's tag and caches child views by id, so each
 * id is looked up with findViewById once per row. obtain is the entry point; findView and
 * getConvertView then read from that row.
 */
package com.zallemex.news.jiecaonews.adapters.feed;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ListViewHolder {

	private final SparseArray<View> views;
	private View convertView;

	private ListViewHolder(Context context, ViewGroup parent, int layoutId,
	        int position) {
		this.views = new SparseArray<View>();
		// Inflated against the parent for its layout params but not attached; the list attaches
		// the row itself.
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		convertView.setTag(this);
	}

	/**
	 * A non-null convertView must come from obtain, because its tag is cast to ListViewHolder.
	 * layoutId is then ignored, so reused rows must share one layout.
	 */
	public static ListViewHolder obtain(Context context, View convertView,
	        ViewGroup parent, int layoutId, int position) {
		if (convertView == null) {
			return new ListViewHolder(context, parent, layoutId, position);
		} else {
			return (ListViewHolder) convertView.getTag();
		}
	}

	/**
	 * 通过viewId获取控件
	 * 
	 * @param viewId
	 */
	public <T extends View> T findView(int viewId) {
		View view = views.get(viewId);
		// A failed lookup stores null, which the next call treats as a miss and searches again.
		if (view == null) {
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (T) view;
	}

	public View getConvertView() {
		return convertView;
	}
}
