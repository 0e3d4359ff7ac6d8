/*
 * Shows the danmu guide screen, records in AppSettings that it has been shown, and closes it when
 * the got-it button is tapped.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.AppSettings;

public class DanmuGuideFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_danmu_guide, null);
        ((Button) viewRoot.findViewById(R.id.got_it)).setOnClickListener(this);
        // The flag is set as soon as the view is built, so the guide counts as seen even if the
        // user leaves without pressing the button.
        AppSettings.setDanmuGuideShown(getActivity(), true);
        return viewRoot;
    }

    /**
     * Removes this fragment with a slide animation, then also pops the back stack.
     */
    @Override
    public void onClick(View v) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom)
                .remove(this)
                .commit();
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
