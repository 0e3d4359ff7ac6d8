/*
 * Hosts four feed pages (follow, hot, latest, channel) in a ViewPager that is driven by the host
 * activity's rainbow tab strip. onCreateView builds pageTitles and pageFragments in the same index
 * order, and the adapter also indexes tabIcons and indicatorColors by that position, so the four
 * lists must stay aligned. setupTabStrip is called from both onCreateView and setUserVisibleHint
 * and attaches only once the pager exists and the fragment is visible, so whichever of the two
 * comes later does the work. currentPage remembers the chosen tab between visibility changes, and
 * scrollToTopAndRefresh and refreshNewestTab pass their work on to child pages.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.PageCountUtil;
import com.zallemex.news.jiecaonews.util.view.RainbowPagerTabStrip;
import com.zallemex.news.jiecaonews.view.ScrollableFragment;
import com.zallemex.news.jiecaonews.view.activity.Base4RainbowActivity;

import java.util.ArrayList;
import java.util.List;

public class UgcFeedFragment extends Fragment implements ScrollableFragment {

    public ViewPager pager;
    public FollowFeedFragment followFragment;
    public HotFeedFragment hotFragment;
    public UgcLatestFragment newestFragment;
    public UgcTopicFragment channelFragment;

    private RainbowPagerTabStrip tabStrip;
    private List<Fragment> pageFragments;
    private List<String> pageTitles;
    private boolean userVisible;
    private int currentPage = 1; // 默认显示热门 tab

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.fragment_ugc_feed, null);
        pager = (ViewPager) view.findViewById(R.id.ugc_feed_viewpager);

        pageTitles = new ArrayList<>();
        pageTitles.add("关注");
        pageTitles.add("热门");
        pageTitles.add("最新");
        pageTitles.add("频道");

        pageFragments = new ArrayList<>();
        followFragment = new FollowFeedFragment();
        pageFragments.add(followFragment);
        hotFragment = new HotFeedFragment();
        pageFragments.add(hotFragment);
        newestFragment = new UgcLatestFragment();
        pageFragments.add(newestFragment);
        channelFragment = new UgcTopicFragment();
        pageFragments.add(channelFragment);

        // Keeps one page on each side of the current one alive, so switching to a neighbour does
        // not rebuild it.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new UgcFeedPagerAdapter(getChildFragmentManager()));
        setupTabStrip();
        return view;
    }

    private void setupTabStrip() {
        // Only runs when there is a view, the fragment is visible, and the host provides a tab
        // strip.
        if (pager != null && userVisible && getActivity() instanceof Base4RainbowActivity) {
            tabStrip = ((Base4RainbowActivity) getActivity()).getTabStrip();
            tabStrip.setVisibility(android.view.View.VISIBLE);
            tabStrip.setViewPager(pager);
            tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Stored so setUserVisibleHint can restore this tab when the fragment becomes
                    // visible again.
                    currentPage = i;
                    if (i == 0) {
                        tabStrip.clearBadges();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // Puts a badge on the follow tab (index 0) when there are unread items; selecting that
            // tab clears it.
            if(PageCountUtil.getUnreadCount() > 0){
                tabStrip.setBadge(0,0);
            }
        }
    }

    private class UgcFeedPagerAdapter extends FragmentPagerAdapter implements RainbowPagerTabStrip.TabStyleProvider {
        int[] tabIcons = new int[]{R.drawable.sk_rainbow_1st_tab_left_round_selector,
                R.drawable.sk_rainbow_2nd_tab_selector,
                R.drawable.sk_rainbow_3rd_tab_selector,
                R.drawable.sk_rainbow_4th_tab_right_round_selector};
        int[] indicatorColors ;



        public UgcFeedPagerAdapter(FragmentManager fm) {
            super(fm);
            indicatorColors = new int[4];
            // In night mode all four indicators use the same skin colour; otherwise each tab has
            // its own.
            if (com.skin.manager.SettingsManager.getInstance().isNightMode()) {
                for (int i=0;i< indicatorColors.length;i++) {
                    indicatorColors[i] = com.skin.manager.SettingsManager.getInstance().getResourceManager().getColor(getContext(), R.color.sk_main_tab_indicator_color);
                }
            } else {

                indicatorColors[0] = getResources().getColor(R.color.red_ff4040);
                indicatorColors[1] = getResources().getColor(R.color.yellow_ffbd2d);
                indicatorColors[2] = getResources().getColor(R.color.green_b8e622);
                indicatorColors[3] = getResources().getColor(R.color.cyan_01e273);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances made in onCreateView; FragmentPagerAdapter calls getItem only
            // when no fragment exists yet for that position.
            return pageFragments.get(position);
        }

        @Override
        public int getCount() {
            return pageFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        @Override
        public int getTabBackground(int position) {
            return tabIcons[position];
        }

        @Override
        public int getIndicatorColor(int position) {
            return indicatorColors[position];
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Before onCreateView the pager is null, so only the flag is stored and onCreateView's own
        // setupTabStrip call finishes the setup.
        userVisible = isVisibleToUser;
        if (userVisible && pager != null) {
            pager.setCurrentItem(currentPage);
        }
        setupTabStrip();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * 刷新 UGC最新 tab
     */
    public void refreshNewestTab() {
        if (pager != null) {
            // Runs after a 100 ms delay. With no view yet, only currentPage is set to 2, so page 2
            // shows once the fragment becomes visible.
            pager.postDelayed(new Runnable() {

                @Override
                public void run() {
                    pager.setCurrentItem(2, true);
                    newestFragment.refresh();
                }
            }, 100);
        } else {
            currentPage = 2;
        }
    }

    /**
     * 刷新当前 tab
     */
    @Override
    public void scrollToTopAndRefresh() {
        if (pager != null) {
            // Only pages that implement ScrollableFragment react; other pages ignore the request.
            Fragment currentFragment = pageFragments.get(pager.getCurrentItem());
            if (currentFragment instanceof ScrollableFragment) {
                ((ScrollableFragment) currentFragment).scrollToTopAndRefresh();
            }
        }
    }

    // 通过反射清空 mChildFragmentManager
    @Override
    public void onDetach() {
        super.onDetach();
        // Any reflection failure is rethrown unchecked, so a missing field makes detaching fail
        // instead of being silently ignored.
        try {
            java.lang.reflect.Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 热门和最新的条目数之和是否超过 150 条
     */
    @Deprecated
    public boolean hasOver150Items() {
        // False if either list is still null; 100 hot plus 60 latest gives true, while 100 plus 50
        // gives false because the test is strictly greater than 150.
        return hotFragment.items != null && newestFragment.items != null && (hotFragment.items.size() + newestFragment.items.size() > 150);
    }

}
