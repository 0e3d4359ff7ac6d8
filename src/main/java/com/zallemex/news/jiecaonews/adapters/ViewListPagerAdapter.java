/*
 * Pager adapter where each page object is the page view itself, added to the pager on instantiate
 * and removed on destroy.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a fixed list of page views.
 */
public class ViewListPagerAdapter extends PagerAdapter {
    private List<View> pageViews;

    public ViewListPagerAdapter(List<View> pageViews) {
        this.pageViews = pageViews;
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view as the page object, so an identity check matches them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pageViews.get(position);
        // A view may have only one parent, so destroyItem's removal lets the same view be added
        // again later.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
