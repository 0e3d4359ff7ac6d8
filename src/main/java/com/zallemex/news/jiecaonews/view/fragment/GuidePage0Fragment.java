/*
 * Inflates the first guide page and gives ResourceFragment what it asks for: the view ids listed
 * in getSpanCounts and the page's root id, guide_page0.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.R;

public class GuidePage0Fragment extends ResourceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_page0, container, false);
    }

    /**
     * Returns view ids, not counts, in a fixed order: the three person views, the dialog, then the
     * text view.
     */
    @Override
    public int[] getSpanCounts() {
        return new int[] {
                R.id.guide0_person1,
                R.id.guide0_person2,
                R.id.guide0_person3,
                R.id.guide0_person2_dialog,
                R.id.guide1_text};
    }

    @Override
    public int getLayoutId() {
        return R.id.guide_page0;
    }
}
