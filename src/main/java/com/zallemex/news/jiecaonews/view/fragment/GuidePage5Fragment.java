/*
 * Inflates the last guide page. It reports no views through getSpanCounts, only its root id,
 * guide_page5.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.R;

public class GuidePage5Fragment extends ResourceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_page5, container, false);
    }

    /**
     * An empty array, so ResourceFragment receives no view ids from this page.
     */
    @Override
    public int[] getSpanCounts() {
        return new int[] {};
    }

    @Override
    public int getLayoutId() {
        return R.id.guide_page5;
    }
}
