/*
 * Inflates the second guide page and gives ResourceFragment the view ids listed in getSpanCounts
 * and the page's root id, guide_page1.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.R;

public class GuidePage1Fragment extends ResourceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_page1, container, false);
    }


    /**
     * Returns view ids rather than counts, in a fixed order: the two person views, their dialogs,
     * then the text view.
     */
    @Override
    public int[] getSpanCounts() {
        return new int[] {
                R.id.guide1_person2,
                R.id.guide1_person1,
                R.id.guide1_person1_dialog,
                R.id.guide1_person2_dialog,
                R.id.guide1_text
        };
    }

    @Override
    public int getLayoutId() {
        return R.id.guide_page1;
    }
}
