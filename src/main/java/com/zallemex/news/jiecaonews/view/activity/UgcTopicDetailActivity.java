/*
 * Shows one discussion topic as a header plus a pull-to-refresh list of posts, using a cached copy
 * first and then a fresh server response. The topic comes from the intent (a parcelable extra, a
 * uri `id` query parameter or a push message), and each path ends in loadTopicFromIntent and then
 * loadTopicMoments. Both the cached and fresh pages are parsed into `contents`, merged with
 * locally stored items by mergeLocalContents, and shown through the shared adapter. Scrolling near
 * the end pages older posts by the last item's publish time. Scrolling also fades the action bar
 * title in as the header leaves the screen. EventBus messages update, re-merge or remove items
 * while the activity lives.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.UgcFeedAdapter;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCTopic.PBUgcTopic;
import com.zallemex.news.jiecaonews.net.request.ProtoRequest;
import com.zallemex.news.jiecaonews.pojo.TopicItem;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UgcItemStore;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheManager;
import com.zallemex.news.jiecaonews.util.view.circularProgressBar.CircularProgressBar;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UgcTopicDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    /**
     * Log tag, built from the class's simple name.
     */
    private final String TAG = UgcTopicDetailActivity.class.getSimpleName();

    /**
     * Intent extra key shared by start() and getTopicFromIntent, so the parcelable topic written
     * in one is found by the other.
     */
    private static final String EXTRA_TOPIC_ITEM = "extra_topic_item";
    /**
     * Prefix joined with a topic id to make the page-cache key for a topic's first page; the same
     * prefix is also passed to the adapter.
     */
    public static final String TOPIC_CACHE_KEY_PREFIX = "cache_topic_detail_list_";
    private View headerView;
    private View footerView;

    private ImageView topicIconView;
    private TextView topicTitleView;
    private TextView topicDescriptionView;

    @InjectView(R.id.loading_container)
    View mLoadingPromptContainer;
    @InjectView(R.id.prompt_progress)
    CircularProgressBar mLoadingPromptProgressBar;
    @InjectView(R.id.prompt_text)
    TextView mLoadingPromptTextView;

    @InjectView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @InjectView(R.id.listview)
    ListView mListView;

    @InjectView(R.id.ll_ugc_create)
    RelativeLayout mCreateUgcLayout;

    private TopicItem topic;
    /**
     * Backing list owned by this activity and given to the adapter, so every change here must be
     * followed by notifyDataSetChanged.
     */
    private ArrayList<UgcContentItem> contents;
    private UgcFeedAdapter adapter;
    /**
     * Cached first-page response read in loadTopicFromIntent; null when nothing was cached for
     * this topic.
     */
    private PBUGCMomentResponse momentResponse;
    private CacheManager pageCache;

    /**
     * Guards against starting a second page request; set when a page load starts and cleared only
     * in stopRefreshing.
     */
    private boolean loadingMore = false;
    /**
     * True while the header's top edge sits at 0; the touch listener stretches the header only in
     * that state.
     */
    private boolean atTop = true;
    // flag when load topic success
    private boolean topicLoaded;
    /**
     * Makes trackTopicOpened report at most once per opened intent; onNewIntent resets it.
     */
    private boolean openTracked;

    private AlphaForegroundColorSpan titleColorSpan;
    private SpannableString titleSpannable;

    /**
     * Y of the previous touch event; 0 means no baseline yet, so the first move only records a
     * position.
     */
    private int lastTouchY;
    /**
     * Natural header height, captured lazily on the first stretch and restored when the finger
     * lifts.
     */
    private int headerHeight;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_topic_detail_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be injected before setupViews, which uses the list, refresh layout and create
        // button.
        ButterKnife.inject(this);

        // setupViews creates `contents` and `adapter`, which loadTopicFromIntent uses, so this
        // call must come first.
        setupViews();
        loadTopicFromIntent(getIntent());
        loadTopicMoments();
        // Registration pairs with the unregister in onDestroy, which lets the
        // onEventBackgroundThread handlers receive messages.
        de.greenrobot.event.EventBus.getDefault().register(this);
        trackTopicOpened();
        if (topic != null) {
            EventTracker.logEventWithPairs(this, "\u64cd\u53cb\u570f_\u8fdb\u5165\u9891\u9053", "频道名称", topic.getName());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clearing the flag lets the newly delivered topic be reported once even if the previous
        // one already was.
        openTracked = false;
        loadTopicFromIntent(intent);
        loadTopicMoments();
        trackTopicOpened();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupViews() {
        // The title starts empty and is later replaced by the topic name or by the fading
        // spannable.
        ActionBar bar = getSupportActionBar();
        bar.setTitle("");
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        titleSpannable = new SpannableString("");
        // White span whose alpha the scroll listener changes, so the title fades in over the
        // header.
        titleColorSpan = new AlphaForegroundColorSpan(getResources().getColor(android.R.color.white));

        headerView = LayoutInflater.from(this).inflate(R.layout.layout_ugc_topic_detail_head, null);

        topicIconView = (ImageView) headerView.findViewById(R.id.iv_topic_icon);
        topicTitleView = (TextView) headerView.findViewById(R.id.tv_topic_title);
        topicDescriptionView = (TextView) headerView.findViewById(R.id.tv_topic_description);

        footerView = LayoutInflater.from(this).inflate(R.layout.load_more, null);
        mListView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        contents = new ArrayList<UgcContentItem>();
        adapter = new UgcFeedAdapter(contents, this, TOPIC_CACHE_KEY_PREFIX, false, "频道页", true);
        // The header is not selectable, but it still takes list position 0, which onItemClick
        // accounts for.
        mListView.addHeaderView(headerView, null, false);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (headerView != null && headerView.getMeasuredHeight() != 0) {
                    // Share of the header scrolled off-screen, for example top -150 on a 300 px
                    // header gives 0.5, clamped into 0..1.
                    float ratio = clamp(-headerView.getTop() / (float)headerView.getMeasuredHeight(), 0.0f, 1.0f);
                    atTop = headerView.getTop() == 0;
                    Logger.info(TAG, "RATIO:" + ratio + ",getTop:" + headerView.getTop());
                    setTitleAlpha(ratio);
                }

                // near the end of a long list: load the next page once
                if (totalItemCount > visibleItemCount && totalItemCount > 18
                        && totalItemCount - firstVisibleItem - 2 == visibleItemCount && !loadingMore) {
                    UgcContentItem lastItem = contents.get(contents.size() - 1);
                    if (lastItem != null) {
                        Logger.error(TAG, "LOAD MORE..AFTER.." + lastItem.publishTime);
                        loadMoreContents(lastItem);
                    }
                    // Set here as well as in loadMoreContents, so no further request starts until
                    // stopRefreshing clears it.
                    loadingMore = true;
                }
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_scheme_1_1, R.color.color_scheme_1_2,
                R.color.color_scheme_1_3, R.color.color_scheme_1_4);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // stretch the header while pulling down at the top of the list
        mSwipeRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (atTop) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchY = (int) event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            int curTouchY = (int) event.getY();
                            // Skips the first move after no down event was seen, since there is no
                            // baseline to measure from.
                            if (lastTouchY != 0) {
                                int changeMoved = (int) ((curTouchY - lastTouchY) * 0.5f);
                                if (headerView != null) {
                                    if (headerHeight == 0) {
                                        headerHeight = headerView.getMeasuredHeight();
                                    }
                                    ViewGroup.LayoutParams params = headerView.getLayoutParams();
                                    // Raises a smaller or wrap-content height to the natural
                                    // height before adding the drag, so the header is never
                                    // squeezed.
                                    if (params.height < headerHeight) {
                                        params.height = headerHeight;
                                    }
                                    int newHeight = changeMoved + params.height;
                                    // Upward drags that would shrink the header below its natural
                                    // height are ignored.
                                    if (newHeight >= headerHeight) {
                                        params.height = newHeight;
                                        headerView.setLayoutParams(params);
                                    }
                                }
                            }
                            // Each move is measured from the previous event, not from the down
                            // position, so changes add up step by step.
                            lastTouchY = curTouchY;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (headerView != null) {
                                if (headerView != null) {
                                    ViewGroup.LayoutParams params = headerView.getLayoutParams();
                                    // Releasing snaps the header back to the captured natural
                                    // height.
                                    params.height = headerHeight;
                                    headerView.setLayoutParams(params);
                                }
                            }
                            break;
                    }
                }
                // Returning false leaves the event to SwipeRefreshLayout, so pull-to-refresh keeps
                // working alongside the stretch.
                return false;
            }

        });
    }

    /**
     * Alpha 0.5 gives (int)(0.5 * 255) = 127 for the title colour. The span covers the whole
     * current title, which bindTopic replaced with the topic name.
     */
    private void setTitleAlpha(float ratio) {
        titleColorSpan.setAlpha(ratio);
        titleSpannable.setSpan(titleColorSpan, 0, titleSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(titleSpannable);
    }

    private void loadTopicFromIntent(Intent intent) {
        topic = getTopicFromIntent(intent);
        if (topic != null) {
            // A new cache manager is built on each call; the response callback builds one only if
            // none exists yet.
            pageCache = new CacheManager.Builder().build(this);
            momentResponse = pageCache.get(TOPIC_CACHE_KEY_PREFIX + topic.getId());
            if (momentResponse != null) {
                // The cached page replaces the list at once, so the topic shows before the network
                // answers; the loading prompt is hidden and creating posts is allowed.
                contents.clear();
                List<UgcContentItem> items = UgcContentItem.parseMoments(momentResponse);
                contents.addAll(items);

                if (momentResponse.getTopicsCount() > 0) {
                    PBUgcTopic topicResp = momentResponse.getTopics(0);
                    if (topicResp != null) {
                        // The cached proto carries full topic details such as name and icon, while
                        // a topic built from a uri or push holds only its id.
                        topic = TopicItem.fromProto(topicResp);
                    }
                }
                topicLoaded = true;
                mCreateUgcLayout.setEnabled(true);
                mLoadingPromptContainer.setVisibility(View.GONE);
            }
            if (topic != null) {
                bindTopic(topic);
                trackTopicOpened();
            }
            // Local items are merged into whatever list exists, even when no cache entry was
            // found.
            mergeLocalContents();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Sources are tried in order: parcelable extra, then uri query `id`, then push message; the
     * first non-null topic wins, and null is returned when all fail.
     */
    private TopicItem getTopicFromIntent(Intent intent) {
        TopicItem topic = null;
        if (intent != null) {
            topic = intent.getParcelableExtra(EXTRA_TOPIC_ITEM);
            if (topic == null) {
                topic = getTopicFromUri(intent);
                if (topic == null) {
                    topic = getTopicFromPush(intent);
                }
            }
        }
        return topic;
    }

    private TopicItem getTopicFromUri(Intent intent) {
        TopicItem topic = null;;
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String topicId = uri.getQueryParameter("id");
                // Blank or whitespace-only ids give no topic.
                if (topicId != null && !TextUtils.isEmpty(topicId.trim())) {
                    topic = new TopicItem();
                    topic.setId(topicId);
                }
            }
        }
        return topic;
    }

    private TopicItem getTopicFromPush(Intent intent) {
        TopicItem topic = null;
        // The push payload is the message content parsed as JSON, whose `id` field names the
        // topic.
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
        if (message != null) {
            try {
                String content = message.getContent();
                JSONObject contentObj = new JSONObject(content.trim());
                // A non-string `id` throws ClassCastException, which is caught below and leaves
                // the result null.
                String topicId = (String) contentObj.get("id");
                if (topicId != null && !TextUtils.isEmpty(topicId.trim())) {
                    topic = new TopicItem();
                    topic.setId(topicId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            } catch (ClassCastException cce) {
                cce.printStackTrace();
            }
            return topic;
        }
        return topic;
    }

    /**
     * Only non-empty values overwrite the header views, so fields missing from a later response
     * keep their earlier text or image.
     */
    private void bindTopic(TopicItem topic) {
        if (topic != null) {
            String title = topic.getName();
            String description = topic.getDescribe();
            String icon = topic.getIcon();
            if (title != null) {
                getSupportActionBar().setTitle(title);
                // Replaces the spannable that setTitleAlpha fades, so the faded title shows the
                // topic name.
                titleSpannable = new SpannableString(title);
            }
            if (!TextUtils.isEmpty(title)) {
                topicTitleView.setText(title);
            }
            if (!TextUtils.isEmpty(description)) {
                topicDescriptionView.setText(description);
            }
            if (!TextUtils.isEmpty(icon)) {
                ImageOptions.display(icon, topicIconView, ImageOptions.circleOptions());
            }
        }
    }

    /**
     * Requests the newest page of posts for the topic, 20 items with time 0. It is used on create,
     * new intent and pull-to-refresh, and does nothing when no topic is known.
     */
    private void loadTopicMoments() {
        if (topic != null) {
            ProtoRequest<PBUGCMomentResponse> momentReqeust = new ProtoRequest<PBUGCMomentResponse>(1,
                    PBUGCMomentResponse.class,
                    AppConfig.UGC_HOST + "moments/topic/" + topic.getId(),
                    new Response.Listener<PBUGCMomentResponse>() {
                        @Override
                        public void onResponse(PBUGCMomentResponse pbugcMomentResponse) {
                            // Any answer ends the pull-to-refresh spinner.
                            mSwipeRefreshLayout.setRefreshing(false);
                            if (pbugcMomentResponse != null) {
                                // bind topic
                                if (pbugcMomentResponse.getTopicsCount() > 0) {
                                    PBUgcTopic topicResp = pbugcMomentResponse.getTopics(0);
                                    if (topicResp != null) {
                                        topic = TopicItem.fromProto(topicResp);
                                        bindTopic(topic);
                                        // A topic from a uri or push gets its name only here, so
                                        // the open event can first be reported at this point.
                                        trackTopicOpened();
                                    }
                                }

                                // save to cache
                                if (pageCache == null) {
                                    pageCache = new CacheManager.Builder().build(UgcTopicDetailActivity.this);
                                }
                                // The fresh page overwrites the cached one, which the next open of
                                // this topic shows immediately.
                                pageCache.put(TOPIC_CACHE_KEY_PREFIX + topic.getId(), pbugcMomentResponse);
                                // The first page replaces the whole list, dropping any older pages
                                // loaded by scrolling.
                                contents.clear();
                                List<UgcContentItem> items = UgcContentItem.parseMoments(pbugcMomentResponse);
                                contents.addAll(items);
                                mergeLocalContents();
                                adapter.notifyDataSetChanged();
                                // Only the first successful load of this activity fades the
                                // prompt; a prompt already hidden by cached data is left as is.
                                if (!topicLoaded) {
                                    topicLoaded = true;
                                    mCreateUgcLayout.setEnabled(true);
                                    if (mLoadingPromptContainer.isShown()) {
                                        AlphaAnimation disappearAnimation = new AlphaAnimation(1, 0);
                                        disappearAnimation.setDuration(500);
                                        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                if (UgcTopicDetailActivity.this.mLoadingPromptContainer != null) {
                                                    UgcTopicDetailActivity.this.mLoadingPromptContainer.setVisibility(View.GONE);
                                                }
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }
                                        });
                                        mLoadingPromptContainer.startAnimation(disappearAnimation);
                                    }
                                }
                            } else {
                                // An empty answer still refreshes the local items.
                                mergeLocalContents();
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mSwipeRefreshLayout.setRefreshing(false);

                    // The failure toast is shown and the prompt switches to failed text, with its
                    // progress bar hidden.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showShortToastRes(UgcTopicDetailActivity.this, R.string.ugc_content_load_failed);
                            mLoadingPromptProgressBar.setVisibility(View.GONE);
                            mLoadingPromptTextView.setText(getString(R.string.load_failed));
                        }
                    });

                }
            });
            // First-page parameters; the time value 0 asks for the newest posts, while
            // loadMoreContents sends the last item's publish time instead.
            momentReqeust.addParams("status", "2", "size", String.valueOf(20), "time", "0");
            ImageLoader.getRequestManager().add(momentReqeust);
        }
    }

    /**
     * Asks for the next 20 posts older than the given item. The footer is shown while the request
     * runs, and results are appended to `contents`.
     */
    private void loadMoreContents(UgcContentItem contentItem) {
        if (contentItem != null) {
            loadingMore = true;
            footerView.setVisibility(View.VISIBLE);
            ProtoRequest<PBUGCMomentResponse> momentReqeust = new ProtoRequest<PBUGCMomentResponse>(1,
                    PBUGCMomentResponse.class,
                    AppConfig.UGC_HOST + "moments/topic/" + topic.getId(),
                    new Response.Listener<PBUGCMomentResponse>() {
                        @Override
                        public void onResponse(PBUGCMomentResponse pbugcMomentResponse) {
                            contents.addAll(UgcContentItem.parseMoments(pbugcMomentResponse));
                            adapter.notifyDataSetChanged();
                            stopRefreshing();
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    stopRefreshing();
                }
            });
            String time = contentItem.publishTime;
            // The last shown item's publish time is the paging cursor.
            momentReqeust.addParams("status", "1", "size", String.valueOf(20),
                    "time", time);
            ImageLoader.getRequestManager().add(momentReqeust);
        }
    }

    /**
     * Ends any page load: clears loadingMore so the next one can start, hides the footer, and
     * stops a running refresh spinner.
     */
    private void stopRefreshing() {
        loadingMore = false;
        footerView.setVisibility(View.GONE);
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @OnClick(R.id.ll_ugc_create)
    public void onCreateUgcLayoutClicked() {
        if (topic != null) {
            AccountManager2.UserAccount account = AccountManager2.getUserAccount(this);
            if (account != null && account.isValid()) {
                // The entry source is set as a static field before starting the publish screen.
                UgcPublishActivity.source = "频道页";
                EventTracker.logEventWithPairs(this,
                        "\u64cd\u53cb\u570f_\u53d1\u5e03_\u70b9\u51fb\u53d1\u5e03\u83dc\u5355", "入口",
                        UgcPublishActivity.source);
                UgcPublishActivity.start(this, topic.getId(), topic.getName());
            } else {
                showLoginPrompt();
            }
        } else {
            ToastUtils.showTipLong(this, "频道信息获取失败，你重新进入该频道后再试");
        }
    }

    /**
     * Drops every item whose sourceType is not 0 and every item sharing a numericId with a local item.
     * Then it puts local items for this topic, with no topic, or when this page has no topic, at
     * the top. Each is inserted at index 0, so their order is reversed: locals [A, B] end up as
     * [B, A, ...]. Because of the removal step, calling this repeatedly adds no duplicates.
     */
    private void mergeLocalContents() {
        // The local items from UgcItemStore are read fresh on each call.
        List<UgcContentItem> localContents = UgcItemStore.getInstance().getLocalItems();
        List<UgcContentItem> toRemove = new ArrayList<UgcContentItem>();
        for (UgcContentItem item : contents) {
            if (item.sourceType != 0) {
                toRemove.add(item);
            }
            for (UgcContentItem localItem : localContents) {
                if (item.numericId == localItem.numericId) {
                    toRemove.add(item);
                }
            }
        }
        contents.removeAll(toRemove);

        for (UgcContentItem localItem : localContents) {
            TopicItem itemTopic = localItem.topic;
            // Locals tied to another topic are skipped, so a post made in one topic does not
            // appear at the top of another.
            if (itemTopic == null || topic == null ||
                    (itemTopic != null && topic.getId().equals(itemTopic.getId()))) {
                contents.add(0, localItem);
            }
        }
    }

    /**
     * A background-thread EventBus handler, so list changes are posted to the UI thread. Type 3
     * updates one item in place from the event, and type 2 re-merges local items.
     */
    public void onEventBackgroundThread(final EventMessage event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.type == 3) {
                    replaceContent(event.content);
                    adapter.notifyDataSetChanged();
                } else if (event.type == 2) {
                    mergeLocalContents();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    /**
     * Removal goes through the adapter, which works on the same list as `contents`.
     */
    public void onEventBackgroundThread(final UgcContentItem contentItem) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.removeItem(contentItem);
            }
        });
    }

    /**
     * Copies the new data into the first item with the same id instead of swapping list entries,
     * so the adapter's list keeps its objects; nothing changes when no id matches.
     */
    public void replaceContent(UgcContentItem contentItem) {
        for (UgcContentItem item : contents) {
            if (item.id != null && item.id.equals(contentItem.id)) {
                item.copyFrom(contentItem);
                break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the first page, and the response handler stops the spinner.
        loadTopicMoments();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AnalyticsEvents.logEvent(this, "UGC_LIST_ITEM_CLICKED");
        // Position 0 is the header. Other positions are shifted by the header count, and a result
        // past the list end, such as the footer, is ignored.
        if (position != 0) {
            position -= mListView.getHeaderViewsCount();
            if (position < contents.size()) {
                // Items with sourceType 0 open with the item itself, and items with sourceType 3
                // open by id; other types do nothing on click.
                if (contents.get(position).sourceType == 0) {
                    UgcContentActivity.start(this, contents.get(position), "频道页");
                } else if (contents.get(position).sourceType == 3) {
                    UgcContentActivity.createView(this, contents.get(position).id, "频道页");
                }
            }
        }
    }

    public static void start(Context context, TopicItem topicItem) {
        Intent intent = new Intent(context, UgcTopicDetailActivity.class);
        intent.putExtra(EXTRA_TOPIC_ITEM, topicItem);
        context.startActivity(intent);
    }

    /**
     * Builds the uri form read by getTopicFromUri, so only the id is known until the server
     * response supplies the rest.
     */
    public static void startFromId(Context context, String topicId) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("newsapp://ugc_topic?id=" + topicId));
        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bounds value to min..max, for example 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    private float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Foreground span that draws its colour with an adjustable alpha; alpha starts at 0, so the
     * title is fully transparent until the first scroll update.
     */
    private class AlphaForegroundColorSpan extends ForegroundColorSpan {
        private float alpha;

        public AlphaForegroundColorSpan(int color) {
            super(color);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // Overrides the plain colour so each redraw uses the current alpha.
            tp.setColor(getArgbColor());
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        public float getAlpha() {
            return alpha;
        }

        private int getArgbColor() {
            // The RGB of the colour given at construction is kept, and only the alpha channel
            // comes from the 0..1 value scaled to 0..255.
            int foregroundColor = getForegroundColor();
            return Color.argb((int) (alpha * 255), Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor));
        }

    }

    @Override
    protected String getPageName() {
        return UgcTopicDetailActivity.class.getSimpleName();
    }

    /**
     * Reports the open event once, and only when the topic's name is known, so topics from a uri
     * or push report after the response binds them.
     */
    private void trackTopicOpened() {
        if (!openTracked && topic != null && topic.getName() != null) {
            HashMap<String, String> eventMap = new HashMap<String, String>();
            eventMap.put("name", topic.getName());
            AnalyticsEvents.reportEventWithParams(this, "UGC_TOPIC_OPENED", eventMap);
            openTracked = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Local items may have changed while the screen was hidden, for example after posting, so
        // they are merged again each time the screen returns.
        mergeLocalContents();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            // The adapter is unregistered when the screen stops and again on destroy; both calls
            // are guarded for a null adapter.
            adapter.unregister();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the EventBus registration made in onCreate.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        if (adapter != null) {
            adapter.unregister();
        }
    }
}
