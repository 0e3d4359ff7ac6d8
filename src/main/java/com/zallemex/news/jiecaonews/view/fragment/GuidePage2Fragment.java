/*
 * Inflates the third guide page and gives ResourceFragment the view ids listed in getSpanCounts
 * and the page's root id, guide_page2.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.R;

public class GuidePage2Fragment extends ResourceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_page2, container, false);
    }


    /**
     * Returns seven view ids in a fixed order: the person views first, then their hearts, then
     * their arrows, then the text view.
     */
    @Override
    public int[] getSpanCounts() {
        return new int[] {
                R.id.guide2_person2,
                R.id.guide2_person1,
                R.id.guide2_person2_heart,
                R.id.guide2_person1_heart,
                R.id.guide2_person2_arrow,
                R.id.guide2_person1_arrow,
                R.id.guide1_text
        };
    }

    @Override
    public int getLayoutId() {
        return R.id.guide_page2;
    }
}
