/*
 * Second first-run guide: six ResourceFragment pages in a FragmentPagerAdapter, with per-child
 * parallax and a background colour that blends between pages while swiping. addPage registers each
 * fragment and records the child view ids its parallax moves, keyed by the fragment's layout id.
 * Reaching the final page, or pressing back, marks the guide as shown and opens MainActivity. A
 * looping arrow hint shows until the last two pages.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.animation.ArgbEvaluator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.view.fragment.GuidePage0Fragment;
import com.zallemex.news.jiecaonews.view.fragment.GuidePage1Fragment;
import com.zallemex.news.jiecaonews.view.fragment.GuidePage2Fragment;
import com.zallemex.news.jiecaonews.view.fragment.GuidePage3Fragment;
import com.zallemex.news.jiecaonews.view.fragment.GuidePage4Fragment;
import com.zallemex.news.jiecaonews.view.fragment.GuidePage5Fragment;
import com.zallemex.news.jiecaonews.view.fragment.ResourceFragment;

import java.util.ArrayList;
import java.util.List;

public class GuideV2Activity extends BaseActivity {
    private static final String TAG = GuideV2Activity.class.getSimpleName();

    ViewPager viewPager;
    GuidePagerAdapter pagerAdapter;
    ImageView arrowImage;

    /**
     * Given to the parallax transformer: the first moved child shifts 1.2 page widths per unit of
     * position, and each later child keeps half the previous shift.
     */
    final float scaleFactor = 1.2F;
    final float offsetFactor = 0.5F;

    /**
     * One colour per page in page order; onPageScrolled indexes it by pager position, so it must
     * hold as many entries as there are pages.
     */
    final int[] bgColorIds = {
            R.color.guide_red_FB6155,
            R.color.guide_yellow_F68C4F,
            R.color.guide_green_8CE85F,
            R.color.guide_blue_3A8EEE,
            R.color.guide_red_FB6155,
            android.R.color.transparent,
    };


    /**
     * Keyed by fragment layout id, while transformPage looks it up by each page root's view id, so
     * a page whose root id is not a key gets no parallax.
     */
    SparseArray<int[]> childIdsByPage = new SparseArray<>();

    private void addPage(ResourceFragment fragment) {
        pagerAdapter.addFragment(fragment);
        childIdsByPage.put(fragment.getLayoutId(), fragment.getSpanCounts());
    }

    @Override
    protected String getPageName() {
        return GuideV2Activity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager = (ViewPager) findViewById(R.id.guide_vp);
        arrowImage = (ImageView) findViewById(R.id.ic_guide_arrow);
        startArrowAnimation();

        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        addPage(new GuidePage0Fragment());
        addPage(new GuidePage1Fragment());
        addPage(new GuidePage2Fragment());
        addPage(new GuidePage3Fragment());
        addPage(new GuidePage4Fragment());
        addPage(new GuidePage5Fragment());

        viewPager.setAdapter(pagerAdapter);
        // Only above HONEYCOMB are the transformer and colour listener installed. The listener
        // must be built after all addPage calls, since its fields read the page count when it is
        // constructed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            viewPager.setPageTransformer(true, new ParallaxPageTransformer(scaleFactor, offsetFactor));
            viewPager.setOnPageChangeListener(new GuidePageChangeListener());
        }
    }

    @Override
    protected boolean useCustomToolbar(Toolbar toolbar) {
        // Hides the toolbar before the base class handles it.
        toolbar.setVisibility(View.GONE);
        return super.useCustomToolbar(toolbar);
    }

    private void startArrowAnimation() {
        // Slides the arrow from its place to 1.5 of its own width to the left over one second,
        // restarting forever.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.5f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setRepeatMode(Animation.RESTART);
        arrowImage.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        openMain();
    }


    public void openMain() {
        AppSettings.setGuideShown(this);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same exit as the older guide, but without a custom transition.
        setResult(RESULT_OK, intent);
        startActivity(intent);
        finish();
    }

    class GuidePagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<>();

        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }


    class ParallaxPageTransformer implements ViewPager.PageTransformer {

        float widthFactor;
        float offsetFactor;

        public ParallaxPageTransformer(float widthFactor, float offsetFactor) {
            this.widthFactor = widthFactor;
            this.offsetFactor = offsetFactor;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void transformPage(View page, float position) {
            int pagerWidth = page.getWidth();
            // Example: a 1000 px page at position -0.5 moves its children by -600, -300 and -150
            // px.
            float offset = pagerWidth * widthFactor;
            ViewGroup root = (ViewGroup) page;

            int[] childIds = childIdsByPage.get(root.getId());
            if (childIds != null) {
                for (int id : childIds) {
                    View child = page.findViewById(id);
                    if (child != null) {
                        child.setTranslationX(offset * position);
                    }
                    // Shrinks even when a child is missing, so each id keeps its depth by its
                    // position in the array.
                    offset *= offsetFactor;
                }
            }
        }
    }


    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        ArgbEvaluator argbEvaluator = new ArgbEvaluator();

        /**
         * Read once at construction; the ratio below assumes each page is as wide as the screen.
         */
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int totalWidth = screenWidth * pagerAdapter.getCount();

        int[] colors = new int[bgColorIds.length];

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public GuidePageChangeListener() {
            for (int i = 0; i < bgColorIds.length; i++) {
                colors[i] = getResources().getColor(bgColorIds[i]);
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The last page blends with itself. Example: position 1, 540 px into a 1080 px screen
            // gives ratio 0.5, halfway between the second and third colours.
            int nextPosition = position + 1 > colors.length - 1 ? position : position + 1;
            int fromVal = colors[position];
            int toVal = colors[nextPosition];
            float ratio = (float) positionOffsetPixels / screenWidth;
            Integer backgroundColor = (Integer) argbEvaluator.evaluate(ratio, fromVal, toVal);
            Log.i(TAG, "ratio:" + ratio + "color:" + backgroundColor);
            viewPager.setBackgroundColor(backgroundColor);
        }

        @Override
        public void onPageSelected(int position) {
            // Arriving on the last page leaves the guide at once; on the last two pages the arrow
            // is hidden, and on any other page it is shown and restarted.
            if (position == pagerAdapter.getCount() - 1) {
                openMain();
            }

            if (position >= pagerAdapter.getCount() - 2) {
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.INVISIBLE);
            } else {
                arrowImage.setVisibility(View.VISIBLE);
                startArrowAnimation();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
