/*
 * Inflates a guide page whose start button leaves the guide, and gives ResourceFragment the view
 * ids listed in getSpanCounts and the page's root id, guide_page4. The button only has an effect
 * when the page is hosted by GuideV2Activity, whose openMain it calls.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.view.activity.GuideV2Activity;

public class GuidePage4Fragment extends ResourceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_page4, container, false);
        // If the fragment is detached or hosted by any other activity, a tap on start does
        // nothing.
        view.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null &&
                        getActivity() instanceof GuideV2Activity) {
                    ((GuideV2Activity) getActivity()).openMain();
                }
            }
        });

        return view;
    }


    /**
     * Returns the main content view followed by the four corner views.
     */
    @Override
    public int[] getSpanCounts() {
        return new int[] {
                R.id.main_content,
                R.id.guide4_left_top_corner,
                R.id.guide4_right_top_corner,
                R.id.guide4_left_bottom_corner,
                R.id.guide4_right_bottom_corner
        };
    }

    @Override
    public int getLayoutId() {
        return R.id.guide_page4;
    }

}
