/*
 * Shows two message pages, reminders and private chats, in a ViewPager, with a badge on each tab
 * while AccountManager reports a non-zero count for it. A new-chat-message broadcast receiver is
 * registered in onCreate and unregistered in onDestroy, and each broadcast refreshes the badges.
 * The pager is bound to the activity's shared tab strip only while the fragment is user-visible.
 * Each visibility change also scrolls the current page to top and refreshes badges; when the page
 * becomes visible, reminders and messages are marked seen as well. pendingPage holds a requested
 * tab when selectPage runs before the pager exists.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.AccountManager;
import com.zallemex.news.jiecaonews.util.view.RainbowPagerTabStrip;
import com.zallemex.news.jiecaonews.view.ScrollableFragment;
import com.zallemex.news.jiecaonews.view.activity.Base4RainbowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UserMessageFragment extends Fragment implements ScrollableFragment {
    /**
     * Titles are index-matched to the two pages added in initPager.
     */
    private String[] titles = new String[]{"提醒", "私信"};
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private ViewPager viewPager;
    /**
     * Page opened by the next initPager call; selectPage sets it while viewPager is null, and
     * initPager resets it to 1 afterwards.
     */
    private int pendingPage = 0;

    public static final String USER_MESSAGE_TYPE = "UserMessage";
    private static final String TAG = UserMessageFragment.class.getSimpleName();

    private RainbowPagerTabStrip tabStrip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_message, null);

        viewPager = (ViewPager) v.findViewById(R.id.mViewPager);

        initPager();
        initTabStrip();

        return v;
    }

    private void refreshBadges() {

        // The tab 0 badge follows the remind count and the tab 1 badge the unread count; zero
        // hides a badge and any other value shows it. Both steps are skipped until initTabStrip
        // has bound tabStrip.
        int remind = AccountManager.getInstance().getRemindCount();
        if (tabStrip != null) {
            tabStrip.setBadge(0, remind == 0 ? View.GONE : View.VISIBLE);
        }
        int unread = AccountManager.getInstance().getUnreadCount();
        if (tabStrip != null) {
            tabStrip.setBadge(1, unread == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerMessageReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMessageReceiver();
    }


    /**
     * 新消息广播接收者
     */
    private BroadcastReceiver newMessageReceiver;

    /**
     * 注册消息广播接收者
     */
    private void registerMessageReceiver() {
        // Registration happens only when the chat manager instance exists; any exception is
        // printed, after which the receiver may be left unregistered.
        if (EMChatManager.getInstance() != null) {
            try {
                newMessageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        refreshBadges();
                    }
                };
                IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());

                // Uses the activity, so this must run while the fragment is attached, as it is in
                // onCreate.
                getActivity().registerReceiver(newMessageReceiver, intentFilter);
                EMChat.getInstance().setAppInited();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterMessageReceiver() {
        // Any exception from unregistering is printed and swallowed, so onDestroy completes even
        // if registration failed earlier.
        try {
            getActivity().unregisterReceiver(newMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initTabStrip() {
        // Called from onCreateView and on every visibility change, but binds only when the pager
        // exists, the fragment is visible and the activity is a Base4RainbowActivity. Each binding
        // also schedules a one-shot two-second timer on the main thread.
        if (viewPager != null && userVisible && getActivity() != null && getActivity() instanceof Base4RainbowActivity) {
            Base4RainbowActivity activity = (Base4RainbowActivity) getActivity();
            tabStrip = activity.getTabStrip();
            tabStrip.setVisibility(View.VISIBLE);
            tabStrip.setViewPager(viewPager);
            // hide the first tab's badge after two seconds
            rx.Observable.timer(2L, TimeUnit.SECONDS).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1() {
                @Override
                public void call(Object value) {
                    onDelayedHide((Long) value);
                }

                public void onDelayedHide(Long aLong) {
                    // Hides the badge only if the strip is still shown when the timer fires.
                    if (tabStrip != null && tabStrip.getVisibility() == View.VISIBLE) {
                        tabStrip.setBadge(0, View.GONE);
                    }
                }
            });
        }
    }

    private boolean userVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The tab strip is bound before refreshBadges, which does nothing while tabStrip is null.
        // Badges are read before the counts are marked seen.
        userVisible = isVisibleToUser;
        initTabStrip();
        scrollToTop();
        refreshBadges();

        if (isVisibleToUser) {
            AccountManager.getInstance().markRemindsSeen();
            AccountManager.getInstance().markMessagesSeen();
        }
    }

    private void initPager() {

        // Pages are added only once, so a recreated view reuses the same fragment instances. The
        // pager opens pendingPage, and pendingPage is then set to 1, so the next view creation
        // opens the second tab unless selectPage changes it.
        if (fragments.isEmpty()) {
            fragments.add(new MessageFragment());
            fragments.add(new ChatFriendFragment());
        }

        viewPager.setAdapter(new MessagePagerAdapter(getChildFragmentManager(), fragments));
        viewPager.setCurrentItem(pendingPage, true);
        pendingPage = 1;
    }

    /**
     * 选择某个 tab
     */
    public void selectPage(String index) {
        final int it = pageIndexOf(index);

        // With the pager present the switch is posted with a 100 ms delay; otherwise the index is
        // kept in pendingPage for initPager.
        if (viewPager != null) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(it, true);
                }
            }, 100);
        } else {
            pendingPage = it;
        }

    }

    private int pageIndexOf(String index) {
        int it = 0;

        return it;
    }

    /**
     * Keeps the fragment list it is given. Drawables and colors are indexed by position in
     * two-entry arrays, so only two pages are supported. Night mode gives both tabs the skin
     * indicator color, and day mode a fixed pair.
     */
    private class MessagePagerAdapter extends FragmentPagerAdapter implements RainbowPagerTabStrip.TabStyleProvider {

        private List<Fragment> fragments;
        private int[] drawableIds = new int[]{R.drawable.sk_rainbow_1st_tab_left_round2_selector, R.drawable
                .sk_rainbow_3rd_tab_right_round_selector};
        int[] indicatorColors;

        public MessagePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;

            indicatorColors = new int[2];

            if (com.skin.manager.SettingsManager.getInstance().isNightMode()) {
                for (int i = 0; i < indicatorColors.length; i++) {
                    indicatorColors[i] = com.skin.manager.SettingsManager.getInstance().getResourceManager().getColor(getContext(), R
                            .color.sk_main_tab_indicator_color);
                }
            } else {
                indicatorColors[0] = getResources().getColor
                        (R.color.yellow_ffbd2d);
                indicatorColors[1] = getResources().getColor
                        (R.color.green_b8e622);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getTabBackground(int position) {
            return drawableIds[position];
        }

        @Override
        public int getIndicatorColor(int position) {
            return indicatorColors[position];
        }
    }

    @Override
    public void scrollToTop() {
        // Does nothing before the pager exists, and forwards only when the current page implements
        // ScrollableFragment.
        if (viewPager != null) {
            Fragment currentFragment = fragments.get(viewPager.getCurrentItem());
            if (currentFragment instanceof ScrollableFragment) {
                ((ScrollableFragment) currentFragment).scrollToTop();
            }
        }
    }

}
