package com.zallemex.news.jiecaonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.zallemex.news.jiecaonews.adapters.FeedListAdapter;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.view.activity.FragmentContainerActivity;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;
import com.zallemex.news.jiecaonews.view.fragment.BaseFeedFragment;
import com.zallemex.news.jiecaonews.view.fragment.PgcVideoFragment;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    @After
    public void stopServer() {
        Server.stop();
    }

    @Test
    public void homeVideoFeedPlaysInlinePagesAndGatesLockedVideos() throws Exception {
        AppHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PgcVideoFragment feed = find(main, PgcVideoFragment.class);
        ListView list = (ListView) feed.getView().findViewById(R.id.listview);
        FeedListAdapter adapter = feedAdapter(list);
        assertTrue(AppHost.runUntil(() -> adapter.getCount() == 2));
        assertEquals("纸飞机为什么能飞", item(list, 0).title);
        assertEquals("一分钟看懂潮汐", item(list, 1).title);

        // scrolled to the end: the next page (older than the last video) is empty, nothing repeats
        View footer = scrollToEnd(feed, list);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertTrue(AppHost.runUntil(() -> footer.getVisibility() == View.GONE));
        assertEquals(2, adapter.getCount());

        // the free video plays in its row; the player's event reaches MainActivity, which pauses the audio service
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(list, 1).shareUrl), new ShadowMediaPlayer.MediaInfo(62000, 0));
        JCVideoPlayer player = (JCVideoPlayer) row(list, 1).findViewById(R.id.video_view);
        player.l.performClick();
        Intent pause = Shadows.shadowOf(main.getApplication()).getNextStartedService();
        assertEquals("com.zallemex.news.jiecaonews.action.PAUSE", pause.getAction());
        assertTrue(AppHost.runUntil(() -> player.l.getVisibility() == View.GONE));

        // the login-locked video asks a signed-out user to log in instead of playing
        JCVideoPlayer locked = (JCVideoPlayer) row(list, 0).findViewById(R.id.video_view);
        locked.l.performClick();
        assertTrue(AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("login") != null));
        assertEquals(View.VISIBLE, locked.l.getVisibility());
    }

    private static FragmentContainerActivity openNews(MainActivity main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem news = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("资讯".contentEquals(menu.getItem(i).getTitle())) {
                news = menu.getItem(i);
            }
        }
        main.onOptionsItemSelected(news);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
            if (f != null && f.getChildFragmentManager().getFragments() != null) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(c)) {
                        return (T) c;
                    }
                }
            }
        }
        return null;
    }

    private static FeedListAdapter feedAdapter(ListView list) {
        return (FeedListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static FeedNewsItem item(ListView list, int position) {
        return (FeedNewsItem) feedAdapter(list).getItem(position);
    }

    /** The shown row of the item, or the row the adapter makes for it when it is off screen. */
    private static View row(ListView list, int position) {
        int shown = position + list.getHeaderViewsCount() - list.getFirstVisiblePosition();
        if (shown >= 0 && shown < list.getChildCount()) {
            return list.getChildAt(shown);
        }
        return feedAdapter(list).getView(position, null, list);
    }

    /** Scrolls the list to its last row and lets it come to rest; returns the load-more footer. */
    private static View scrollToEnd(BaseFeedFragment feed, ListView list) throws Exception {
        Field f = BaseFeedFragment.class.getDeclaredField("scrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) f.get(feed);
        int last = feedAdapter(list).getCount() - 1;
        listener.onScroll(list, last + list.getHeaderViewsCount(), 1 + list.getFooterViewsCount(), list.getCount());
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Field footer = BaseFeedFragment.class.getDeclaredField("footerView");
        footer.setAccessible(true);
        return (View) footer.get(feed);
    }
}
