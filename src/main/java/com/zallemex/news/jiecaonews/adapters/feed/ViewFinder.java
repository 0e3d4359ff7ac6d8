/*
 * Caches child views of a view by keeping a SparseArray from id to child in that view's tag, so
 * repeated calls skip findViewById.
 */
package com.zallemex.news.jiecaonews.adapters.feed;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findCachedView(View view, int resId) {
        // The tag must be null or a SparseArray set here; a tag set by other code, such as a
        // ListViewHolder, fails this cast.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if(viewHolder == null) {
            viewHolder = new SparseArray<>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(resId);
        if(childView == null) {
            childView = view.findViewById(resId);
            viewHolder.put(resId, childView);
        }
        return (T) childView;
    }
}
