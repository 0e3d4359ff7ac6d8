/*
 * Deprecated first-run guide: five page layouts are inflated into views and shown in a ViewPager
 * through ViewListPagerAdapter. Leaving through startApp or the back key marks the guide as shown,
 * opens MainActivity in a new task with a slide transition and finishes this screen.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.ViewListPagerAdapter;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.Logger;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class GuideActivity extends Activity {
    private ViewPager viewPager;
    private List<View> pageViews;
    private static final String TAG = GuideActivity.class.getSimpleName();


    private int[] pageLayouts = {
            R.layout.fragment_guide_page0,
            R.layout.fragment_guide_page1,
            R.layout.fragment_guide_page2,
            R.layout.fragment_guide_page3,
            R.layout.fragment_guide_page4
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initViewPager();
        setupAdapter();
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.guide_vp);
        // The transformer only logs each page's position and moves nothing.
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                Logger.info(TAG, "position:" + position);
            }
        });
    }

    private void setupAdapter() {
        pageViews = createPageViews();
        viewPager.setAdapter(new ViewListPagerAdapter(pageViews));
    }

    private List<View> createPageViews() {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < pageLayouts.length; i++) {
            // Inflated with no parent, leaving the adapter to attach each view.
            views.add(View.inflate(this, pageLayouts[i], null));
        }
        return views;
    }


    /**
     * Public with a View argument so a layout can bind it as a click handler; the view itself is
     * unused.
     */
    public void startApp(View view) {
        goToMain();
    }

    @Override
    public void onBackPressed() {
        // Back never simply closes the guide; it goes to the main screen like the start button.
        goToMain();
    }

    private void goToMain() {
        // Marked before leaving, so the guide counts as seen once this activity finishes.
        AppSettings.setGuideShown(this);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        setResult(RESULT_OK, intent);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_left);
        finish();
    }
}
