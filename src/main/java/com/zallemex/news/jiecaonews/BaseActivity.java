/*
 * Base for the app's activities. Subclasses supply a page name and a layout id. onCreate installs
 * the skin inflater factory, inflates the layout, and then wires the toolbar found in it. onResume
 * and onPause report matching start and end analytics events under the page name. ActionBarHelper
 * reads the support action bar on each call, so it acts on whatever bar useCustomToolbar
 * installed.
 */
package com.zallemex.news.jiecaonews;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.skin.manager.SettingsManager;
import com.skin.manager.SkinInflaterFactory;
import com.skin.manager.attr.DynamicAttr;
import com.skin.manager.listener.IDynamicNewView;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.service.MusicPreferences;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.view.DetailArticle;

import java.util.List;

/**
 * Inflates getLayoutId() and hands a Toolbar with id toolbar, when the layout has one, to
 * useCustomToolbar. Pages are reported to analytics under getPageName().
 */
public abstract class BaseActivity extends AppCompatActivity implements IDynamicNewView {

    /**
     * One helper per activity. Being an inner class, it reaches this activity's
     * getSupportActionBar.
     */
    private final ActionBarHelper actionBarHelper = new ActionBarHelper();

    /**
     * Used as the analytics key on resume and pause, and as the source page when opening an
     * article.
     */
    protected abstract String getPageName();

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before AppCompat's own factory, which the skin factory calls to make the views.
        getLayoutInflater().setFactory2(new SkinInflaterFactory(this, getDelegate()));
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which searches the inflated layout for the toolbar.
        setContentView(getLayoutId());
        View toolbar = findViewById(R.id.toolbar);
        // The instanceof check also covers a missing view (null) and a view of another type that
        // carries that id.
        if (toolbar instanceof Toolbar) {
            useCustomToolbar((Toolbar) toolbar);
        }
    }

    /**
     * Subclasses may override this to change or skip the setup. onCreate ignores the returned
     * value.
     */
    protected boolean useCustomToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with reportEndEvent in onPause. Both use getPageName(), so it should return the
        // same value for the whole visit.
        AnalyticsEvents.reportEvent(this, getPageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsEvents.reportEndEvent(this, getPageName());
    }

    @Override
    public void dynamicAddView(View view, List<DynamicAttr> attrs) {
        // Registers the given attrs with the skin SettingsManager under this activity.
        SettingsManager.getInstance().dynamicAddView(this, attrs);
    }

    public void showLoginPrompt() {
        KeyboardUtils.showLoginPrompt(this);
    }

    /**
     * Opens the article of the audio stored as playing, if there is one.
     */
    protected void openCurrentAudio() {
        MusicPreferences preferences = MusicPreferences.getInstance(getApplicationContext());
        // TextUtils.isEmpty treats null and "" alike, so in both cases nothing opens.
        if (!TextUtils.isEmpty(preferences.getCurrentPlayingId())) {
            NewsListItem item = preferences.loadNewsItem();
            // The stored item is opened with this page's name as the source.
            DetailArticle.start(this, item, getPageName());
        }
    }

    public ActionBarHelper getActionBarHelper() {
        return actionBarHelper;
    }

    /**
     * Setters for the support action bar; they do nothing while there is none.
     */
    public class ActionBarHelper {

        public void setHomeAsUpEnabled(boolean enabled) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(enabled);
        }

        public void setTitleShown(boolean shown) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayShowTitleEnabled(shown);
        }

        public void setCustomEnabled(boolean enabled) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayShowCustomEnabled(enabled);
        }

        public void setShowEnabled(boolean enabled) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayShowHomeEnabled(enabled);
        }
    }
}
