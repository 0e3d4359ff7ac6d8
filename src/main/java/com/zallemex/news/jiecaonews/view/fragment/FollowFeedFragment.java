/*
 * Shows the feed of moments from followed users, with a header of recommended users above the
 * list. onViewCreated wires the list, adapter and cache, then calls onRefresh. onRefresh first
 * replays the cached response through onRefreshRequested, starts the recommendation load, and
 * requests the first page of "moments/followLatest". onLoadMore appends later pages, using the
 * publishTime of the last loaded item as the cursor. The items list is the one instance handed to
 * the adapter, so every change edits it in place and then calls notifyDataSetChanged.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.UgcFeedAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;
import com.zallemex.news.jiecaonews.api.UserApi;
import com.zallemex.news.jiecaonews.net.request.ProtoRequest;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.CacheAccess;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.view.FollowButton;
import com.zallemex.news.jiecaonews.view.activity.Base4RainbowActivity;
import com.zallemex.news.jiecaonews.view.activity.UgcContentActivity;
import com.zallemex.news.jiecaonews.view.activity.UserProfileActivity;

import java.util.ArrayList;
import java.util.List;

public class FollowFeedFragment extends BaseUgcFragment {
    /**
     * Key for both the cached first-page response and the adapter, so the cache and the adapter
     * refer to the same feed.
     */
    public static final String CACHE_KEY = "CACHE_FOLLOW";
    /**
     * Holds the recommendation header that is currently attached, so the next load can remove it
     * before adding a new one; it is null until the first successful recommendation result.
     */
    LinearLayout headerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ugc_feed_latest, container, false);
        // Inflated with no parent because the ListView attaches it as a footer in onViewCreated.
        footerView = inflater.inflate(R.layout.load_more, null);
        ButterKnife.inject(this, v);
        // Subscribes this fragment to the default greenrobot EventBus.
        de.greenrobot.event.EventBus.getDefault().register(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_scheme_1_1,
                R.color.color_scheme_1_2,
                R.color.color_scheme_1_3,
                R.color.color_scheme_1_4);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Added before setAdapter, as older ListView versions require for footers; it stays hidden
        // until onLoadMore shows it.
        mListView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        // This list is shared with the adapter, so later code must mutate it rather than replace
        // it, or the adapter keeps showing the old list.
        items = new ArrayList<UgcContentItem>();
        adapter = new UgcFeedAdapter(items, getActivity(), CACHE_KEY, true, "热门列表", true);
        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(scrollListener);
        mListView.setFooterDividersEnabled(false);
        mListView.setOnItemClickListener(this);
        // The cache must exist before onRefresh, because onRefreshRequested reads it first.
        contentCache = new CacheAccess.CacheManager.Builder().build(getActivity());
        // The spinner is cleared by either the success or the error callback of the request in
        // onRefresh.
        mSwipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    /**
     * Called by the pager when this page's visibility changes; only the transition to visible
     * refreshes the parent tab and logs entry.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshParentTab();
            EventTracker.logEnd(getActivity(), "操友圈_关注_进入模块");
        }
    }

    @Override
    public void onRefresh() {
        EventTracker.logEnd(getActivity(), "操友圈_关注_刷新");
        // Shows cached content at once, before the network result arrives.
        onRefreshRequested();
        // Runs independently of the feed request, so the header and the list can finish in either
        // order.
        loadRecommendations();

        ProtoRequest request = new ProtoRequest<PBAboutUGCMoment.PBUGCMomentResponse>(
                1,
                PBAboutUGCMoment.PBUGCMomentResponse.class,
                AppConfig.UGC_HOST + "moments/followLatest",
                new com.android.volley.Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
                    @Override
                    public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse response) {
                        // The spinner is cleared even when the result is then ignored because the
                        // fragment is not visible.
                        mSwipeRefreshLayout.setRefreshing(false);
                        // A result that arrives while the fragment is hidden or detached is
                        // dropped, and the cache is not updated either.
                        if (isVisible()) {
                            // Only status code 0 counts as success; any other code leaves the list
                            // and the cache as they were.
                            if (response != null && response.getStatus().getCode() == 0) {
                                items.clear();
                                // A non-empty page replaces the cached response, while an empty
                                // page overwrites the cache entry with zero bytes and leaves the
                                // list empty.
                                if (response.getJcdataList().size() != 0) {
                                    contentCache.put(CACHE_KEY, response);

                                    items.addAll(UgcContentItem.parseMoments(response));
                                } else {
                                    contentCache.putBytes(CACHE_KEY, new byte[0]);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
        // The first page is requested with status "2", size 20 and time "0", unlike load-more,
        // which uses status "1", a time cursor and version 2.
        request.addParams("status", "2", "size", String.valueOf(20), "time", "0");
        ImageLoader.getRequestManager().add(request);
    }

    /**
     * Rebuilds the recommended-users header from a fresh UserApi result; a failure leaves the
     * existing header untouched.
     */
    private void loadRecommendations() {
        UserApi.getRecommendedUsers()
                .subscribe(new rx.functions.Action1<PBAboutUser.PBUserResponse>() {
                    @Override
                    public void call(PBAboutUser.PBUserResponse userResponse) {
                        // The result can arrive after the fragment is detached, when there is no
                        // context to build views with.
                        if (getActivity() == null) {
                            return;
                        }

                        // Without this removal, each refresh would stack another header above the
                        // list.
                        if (headerLayout != null) {
                            mListView.removeHeaderView(headerLayout);
                        }
                        headerLayout = new LinearLayout(getActivity());
                        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.WRAP_CONTENT);
                        headerLayout.setLayoutParams(layoutParams);
                        headerLayout.setOrientation(LinearLayout.VERTICAL);

                        headerLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                        List<PBAboutUser.PBUserDetailInfo> usersList = userResponse.getJcdataList();
                        // The title row appears only when there is at least one recommended user.
                        if (usersList.size() > 0) {
                            TextView textView = new TextView(getActivity());
                            textView.setText("推荐关注");
                            textView.setGravity(Gravity.CENTER_VERTICAL);
                            textView.setTextColor(com.skin.manager.SettingsManager.getInstance().getResourceManager().getColor(getActivity(),R.color.sk_primary_text_color));
                            textView.setBackgroundColor(com.skin.manager.SettingsManager.getInstance().getResourceManager().getColor(getActivity(),R.color.sk_ugc_content_divider));
                            // Padding values are raw pixels, not dp.
                            textView.setPadding(40, 25, 10, 25);
                            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT,
                                    AbsListView.LayoutParams.WRAP_CONTENT);
                            headerLayout.addView(textView, mLayoutParams);
                        }
                        // Each user gets a row with nickname, signature, a follow button bound to
                        // that user's profile, and an avatar that opens the profile by encoded id;
                        // the loop variable is final so the click listener captures the right
                        // user.
                        for (final PBAboutUser.PBUserDetailInfo user : usersList){
                            View subview = View.inflate(getActivity(), R.layout.layout_relationship_list_item_in_recomend, null);
                            TextView nickname = (TextView) subview.findViewById(R.id.nickname);
                            TextView description = (TextView) subview.findViewById(R.id.description);
                            FollowButton follow = (FollowButton) subview.findViewById(R.id.follow);
                            follow.setAnalyticsTag("操友圈_推荐关注_点击");
                            ImageView avatar = (ImageView) subview.findViewById(R.id.avatar);
                            nickname.setText(user.getNickname());
                            description.setText(user.getSign());
                            follow.setTargetUserProfile(UserProfile.fromDetailInfo(user));
                            ImageOptions.display(user.getIcon(), avatar, ImageOptions.circleOptions());
                            avatar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserProfileActivity.launch(getActivity(), user.getEncodedUserId());
                                }
                            });
                            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT,
                                    AbsListView.LayoutParams.WRAP_CONTENT);
                            headerLayout.addView(subview, mLayoutParams);
                        }

                        // This trailing row uses the divider color for both text and background,
                        // so its text does not show and it serves as a spacer band; it is added
                        // even when there are no users.
                        TextView textView = new TextView(getActivity());
                        textView.setText("推荐关注");
                        textView.setTextColor(com.skin.manager.SettingsManager.getInstance().getResourceManager().getColor(getActivity(),R.color.sk_ugc_content_divider));
                        textView.setBackgroundColor(com.skin.manager.SettingsManager.getInstance().getResourceManager().getColor(getActivity(),R.color.sk_ugc_content_divider));
                        textView.setPadding(40, 25, 10, 25);
                        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.WRAP_CONTENT);
                        headerLayout.addView(textView, mLayoutParams);

                        // The new header is attached only after all of its rows are built.
                        mListView.addHeaderView(headerLayout);


                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * Loads the cached response into the inherited response field; when nothing is cached the
     * current items stay, but the adapter is still notified.
     */
    @Override
    public void onRefreshRequested() {
        response = contentCache.get(CACHE_KEY);
        if (response != null) {
            items.clear();
            items.addAll(UgcContentItem.parseMoments(response));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only a host activity of type Base4RainbowActivity has a rainbow helper to refresh; any other
     * host is skipped.
     */
    private void refreshParentTab() {
        if (getActivity() instanceof Base4RainbowActivity) {
            ((Base4RainbowActivity) getActivity()).getRainbowHelper().refresh();
        }
    }

    /**
     * Sets loading and shows the footer; hideLoading runs in both callbacks so a failed page does
     * not leave loading stuck on.
     */
    @Override
    protected void onLoadMore() {
        EventTracker.logEnd(getActivity(), "操友圈_关注_加载更多");
        loading = true;
        footerView.setVisibility(View.VISIBLE);
        ProtoRequest request = new ProtoRequest<PBAboutUGCMoment.PBUGCMomentResponse>(
                1,
                PBAboutUGCMoment.PBUGCMomentResponse.class,
                AppConfig.UGC_HOST + "moments/followLatest",
                new com.android.volley.Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
                    @Override
                    public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse response) {
                        // Pages are appended without checking the status code or visibility.
                        items.addAll(UgcContentItem.parseMoments(response));
                        adapter.notifyDataSetChanged();
                        hideLoading();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        hideLoading();
                    }
                }
        );
        // Cursor for the next page: "0" when the list is empty, otherwise the last item's
        // publishTime, so a last item with publishTime "1500" sends time "1500".
        String time;
        if (items.size() == 0) {
            time = "0";
        } else {
            time = items.get(items.size() - 1).publishTime;
        }
        request.addParams("status", "1", "size", String.valueOf(20), "time", time,
                "version", String.valueOf(2));
        ImageLoader.getRequestManager().add(request);
    }

    /**
     * Positions count header views. With one header, a tap at position 0 is the header and is
     * ignored, and position 3 maps to item 2. Only items with sourceType 0 or 3 open the content
     * screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListView.getHeaderViewsCount() <= 0
                || (position != 0)) {
            position = position - mListView.getHeaderViewsCount();
            // The load-more footer sits after the last item
            if (position < items.size()
                    && (items.get(position).sourceType == 0 || items.get(position).sourceType == 3)) {
                UgcContentActivity.start(getActivity(), items.get(position), "热门列表");
            }
        }
    }

    /**
     * Clears Universal Image Loader's memory cache when more than 50 items were loaded, and
     * releases the adapter's registration.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (items.size() > 50) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
        }
        if (adapter != null) {
            adapter.unregister();
        }
    }
}
