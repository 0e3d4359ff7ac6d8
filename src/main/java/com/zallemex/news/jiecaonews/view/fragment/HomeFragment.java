/*
 * Hosts the home screen's four-page ViewPager of handpicked, video, rank and series feeds, created
 * fresh in onCreateView, with titles and per-tab styles supplied by HomePagerAdapter. The pager is
 * linked to the activity's shared rainbow tab strip only while the fragment is user-visible and
 * the activity is a Base4RainbowActivity. For that reason updateTabStrip runs both after the pager
 * is built and on every visibility change. Page switches release all video players, and
 * scrollToTop and onActivityResult are forwarded to the pages.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.view.RainbowPagerTabStrip;
import com.zallemex.news.jiecaonews.view.ScrollableFragment;
import com.zallemex.news.jiecaonews.view.activity.Base4RainbowActivity;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements ViewPager.OnPageChangeListener, ScrollableFragment {

    private ViewPager viewPager;
    private List<Fragment> fragments;
    private List<String> titles;

    private HandpickedFragment handpickedFragment;
    private RankFeedFragment essenceFragment;
    private SeriesFragment seriesFragment;

    private PgcVideoFragment videoFragment;
    /**
     * Last visibility hint received; updateTabStrip binds the tab strip only while this is true.
     */
    private boolean userVisible;

    private RainbowPagerTabStrip tabStrip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null);
        viewPager = (ViewPager) view.findViewById(R.id.homeViewPager);
        fragments = new ArrayList<Fragment>();

        handpickedFragment = new HandpickedFragment();
        // The handpicked page gets the pager so its guide can switch to page index 2.
        handpickedFragment.setViewPager(viewPager);
        fragments.add(handpickedFragment);

        videoFragment = new PgcVideoFragment();

        fragments.add(videoFragment);

        //精华
        essenceFragment = new RankFeedFragment();
        fragments.add(essenceFragment);

        seriesFragment = new SeriesFragment();
        fragments.add(seriesFragment);


        // Titles are index-matched to the fragments added above, so both lists must keep the same
        // order and length.
        titles = new ArrayList<>();
        titles.add("最新");
        titles.add("视频");
        titles.add("精华");
        titles.add("系列");

        viewPager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(this);
        updateTabStrip();
        return view;
    }

    private void updateTabStrip() {
        // Does nothing before onCreateView has set viewPager; a hint stored earlier is applied
        // when onCreateView calls this.
        if (viewPager != null && userVisible && getActivity() != null && getActivity() instanceof
                Base4RainbowActivity) {
            Base4RainbowActivity activity = (Base4RainbowActivity) getActivity();
            tabStrip = activity.getTabStrip();
            tabStrip.setVisibility(View.VISIBLE);
            tabStrip.setViewPager(viewPager);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Does not call super; it stores the flag and retries the tab strip binding.
        userVisible = isVisibleToUser;
        updateTabStrip();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Day mode uses four fixed indicator colors; night mode uses one skin color for every tab.
     * Both arrays are sized from fragments but filled at indexes 0 to 3, so fewer than four pages
     * would throw. The first and last drawables are the rounded end tabs.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter implements RainbowPagerTabStrip
            .TabStyleProvider {

        private int[] indicatorColors;
        private int[] drawableIds;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);

            Resources res = getResources();
            int childNum = fragments.size();
            indicatorColors = new int[childNum];
            if (!com.skin.manager.SettingsManager.getInstance().isNightMode()) {
                indicatorColors[0] = res.getColor(R.color.red_ff4040);
                indicatorColors[1] = res.getColor(R.color.yellow_ffbd2d);
                indicatorColors[2] = res.getColor(R.color.green_b8e622);
                indicatorColors[3] = res.getColor(R.color.cyan_01e273);
            } else {
                for (int i = 0; i < indicatorColors.length; i++) {
                    indicatorColors[i] = com.skin.manager.SettingsManager.getInstance().getResourceManager().getColor(getContext(), R
                            .color.sk_main_tab_indicator_color);
                }
            }

            drawableIds = new int[childNum];
            drawableIds[0] = R.drawable.sk_rainbow_1st_tab_left_round_selector;
            drawableIds[1] = R.drawable.sk_rainbow_2nd_tab_selector;
            drawableIds[2] = R.drawable.sk_rainbow_3rd_tab_selector;
            drawableIds[3] = R.drawable.sk_rainbow_4th_tab_right_round_selector;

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
            return titles.get(position);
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
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Any page change releases all video players, so a video started on one page does not keep
        // playing after switching.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void scrollToTop() {
        if (viewPager != null) {
            // Forwards only when the current page implements ScrollableFragment.
            Fragment currentFragment = fragments.get(viewPager.getCurrentItem());
            if (currentFragment instanceof ScrollableFragment) {
                ((ScrollableFragment) currentFragment).scrollToTop();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, sets the support Fragment's private mChildFragmentManager field to null
        // by reflection; a missing or inaccessible field is rethrown as a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ToastUtils.dismissTip();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is forwarded only to the last page, and only when it is a
        // ShakeFragment; other codes and page types are ignored.
        if (requestCode == 100 && fragments.get(fragments.size() - 1) != null) {
            Fragment f = fragments.get(fragments.size() - 1);
            if (f instanceof ShakeFragment) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
