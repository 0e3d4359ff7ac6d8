/*
 * Bottom bar with one follow button for a single series, whose id and name come from the fragment
 * arguments. The button state is read from the shared ListenerRegistry subscription set. When a
 * logged-in user taps it, the button flips at once and a SeriesSubscribeTask is submitted. As that
 * task's listener, this fragment records the new state in the registry on success, or resets the
 * button from the registry on failure. Logged-out users are sent to login instead.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.subscribe.SeriesSubscribeTask;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.ListenerRegistry;
import com.zallemex.news.jiecaonews.util.ToastUtils;

public class SeriesBottomBarFragment extends Fragment implements View.OnClickListener, SeriesSubscribeTask.Listener {
    private ImageButton subscribeButton;

    private long seriesId;
    private String seriesName;

    public SeriesBottomBarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        if (b != null) {
            // Without arguments seriesId stays 0 and seriesName null. The keys must be exactly
            // "seriesId" and "seriesname", which differ in case.
            seriesId = b.getLong("seriesId");
            seriesName = b.getString("seriesname");
        }
        View root = inflater.inflate(R.layout.fragment_series_bottom_bar, null);
        subscribeButton = (ImageButton) root.findViewById(R.id.subscribe);
        // The button's first state comes from the registry, not from the arguments.
        boolean isSubscribed = ListenerRegistry.getInstance().isSubscribed(seriesId);
        updateSubscribeButton(isSubscribed);
        subscribeButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.subscribe:
                toggleSubscribe(seriesId);
                break;
        }
    }

    private void toggleSubscribe(long sid){
        // The toggle direction comes from the registry, not from the button's current background.
        boolean isSubscribed = ListenerRegistry.getInstance().isSubscribed(sid);
        if(!AccountManager2.getUserAccount(getActivity()).isValid()){
            AnalyticsEvents.logEvent(getActivity(), "CLICK_SUBSCRIBE_WITH_UNLOGIN");
            KeyboardUtils.showLogin(getActivity());
        }else{
            boolean subscribe = !isSubscribed;
            AnalyticsEvents.logEvent(getActivity(), subscribe ? "CLICK_SUBSCRIBE_SERIES" : "CLICK_UNSUBSCRIBE_SERIES");
            // Position 0 is passed because the fragment has one button; neither callback here uses
            // it.
            SeriesSubscribeTask subscribeTask = new SeriesSubscribeTask(0, sid, subscribe);
            subscribeTask.setListener(this);
            ListenerRegistry.getInstance().submit(subscribeTask);
            // The button flips before the server replies; the registry changes only in onSuccess.
            updateSubscribeButton(subscribe);
        }
    }

    private void updateSubscribeButton(boolean subscribed){
        if (subscribed) {
            subscribeButton.setBackgroundResource(R.drawable.btn_followed_selector);
        } else {
            subscribeButton.setBackgroundResource(R.drawable.btn_follow_selector);
        }
    }

    @Override
    public void onSuccess(int position, long sid, boolean subscribe) {
        if (subscribe) {
            ListenerRegistry.getInstance().addSubscribed(sid);
        } else {
            ListenerRegistry.getInstance().removeSubscribed(sid);
        }
        ToastUtils.showTipLong(getActivity(), seriesName + (subscribe ? "关注成功" : "取消关注成功"));
    }

    @Override
    public void onFailure(int position, long sid, boolean subscribe) {
        // The registry was not changed by the tap, so this restores the state from before the tap:
        // a failed follow of an unfollowed series shows "follow" again.
        updateSubscribeButton(ListenerRegistry.getInstance().isSubscribed(sid));
        ToastUtils.showTipLong(getActivity(), seriesName + (subscribe ? "关注失败,服务器不理我" : "取消关注失败,服务器不理我"));
    }
}
