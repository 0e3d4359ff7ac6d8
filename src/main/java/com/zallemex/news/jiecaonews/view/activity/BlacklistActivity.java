/*
 * Lists the users the current user has blacklisted and loads pages from UserApi.getBlackList as
 * the list is scrolled to its end. The first page is requested with a null time; each later page
 * passes the followTime of the last profile loaded. The loading flag keeps at most one request out
 * at a time, and hasMore stops paging after an empty page. BlacklistAdapter draws its rows from
 * the shared profiles list.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.feed.ListViewHolder;
import com.zallemex.news.jiecaonews.api.UserApi;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.view.BlacklistButton;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The current user's blacklist, paged by the follow time of the last entry. Each row can release
 * or re-add the user through BlacklistButton.
 */
public class BlacklistActivity extends BaseActivity implements AbsListView.OnScrollListener {

    /**
     * This is the backing list read by BlacklistAdapter; entries are only appended, in the order
     * the pages return them.
     */
    private final List<UserProfile> profiles = new ArrayList<UserProfile>();
    private BaseAdapter adapter;
    private Subscription subscription;
    /**
     * True while a request is out; it makes load ignore the repeated calls that several
     * scroll-stop events would otherwise send.
     */
    private boolean loading;
    /**
     * Set to false only when a page comes back empty; a failed request leaves it true, so a later
     * scroll retries.
     */
    private boolean hasMore = true;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BlacklistActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("黑名单");
        }
        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new BlacklistAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        // A null time asks for the first page.
        load(null);
    }

    private void load(String time) {
        if (loading) {
            return;
        }
        loading = true;
        // The latest request is kept so onDestroy can unsubscribe it. Because of the loading
        // guard, the request it replaces has already delivered a page or an error.
        subscription = UserApi.getBlackList(time).subscribe(new Action1<PBAboutUser.PBUserResponse>() {
            @Override
            public void call(PBAboutUser.PBUserResponse response) {
                loading = false;
                // An empty page ends paging, and the adapter needs no refresh because nothing was
                // added.
                if (response.getJcdataCount() == 0) {
                    hasMore = false;
                    return;
                }
                for (PBAboutUser.PBUserDetailInfo info : response.getJcdataList()) {
                    // Entries for which fromDetailInfo returns null are skipped, so a page can add
                    // fewer rows than it had entries.
                    UserProfile profile = UserProfile.fromDetailInfo(info);
                    if (profile != null) {
                        profiles.add(profile);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // loading is reset on failure too; otherwise it would stay true and block every
                // later page.
                loading = false;
                ToastUtils.showTip(BlacklistActivity.this, R.string.load_failed);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // This fires only when scrolling stops with the last loaded row on screen. For example,
        // with 20 profiles, a last visible position of 19 loads the page after
        // profiles[19].followTime. An empty list never pages, since there is no anchor time.
        if (scrollState == SCROLL_STATE_IDLE && hasMore && !profiles.isEmpty()
                && view.getLastVisiblePosition() >= profiles.size() - 1) {
            load(String.valueOf(profiles.get(profiles.size() - 1).followTime));
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return BlacklistActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_blacklist;
    }

    private class BlacklistAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public Object getItem(int position) {
            return profiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call sets the avatar, nickname and button again, so a recycled row never keeps
            // a previous profile's data.
            ListViewHolder holder = ListViewHolder.obtain(BlacklistActivity.this, convertView, parent,
                    R.layout.layout_blacklist_item, position);
            UserProfile profile = profiles.get(position);
            ImageOptions.display(profile.icon, (ImageView) holder.findView(R.id.avatar), ImageOptions.circleOptions());
            ((TextView) holder.findView(R.id.nickname)).setText(profile.nickname);
            ((BlacklistButton) holder.findView(R.id.blacklist_button)).setProfile(profile);
            return holder.getConvertView();
        }
    }
}
