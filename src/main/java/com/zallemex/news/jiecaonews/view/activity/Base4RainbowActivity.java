/*
 * Base class for activities whose pages share one tab strip and a common options menu. onCreate
 * inflates the strip into the toolbar, hidden, when the layout has a Toolbar; fragments reach it
 * through getTabStrip and getRainbowHelper. The menu adds search and audio items, plus three items
 * that open HomeFragment, UgcFeedFragment or UserMessageFragment in FragmentContainerActivity. The
 * visibility of search and audio may be set before the menu exists; the stored flags are applied
 * when it is built.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.AdManager;
import com.zallemex.news.jiecaonews.util.view.RainbowPagerTabStrip;
import com.zallemex.news.jiecaonews.view.fragment.HomeFragment;
import com.zallemex.news.jiecaonews.view.fragment.UgcFeedFragment;
import com.zallemex.news.jiecaonews.view.fragment.UserMessageFragment;

/**
 * Owns the tab strip shared by the pager fragments (placed in the toolbar, hidden until a fragment
 * shows it) and the options menu with the audio and search items.
 */
public abstract class Base4RainbowActivity extends BaseActivity {

    /**
     * Every call to requestAppPermissions uses this one request code, so the results come back
     * tagged with it.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;

    private RainbowPagerTabStrip tabStrip;
    private final RainbowHelper rainbowHelper = new RainbowHelper();

    private MenuItem audioItem;
    private MenuItem searchItem;
    private MenuItem homeItem;
    private MenuItem ugcItem;
    private MenuItem userMessageItem;
    /**
     * These flags are kept apart from the menu items, so a call to setAudioIconVisible or
     * setSearchIconVisible made before onCreateOptionsMenu is not lost.
     */
    private boolean audioIconVisible = true;
    private boolean searchIconVisible = true;

    /**
     * Subclasses supply the page name here, and getPageName forwards to it.
     */
    protected abstract String getPageName2();

    @Override
    protected String getPageName() {
        return getPageName2();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs for each activity built on this class and uses the application context.
        AdManager.getInstance().init(getApplicationContext());
        View toolbar = findViewById(R.id.toolbar);
        // A layout without a Toolbar under R.id.toolbar gets no strip, so getTabStrip returns null
        // there and callers must check for it.
        if (toolbar instanceof Toolbar) {
            // The toolbar is passed only for layout params (attach is false); addView below
            // attaches the strip centred, full height and as wide as its content.
            tabStrip = (RainbowPagerTabStrip) LayoutInflater.from(this).inflate(R.layout.layout_toolbar_tab_strip, (Toolbar) toolbar, false);
            tabStrip.setVisibility(View.GONE);
            ((Toolbar) toolbar).addView(tabStrip, new Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    public RainbowPagerTabStrip getTabStrip() {
        return tabStrip;
    }

    public RainbowHelper getRainbowHelper() {
        return rainbowHelper;
    }

    protected void requestAppPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search has no item id, so onOptionsItemSelected matches it by reference. Audio carries
        // R.id.audio and is not handled in this class, so its click goes on to
        // super.onOptionsItemSelected.
        searchItem = menu.add(Menu.NONE, Menu.NONE, 0, "搜索");
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        audioItem = menu.add(Menu.NONE, R.id.audio, 1, "音频");
        MenuItemCompat.setShowAsAction(audioItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        // Applies any visibility chosen earlier through the setters.
        searchItem.setVisible(searchIconVisible);
        audioItem.setVisible(audioIconVisible);
        // The pages that no tab holds: the news tabs, the community and the reminders with chats.
        homeItem = menu.add(Menu.NONE, Menu.NONE, 2, "资讯");
        ugcItem = menu.add(Menu.NONE, Menu.NONE, 3, "操友圈");
        userMessageItem = menu.add(Menu.NONE, Menu.NONE, 4, "提醒和私信");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == searchItem) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }
        // These three items share Menu.NONE as their id and are told apart by reference. Each
        // click builds a new fragment that FragmentContainerActivity re-creates from its class
        // name.
        if (item == homeItem || item == ugcItem || item == userMessageItem) {
            FragmentContainerActivity.startWithFragment(this, item == homeItem ? new HomeFragment()
                    : item == ugcItem ? new UgcFeedFragment() : new UserMessageFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setSearchIconVisible(boolean visible) {
        searchIconVisible = visible;
        // The item is null until onCreateOptionsMenu has run; until then only the flag records the
        // choice.
        if (searchItem != null) {
            searchItem.setVisible(visible);
        }
    }

    protected void setAudioIconVisible(boolean visible) {
        audioIconVisible = visible;
        if (audioItem != null) {
            audioItem.setVisible(visible);
        }
    }

    /**
     * Opens the current audio through BaseActivity, whatever a subclass makes of openCurrentAudio.
     */
    protected void handleAudioItem() {
        super.openCurrentAudio();
    }

    /**
     * refresh runs when the follow tab is shown and clears the strip's badges, as selecting the
     * first tab does.
     */
    public class RainbowHelper {
        /**
         * Does nothing when the layout had no toolbar and so no strip.
         */
        public void refresh() {
            if (tabStrip != null) {
                tabStrip.clearBadges();
            }
        }
    }
}
