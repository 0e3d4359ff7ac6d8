/*
 * Shows a user's profile page: a header card with follow links and reward totals above a paged
 * list of that user's posts. onCreate wires the header, the list and the event bus, then loadData
 * shows any cached timeline at once and, when the network is up, requests a fresh page whose first
 * non-empty result replaces the cached items. Scrolling to the end requests further pages keyed by
 * the last item's publishTime. Event-bus messages arrive on background threads and are handed to
 * the UI thread to update, reload or remove items. For other users a menu opens ProfileMenuDialog,
 * which toggles blacklisting or reports the user and saves the changed relation through
 * UserManager.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.skin.manager.SettingsManager;
import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.RewardApi;
import com.zallemex.news.jiecaonews.api.UserApi;
import com.zallemex.news.jiecaonews.net.request.MomentTimelineRequest;
import com.zallemex.news.jiecaonews.adapters.UgcFeedAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus.PBCommonStatus;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus.PBUGCStatus;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.pojo.UserProfile.FollowRelation;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.BlacklistManager;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheManager;
import com.zallemex.news.jiecaonews.util.view.UserProfileCardContainer;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class UserProfileActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra key under which launch passes the profile's user id; onCreate reads it back
     * with the same key.
     */
    private static final String EXTRA_UID = "UID";
    private static String TAG = UserProfileActivity.class.getSimpleName();
    /**
     * Prefixed to the user id to form the cache key for the timeline response, e.g. user "42"
     * gives "profile_cache42"; the adapter is given the same key.
     */
    public static final String CACHE_KEY_PREFIX = "profile_cache";
    /**
     * The user this page shows.
     */
    private String userId;
    private ListView listView;
    private UgcFeedAdapter adapter;

    private View footerView;
    private View headerView;
    //标识加载更多任务是否已经在运行
    private boolean isLoadingMore = false;

    /**
     * Data index (headers and footers excluded) of the last visible row, recomputed on every
     * onScroll and compared with the adapter's last index when scrolling stops.
     */
    private int lastVisiblePosition;

    /**
     * Item count asked for in each timeline request; loadMoreUgc also treats a list shorter than
     * this as having no further pages.
     */
    private int pageSize = 20;
    /**
     * Set when a fresh request starts while cached items may be on screen, so the first non-empty
     * network page clears the list instead of appending to those cached items.
     */
    private boolean fromCache = false;
    /**
     * Backing list handed to the adapter; it is changed in place and followed by
     * notifyDataSetChanged so the list view picks up each change.
     */
    private List<UgcContentItem> ugcList = new ArrayList<UgcContentItem>();
    private UserProfileCardContainer cardContainer;
    private TextView rewardText;
    /**
     * Paging cursor sent with each timeline request; it starts as the current time in milliseconds
     * as a string, and loadMoreUgc replaces it with the publishTime of the last loaded item.
     */
    private String lastContentId = System.currentTimeMillis() + "";
    private UserManager userManager;
    private CacheManager cache;
    private PBUGCMomentResponse cachedResponse;
    private RelativeLayout chatButton;

    /**
     * Packs uid into the intent under EXTRA_UID so onCreate can recover which profile to show.
     */
    public static void launch(Context from, String uid) {
        from.startActivity(new android.content.Intent(from, UserProfileActivity.class).putExtra(EXTRA_UID, uid));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chat button lives in the activity layout and must be found before initHeaderView,
        // which attaches this activity as its click listener.
        chatButton = (RelativeLayout) findViewById(R.id.rl_chat);
        // Registration lets the onEventBackgroundThread methods receive posted events; onDestroy
        // unregisters.
        de.greenrobot.event.EventBus.getDefault().register(this);
        cache = new CacheManager.Builder().build(this);
        // userId must be set before isCurrentUser, setupListView (cache key) and loadData use it.
        userId = getIntent().getStringExtra(EXTRA_UID);
        userManager = UserManager.getInstance(JieCaoApplication.getInstance());
        if (isCurrentUser()) {
            chatButton.setVisibility(View.GONE);
        }
        // The header must exist before setupListView adds it to the list, and cardContainer before
        // loadData binds the user id to it.
        initHeaderView();
        setupListView();

        loadData();
    }

    @Override
    protected void onDestroy() {
        // Stops event delivery to this destroyed page; adapter.unregister is only called if
        // setupListView created the adapter.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        if (adapter != null) {
            adapter.unregister();
        }
        ToastUtils.dismissTip();
        super.onDestroy();
    }

    private void setupListView() {
        // The footer is inflated once, added to the list and hidden until a load-more starts.
        footerView = View.inflate(this, R.layout.load_more, null);
        listView = (ListView) findViewById(R.id.listview);
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);
        // The header takes list position 0, which is why onItemClick and the post-count scroll
        // shift positions by one.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        // The last argument is true only when the page shows another user; the adapter shares the
        // timeline cache key used by loadData.
        adapter = new UgcFeedAdapter(ugcList, this, CACHE_KEY_PREFIX + userId, true, "PROFILE", !isCurrentUser());
        adapter.setShowFollowButton(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引
                switch (i) {
                    case SCROLL_STATE_IDLE: {

                        // A new page is requested only when scrolling stops with the last data
                        // item visible and no load already in flight.
                        if (lastVisiblePosition == itemsLastIndex && !isLoadingMore) {
                            footerView.setVisibility(View.VISIBLE);
                            loadMoreUgc();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                // First visible position plus visible count minus one is the last visible list
                // position; header and footer counts are then subtracted. Example: first 15, 7
                // visible, one header, one footer gives 15 + 7 - 1 - 1 - 1 = 19, the last index of
                // 20 items.
                lastVisiblePosition = i + i1 - ((ListView) absListView).getHeaderViewsCount() - 1 - ((ListView) absListView).getFooterViewsCount();
            }
        });
    }

    private void loadData() {
        // The header card is bound to the user before any request, so it fills regardless of
        // network state.
        cardContainer.bindUserId(userId);
        loadRewardInfo();
        // With network, cached items are shown immediately and fromCache is set so the fresh page
        // replaces them; without network only the cache is read.
        if (NetworkUtil.isNetworkAvailable(this)) {
            fromCache = true;

            cachedResponse = cache.getMomentResponse(CACHE_KEY_PREFIX + userId);
            if (cachedResponse != null) {
                ugcList.clear();
                ugcList.addAll(UgcContentItem.parseMoments(cachedResponse));
                adapter.notifyDataSetChanged();
            }
            // On first load lastContentId still holds the creation-time timestamp, so this asks
            // for the newest page.
            fetchUgcHistory();
        } else {
            loadCachedData();
        }

    }

    /**
     * Replaces the list with the cached response, or shows a tip when nothing is cached; also run
     * when a type 2 event arrives.
     */
    private void loadCachedData() {
        cachedResponse = cache.getMomentResponse(CACHE_KEY_PREFIX + userId);
        if (cachedResponse != null) {
            ugcList.clear();
            ugcList.addAll(UgcContentItem.parseMoments(cachedResponse));
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.showTipLong(this, "没有网，粗不来啊~~");
        }
    }

    private void initHeaderView() {
        headerView = View.inflate(this, R.layout.layout_profile_contains_reward_head, null);
        cardContainer = (UserProfileCardContainer) headerView.findViewById(R.id.user_profile_card);
        rewardText = (TextView) headerView.findViewById(R.id.reward_content);

        chatButton.setOnClickListener(this);
        headerView.findViewById(R.id.following).setOnClickListener(this);
        headerView.findViewById(R.id.followers).setOnClickListener(this);
        // Tapping the post count scrolls to list position 1, the first item under the header, only
        // when there are items.
        cardContainer.setOnUgcPostNumContainerClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null && adapter.getCount() > 0) {
                    listView.smoothScrollToPositionFromTop(1, 0);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action bar is set on every resume: up arrow shown, logo off and an empty title.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setTitle("");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time; on one's own profile it stays empty, so
        // menu_main is only offered for other users.
        menu.clear();
        if (!isCurrentUser()) {
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.profile, menu);
        }
        return true;
    }

    private void loadRewardInfo() {
        RewardApi.getRewardAmount(userId)
                .subscribe(new Action1<PBAboutReward.PBRewardAmountResponse>() {
                    @Override
                    public void call(PBAboutReward.PBRewardAmountResponse pbReward) {
                        // Amounts come from the first jcdata entry and are divided by 100.0, e.g.
                        // income 1250 shows as 12.5; the text only becomes visible after a
                        // successful reply, and errors are just printed.
                        rewardText.setText("Ta共收到" + (pbReward.getJcdata(0).getIncome() / 100.0) + "元，打赏" + (pbReward.getJcdata(0).getPayout() / 100.0) + "元");
                        rewardText.setVisibility(View.VISIBLE);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_chat:
                openChat();
                break;
            case R.id.following:
            case R.id.followers:
                // Only userId is filled on the profile passed on; the following link opens
                // TYPE_FIRST and the followers link TYPE_SECOND.
                UserProfile user = new UserProfile();
                user.userId = userId;
                RelationListActivity.start(this, user, v.getId() == R.id.following
                        ? RelationListActivity.TYPE_FIRST : RelationListActivity.TYPE_SECOND);
                break;
        }
    }

    public void openChat() {
        AnalyticsEvents.logEvent(this, "OPEN_CHAT_FROM_USER_PROFILE");
        // Chat needs a valid account; otherwise the user is sent to log in.
        if (AccountManager2.getUserAccount(this).isValid()) {
            ChatActivity.start(this, UserManager.getInstance(this).getUserProfile(userId));
        } else {
            KeyboardUtils.toLogin(this);
        }
    }

    /**
     * 加载用户动态
     */
    private void fetchUgcHistory() {
        // Requests pageSize items starting at lastContentId; success and error both end in
        // removeLoadingFooter.
        MomentTimelineRequest req = new MomentTimelineRequest(userId, lastContentId, String.valueOf(pageSize), new Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
            @Override
            public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse res) {
                Logger.info(TAG, "success code:" + res.getStatus().getCode());
                if (res != null) {
                    // Every non-null response overwrites the same cache key, so the cache holds
                    // the most recently fetched page, including pages fetched by load-more.
                    cache.putMomentResponse(CACHE_KEY_PREFIX + userId, res);
                    List<UgcContentItem> list = UgcContentItem.parseMoments(res);
                    if (list != null && list.size() > 0) {
                        // The first non-empty page after loadData clears cached items; later pages
                        // append. An empty page leaves the list as it was.
                        if (fromCache) {
                            fromCache = false;
                            ugcList.clear();
                        }
                        ugcList.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                }
                removeLoadingFooter();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Logger.error("fetchUserArticleHistoryError", "msg:" + volleyError.getMessage());
                volleyError.printStackTrace();
                ToastUtils.showTipLong(UserProfileActivity.this, "加载失败，请重新加载!");
                removeLoadingFooter();
            }
        });

        ImageLoader.getRequestManager().add(req);
    }

    /**
     * Acts only while a load-more is in flight: takes the footer out of the list, hides it and
     * clears the flag so scrolling can trigger the next page.
     */
    private void removeLoadingFooter() {
        if (isLoadingMore) {
            listView.removeFooterView(footerView);
            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
            isLoadingMore = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_main:
                // The menu opens only with network, a known profile (or one's own) and a valid
                // account; without an account the user is sent to log in.
                if (NetworkUtil.checkNetwork(this)) {
                    if (isCurrentUser() || userManager.getUserProfile(userId) != null) {
                        if (AccountManager2.getUserAccount(this).isValid()) {
                            new ProfileMenuDialog().show(getSupportFragmentManager(), "MainMenu");
                        } else {
                            KeyboardUtils.toLogin(this);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * 是否是当前登录用户
     */
    private boolean isCurrentUser() {
        // UserManager decides whether userId is the logged-in user; this controls chat, menu and
        // adapter options.
        return UserManager.getInstance(this).isLoginUser(userId);
    }

    @Override
    protected String getPageName() {
        return "PAGE_PROFILE";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_profile2;
    }

    /**
     * Three outcomes: fewer than pageSize items means no more pages and a tip; otherwise the
     * cursor becomes the last item's publishTime, and a value of "0" ends paging instead of
     * requesting. Example: 20 items whose last publishTime is "1500" request the next page from
     * "1500".
     */
    public void loadMoreUgc() {
        if (ugcList.size() >= pageSize) {
            if (!isLoadingMore) {
                isLoadingMore = true;
                lastContentId = ugcList.get(ugcList.size() - 1).publishTime;
                if (!"0".equals(lastContentId)) {
                    fetchUgcHistory();
                } else {
                    removeLoadingFooter();
                }
            }
        } else {
            ToastUtils.showTip(this, R.string.no_more_data2);
            // The flag is set only so removeLoadingFooter, which acts just while it is set, takes
            // down the footer and resets it.
            isLoadingMore = true;
            removeLoadingFooter();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header and positions past ugcList.size() are the footer, so only 1 to
        // size map to items, at index position - 1.
        if (position > 0 && position <= ugcList.size()) {
            UgcContentActivity.start(UserProfileActivity.this, ugcList.get(position - 1), "个人页");
        }
    }

    /**
     * EventBus calls this on a background thread; the work is posted to the UI thread because it
     * touches the list and adapter. Type 3 merges the event's item into the matching entry; type 2
     * reloads the list from cache.
     */
    public void onEventBackgroundThread(final EventMessage event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.type == 3) {
                    updateUgcItem(event.content);
                    adapter.notifyDataSetChanged();
                } else if (event.type == 2) {
                    loadCachedData();
                }
            }
        });
    }

    /**
     * A posted UgcContentItem is removed from the adapter and the header card is refreshed, on the
     * UI thread.
     */
    public void onEventBackgroundThread(final UgcContentItem ugcContentItem) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.removeItem(ugcContentItem);
                cardContainer.refresh();
            }
        });
    }


    /**
     * Copies fields into the first list item whose non-null id equals item.id; with no match the
     * list is left unchanged.
     */
    public void updateUgcItem(final UgcContentItem item) {
        for (UgcContentItem originItem : ugcList) {
            if (originItem.id != null && originItem.id.equals(item.id)) {
                originItem.copyFrom(item);
                break;
            }
        }
    }

    /**
     * Bottom menu for blacklisting or reporting; it reads userManager and userId from its host, so
     * it only works attached to UserProfileActivity.
     */
    public static class ProfileMenuDialog extends DialogFragment implements View.OnClickListener {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_dialog_profile_menu, null);
            view.findViewById(R.id.blacklist).setOnClickListener(this);
            view.findViewById(R.id.report).setOnClickListener(this);
            view.findViewById(R.id.cancel).setOnClickListener(this);

            UserProfileActivity activity = (UserProfileActivity) getActivity();
            final UserProfile profile = activity.userManager.getUserProfile(activity.userId);
            // The blacklist entry's label switches when the current user has already blacklisted
            // the other user, alone or both ways.
            if (profile.relation == FollowRelation.IN_BLACKLIST
                    || profile.relation == FollowRelation.BOTH_BLACLIST) {
                ((TextView)view.findViewById(R.id.tv_blacklist)).setText("解除黑名单");
            }

            return view;
        }

        @Override
        public void onClick(View v) {
            final UserProfileActivity activity = (UserProfileActivity) getActivity();
            final UserProfile profile = activity.userManager.getUserProfile(activity.userId);
            switch (v.getId()) {
                // Blacklisting is a toggle: removing maps IN_BLACKLIST to NONE and BOTH_BLACLIST
                // to BE_BLACKLIST; adding maps NONE to IN_BLACKLIST and BE_BLACKLIST to
                // BOTH_BLACLIST. Any other relation is saved unchanged, and nothing is changed
                // unless the status is 0.
                case R.id.blacklist: {
                    if (profile.relation == FollowRelation.IN_BLACKLIST
                            || profile.relation == FollowRelation.BOTH_BLACLIST) {
                        UserApi.removeFromBlacklist(activity.userId)
                                .subscribe(new Action1<PBCommonStatus>() {
                                    @Override
                                    public void call(PBCommonStatus status) {
                                        if (status.getStatus() == 0) {
                                            if (profile.relation == FollowRelation.IN_BLACKLIST) {
                                                profile.relation = FollowRelation.NONE;
                                            }
                                            if (profile.relation == FollowRelation.BOTH_BLACLIST) {
                                                profile.relation = FollowRelation.BE_BLACKLIST;
                                            }
                                            // The new relation is saved, the chat blacklist is
                                            // updated by chatUserId and the header card is
                                            // refreshed if it exists.
                                            activity.userManager.saveUserProfile(activity.userId, profile);
                                            BlacklistManager.getInstance().removeFromBlacklist(profile.chatUserId);
                                            ToastUtils.showTipLong(activity, "已解除黑名单");

                                            if (activity.cardContainer != null) {
                                                activity.cardContainer.refresh();
                                            }

                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        ToastUtils.showTipLong(activity, "解除黑名单失败");
                                        throwable.printStackTrace();
                                    }
                                });
                    } else {
                        // Dark device theme when SettingsManager.getInstance().isNightMode() is true, light otherwise.
                        int currentTheme = SettingsManager.getInstance().isNightMode() ?
                                AlertDialog.THEME_DEVICE_DEFAULT_DARK :
                                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
                        // Adding to the blacklist asks for confirmation first; the request is sent
                        // only from the button that carries the listener, the other just closes
                        // the dialog.
                        new AlertDialog.Builder(activity, currentTheme)
                                .setTitle("确认拉黑吗?")
                                .setMessage("你们将自动解除关注关系，对方将\n不能再关注你或给你发评论、私信，\n也将看不到你的动态")
                                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UserApi.addToBlacklist(activity.userId)
                                                .subscribe(new Action1<PBCommonStatus>() {
                                                    @Override
                                                    public void call(PBCommonStatus status) {
                                                        if (status.getStatus() == 0) {
                                                            if (profile.relation == FollowRelation.NONE) {
                                                                profile.relation = FollowRelation.IN_BLACKLIST;
                                                            }
                                                            if (profile.relation == FollowRelation.BE_BLACKLIST) {
                                                                profile.relation = FollowRelation.BOTH_BLACLIST;
                                                            }
                                                            // Same bookkeeping as removal: save the profile,
                                                            // update the chat blacklist and refresh the card.
                                                            activity.userManager.saveUserProfile(activity.userId, profile);
                                                            BlacklistManager.getInstance().addToBlacklist(profile.chatUserId);
                                                            ToastUtils.showTipLong(activity, "已加入黑名单");
                                                            if (activity.cardContainer != null) {
                                                                activity.cardContainer.refresh();
                                                            }

                                                        }
                                                    }
                                                }, new Action1<Throwable>() {
                                                    @Override
                                                    public void call(Throwable throwable) {
                                                        ToastUtils.showTipLong(activity, "加入黑名单失败");
                                                        throwable.printStackTrace();
                                                    }
                                                });
                                    }
                                })
                                .setPositiveButton("取消", null)
                                .show();
                    }
                }
                break;
                case R.id.report: {
                    // Reports the user by profile.userId; the reply only drives a tip.
                    UserApi.reportUser(profile.userId)
                            .subscribe(new Action1<PBUGCStatus>() {
                                @Override
                                public void call(PBUGCStatus pbugcStatus) {
                                    ToastUtils.showTipLong(activity, "举报成功");
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    ToastUtils.showTipLong(activity, "举报成功");
                                }
                            });
                }
                break;
            }

            // Dismissal happens right after any button press, before replies arrive; the callbacks
            // keep their captured activity and profile.
            dismiss();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No title bar, with the dialog style used for share sheets.
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ShareDialogStyle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A transparent background and bottom gravity make the dialog sit as a bottom sheet.
            Dialog d = super.onCreateDialog(savedInstanceState);
            Window window = d.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            return d;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Width and height are set once the dialog window exists; clearing the decor padding
            // lets it span edge to edge.
            if (getDialog() != null) {
                Window window = getDialog().getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.getDecorView().setPadding(0, 0, 0, 0);
                window.setAttributes(wlp);
            }
        }
    }

}
