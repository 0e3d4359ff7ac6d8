/*
 * Shows one user post in detail. The post header (author, text, an image drawn in a WebView, like
 * control, topic link and rewards) sits as a header view of a ListView whose rows are hot and new
 * comments, with a bottom bar for replies. The post arrives either as a parcelable in the intent
 * or is fetched by id through MomentRequest, and both paths end in loadContentViews followed by
 * loadComments from "0". Likes, comment changes and deletions are written back to shared feed
 * caches and posted on EventBus. A danmu overlay is fed from the newest comments through static
 * DanmuManager state.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nineoldandroids.animation.Animator;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.BaseActivity;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.api.RewardApi;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.net.request.CommentsRequest;
import com.zallemex.news.jiecaonews.net.request.MomentDeleteRequest;
import com.zallemex.news.jiecaonews.net.request.MomentHandupRequest;
import com.zallemex.news.jiecaonews.net.request.MomentReportRequest;
import com.zallemex.news.jiecaonews.net.request.MomentRequest;
import com.zallemex.news.jiecaonews.adapters.CommentListAdapter2;
import com.zallemex.news.jiecaonews.adapters.UgcFeedAdapter;
import com.zallemex.news.jiecaonews.pojo.ItemInfo;
import com.zallemex.news.jiecaonews.pojo.RewardItem;
import com.zallemex.news.jiecaonews.pojo.UgcCommentItem;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.AnimationUtil;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.DateAndTextUtils;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UgcStatistics;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.view.NexusRotationCrossDrawable;
import com.zallemex.news.jiecaonews.util.view.UgcContentBottomBar;

import fm.jiecao.danmu.library.DanmuEvent;
import fm.jiecao.danmu.library.DanmuItem;
import fm.jiecao.danmu.library.DanmuManager;
import fm.jiecao.share.ShareDialog;
import fm.jiecao.share2.ShareButton;
import fm.jiecao.share2.ShareContent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import rx.Subscription;
import rx.functions.Action1;

/**
 * UGC内容详情页
 */
public class UgcContentActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener {
    /**
     * Intent extra keys. start passes a whole item under the first key, createView passes only an
     * id under the second, and both pass the entry source under the third.
     */
    public static final String EXTRA_UGC_CONTENT_ITEM = "extraUgcContentItem";
    public static final String EXTRA_UGC_CONTENT_ID = "extraUgcContentId";
    public static final String EXTRA_COME_FROM = "extraComeFrom";
    /**
     * Static so the danmu request built in onEventMainThread can read it. Every onCreate
     * overwrites it, so it holds the id of the most recently created page.
     */
    public static String sharedContentId;

    private static final String TAG = UgcContentActivity.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private UgcContentBottomBar bottomBar;
    private ProgressBar loadingProgressBar;
    private View loadFailedPromptContainer;

    private Menu optionsMenu;

    /**
     * Null until the intent supplies it or MomentRequest returns it. The listeners installed in
     * loadContentViews exist only after it has been set.
     */
    private UgcContentItem ugcContentItem;
    /**
     * Id used for reloads and for open/close statistics. It is taken from the item when one is
     * passed, otherwise from the id extra.
     */
    private String contentId;
    /**
     * Both lists are handed to CommentListAdapter2, so they are filled and cleared in place and
     * never replaced. Replacing them would leave the adapter showing the old lists.
     */
    private List<UgcCommentItem> newComments = new ArrayList<>();
    private List<UgcCommentItem> hotComments = new ArrayList<>();
    private CommentListAdapter2 commentAdapter;
    /**
     * Stops the scroll listener from requesting the same next page twice. It is set when a page is
     * requested and cleared only when a page with new comments arrives.
     */
    private boolean isLoadingMore;
    /**
     * Footer shown when the post has no comments. Every add and remove checks getFooterViewsCount
     * first, so at most one copy is attached.
     */
    private View noCommentFooter;
    private String comeFrom;

    /**
     * Opens the page from an id alone, so onCreate must fetch the post before anything can be
     * drawn.
     */
    public static void createView(Context context, String ugcId, String comeFrom) {
        Intent intent = new Intent(context, UgcContentActivity.class);
        intent.putExtra(EXTRA_UGC_CONTENT_ID, ugcId);
        intent.putExtra(EXTRA_COME_FROM, comeFrom);
        context.startActivity(intent);
    }

    /**
     * Opens the page with a full item, so onCreate can draw the header at once and only fetch
     * comments.
     */
    public static void start(Context context, UgcContentItem ugcContentItem, String comeFrom) {
        Intent intent = new Intent(context, UgcContentActivity.class);
        intent.putExtra(EXTRA_UGC_CONTENT_ITEM, ugcContentItem);
        intent.putExtra(EXTRA_COME_FROM, comeFrom);
        context.startActivity(intent);
    }

    @Override
    protected String getPageName() {
        return UgcContentActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ugc_content;
    }

    /**
     * Order matters here. The header layout is inflated and injected before the intent is read,
     * because loadContentViews writes to the injected fields. With neither an item nor a non-empty
     * id, the activity finishes before the danmu setup runs. Registering with EventBus here pairs
     * with the unregister call in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        listView = (ListView) findViewById(R.id.list_view);
        bottomBar = (UgcContentBottomBar) findViewById(R.id.bottom_bar);
        loadingProgressBar = (ProgressBar) findViewById(R.id.pb_loading);
        loadFailedPromptContainer = findViewById(R.id.content_load_failed_prompt_container);

        swipeRefreshLayout.setOnRefreshListener(this);
        // The custom spinner drawable is only installed on API levels above 11.
        if (Build.VERSION.SDK_INT > 11) {
            loadingProgressBar.setIndeterminateDrawable(new NexusRotationCrossDrawable.Builder(this).build());
        }
        // Without a network only the spinner is hidden and a tip is shown. Loading still goes
        // ahead below.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtils.showTip(this, R.string.network_ng);
            loadingProgressBar.setVisibility(View.GONE);
        }

        noCommentFooter = View.inflate(this, R.layout.layout_ugc_no_comment_footer, null);
        View realContentContainer = LayoutInflater.from(this).inflate(R.layout.layout_ugc_real_content, null);
        ButterKnife.inject(this, realContentContainer);
        // isSelectable false keeps taps on the header away from the item click listener. The
        // header also shifts every comment row's list position by the header count, which
        // onItemClick subtracts.
        listView.addHeaderView(realContentContainer, null, false);

        ugcContentItem = getIntent().getParcelableExtra(EXTRA_UGC_CONTENT_ITEM);
        comeFrom = getIntent().getStringExtra(EXTRA_COME_FROM);
        if (null == ugcContentItem) {
            contentId = getIntent().getStringExtra(EXTRA_UGC_CONTENT_ID);
            if (TextUtils.isEmpty(contentId)) {
                finish();
                return;
            }

            loadContent(contentId);
        } else {
            contentId = ugcContentItem.id;
            loadContentViews();
            loadComments("0", false);
        }

        // danmu
        DanmuManager.ready = true;
        // Resetting instance to "0" starts the first danmu fetch from the beginning of the
        // comments. The success callback later moves it to the id of the last comment fetched.
        DanmuManager.instance = "0";
        sharedContentId = contentId;
        DanmuManager.start(this);
        DanmuManager.requestDanmus();

    }

    /**
     * Handles danmu events on the main thread. Only an event whose what field equals this constant
     * does any work, and only when danmu is ready and no fetch is already running. serviceStarted
     * serves as the in-flight flag and is cleared in both the error and success callbacks, so a
     * later event can fetch again. The request asks for the comments that follow
     * DanmuManager.instance for the shared content id.
     */
    public void onEventMainThread(DanmuEvent event) {
        if (event.what == 53755912) {
            if (!DanmuManager.serviceStarted && DanmuManager.ready) {
                DanmuManager.serviceStarted = true;
                final CommentsRequest request = new CommentsRequest(sharedContentId,
                        DanmuManager.instance.toString(),
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure both flags are restored, so a later event retries
                                // from the same instance value.
                                DanmuManager.serviceStarted = false;
                                DanmuManager.ready = true;

                            }
                        });
                request.setListener(new CommentsRequest.CommentsListener() {

                    @Override
                    public void onCommentsLoaded(Map<String, List<UgcCommentItem>> commentsGroup) {
                        // Only the "new" group feeds the danmu; hot comments are not used.
                        List<UgcCommentItem> currentList = commentsGroup.get("new");

                        List<DanmuItem> danmus = new ArrayList<>();
                        // Seeded from the current time, so each batch gets a fresh spread of ids
                        // and heights.
                        Random random = new Random(System.currentTimeMillis());

                        if (currentList != null) {
                            for (UgcCommentItem current : currentList) {
                                DanmuItem dm = new DanmuItem();

                                // The id is drawn from 7200..8199.
                                int start_id = random.nextInt(1000) + 7200;
                                // Each item travels from 5% past the right edge of the screen to x
                                // = -400 and keeps its height. Example: on a 1920-pixel-high
                                // screen, nextInt(1824) gives 0..1823, dividing by 4 gives 0..455,
                                // and startY lands in 40..495, the upper part of the screen.
                                dm.startX = (int) (KeyboardUtils.getScreenWidth(UgcContentActivity.this) * 1.05);
                                dm.endX = -400;
                                dm.startY = random
                                        .nextInt((int) (KeyboardUtils.getScreenHeight(UgcContentActivity.this) * 0.95)) / 4 + 40;
                                dm.endY = dm.startY;
                                dm.id = start_id;
                                dm.duration = 500;
                                dm.text = current.content;
                                dm.avatarUrl = current.fromUserAvatar;
                                danmus.add(dm);
                                // Moves the cursor to the last comment of this batch, so the next
                                // fetch continues after it.
                                DanmuManager.instance = currentList.get(currentList.size() - 1).id;
                            }

                        } else {
                            // A missing "new" group stops the danmu until ready is set again,
                            // which happens in onResume, in toggleDanmu when it is turned on, or
                            // in the request's error path.
                            DanmuManager.ready = false;
                        }

                        // Items are queued only while ready is true, since onPause may have
                        // cleared it while the request was in flight. serviceStarted is reset
                        // either way.
                        if (DanmuManager.ready) {
                            DanmuManager.addDanmus(danmus);
                        }
                        DanmuManager.serviceStarted = false;

                    }
                });

                ImageLoader.getRequestManager().add(request);
            }
        }
    }

    /**
     * Stops feeding and clears the danmu on screen when the page is left. onResume sets ready
     * again, so a later event can fetch from the saved instance.
     */
    @Override
    public void onPause() {
        DanmuManager.ready = false;
        DanmuManager.clearDanmus();
        super.onPause();
    }

    /**
     * Pull-to-refresh reloads the post itself. The success path then reloads comments from "0",
     * and loadComments clears both lists because the refresh indicator is still showing.
     */
    @Override
    public void onRefresh() {
        loadContent(contentId);
    }

    /**
     * Fetches the post by id. On success the result replaces the current item, the menu is
     * rebuilt, the header is redrawn and comments reload from the first page. A null result or an
     * error shows the load-failed prompt and stops both the spinner and the refresh indicator.
     */
    private void loadContent(String ugcUd) {
        final MomentRequest request = new MomentRequest(ugcUd, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loadFailedPromptContainer.setVisibility(View.VISIBLE);
                hideProgress();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        request.setListener(new MomentRequest.MomentListener() {
            @Override
            public void onMoment(UgcContentItem dto) {
                if (null != dto) {
                    ugcContentItem = dto;
                    // Makes onPrepareOptionsMenu run again now that an item is present.
                    invalidateOptionsMenu();
                    loadContentViews();
                    loadComments("0", false);
                } else {
                    loadFailedPromptContainer.setVisibility(View.VISIBLE);
                    hideProgress();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        ImageLoader.getRequestManager().add(request);
    }

    /**
     * Binds ugcContentItem to the header views and installs the list, like, image and topic
     * handlers. It runs again after each successful reload, which replaces the listeners, logs
     * another view event, builds a new comment adapter over the same two lists and fetches rewards
     * again. With no item it only shows the failure prompt.
     */
    private void loadContentViews() {
        if (ugcContentItem == null) {
            loadFailedPromptContainer.setVisibility(View.VISIBLE);
            return;
        }

        trackContentView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 评论的区分 position-1:显示到屏幕上item的index-1 -header数量-1
                int realPosition = position - listView.getHeaderViewsCount() - 1;
                // When hot comments exist, the rows run: hot comments, one divider row, then new
                // comments. Otherwise only new comments follow. Example with one header and 2 hot
                // comments: position 3 gives realPosition 1, the second hot comment. realPosition
                // 2 is the divider and selects nothing. realPosition 4 gives newComments[1].
                if (realPosition >= 0) {
                    UgcCommentItem item = null;
                    if (hotComments != null && hotComments.size() > 0) {
                        if (realPosition < hotComments.size()) {
                            item = hotComments.get(realPosition);
                        } else if (realPosition > hotComments.size()) {
                            item = newComments.get(realPosition - hotComments.size() - 1);
                        }
                    } else {
                        item = newComments.get(realPosition);
                    }

                    if (item != null) {
                        UserProfile profile = UserManager.getInstance(getApplicationContext()).getProfile();
                        // A reply to one's own comment is refused with a tip. Any other comment
                        // opens the bottom bar's reply dialog for that comment.
                        if (profile != null && profile.userId != null && profile.userId.equals(item.fromUserId)) {
                            ToastUtils.showTipLong(UgcContentActivity.this, "不能回复自己哦");
                        } else {
                            bottomBar.showCommentDialog(item);
                        }
                    }

                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the list holds more than 18 rows, more than fit on
                // screen, and the visible window ends exactly two rows before the last. Example:
                // with 20 rows and 6 visible, the load starts when firstVisibleItem is 12, since
                // 20 - 12 - 2 = 6.
                if (totalItemCount > visibleItemCount
                        && totalItemCount > 18
                        && totalItemCount - firstVisibleItem - 2 == visibleItemCount
                        && !isLoadingMore) {

                    // The id of the last adapter item becomes lastId for the next page, and isMore
                    // true keeps hot comments from being added again.
                    UgcCommentItem item = (UgcCommentItem) absListView.getAdapter().getItem(absListView.getCount() - 1);
                    if (null != item) {
                        Logger.error(TAG, "LOAD MORE..AFTER.." + item.id);
                        loadComments(item.id, true);
                    }
                    isLoadingMore = true;
                }
            }
        });
        bottomBar.setContentItem(ugcContentItem);

        // The checkbox is made non-clickable below, so every like toggle comes through this
        // container, which sends logged-out users to login instead.
        likeCountContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AccountManager2.getUserAccount(getApplicationContext()).isValid()) {
                    KeyboardUtils.startLogin(UgcContentActivity.this);
                } else {
                    mLikeCheckbox.setChecked(!mLikeCheckbox.isChecked());
                }
            }
        });

        // The saved state is restored before the listener is attached, so it does not count as a
        // new like or send a request.
        mLikeCheckbox.setChecked(ugcContentItem.isLiked);
        mLikeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onLikeChanged(buttonView, isChecked);
            }
        });
        mLikeCheckbox.setClickable(false);
        mContentImageWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
                // Progress 100 hides the spinner. PageLoadWebViewClient also shows and hides it on
                // page start and finish.
                if (i == 100) {
                    hideProgress();
                }

            }
        });
        mContentImageWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch released within 300 ms of going down counts as a tap and opens
                // ImagePreviewActivity with picUri. Returning false leaves the touch to the
                // WebView as well.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        if (event.getEventTime() - event.getDownTime() < 300) {
                            String imageUrl = ugcContentItem.picUri;
                            Intent intent = new Intent(UgcContentActivity.this, ImagePreviewActivity.class);
                            intent.putExtra("ExtraImageUrl",
                                    imageUrl);
                            startActivity(intent);
                        }
                        break;
                }
                return false;
            }
        });
        // In night mode the WebView background takes the skin's app background colour.
        if (com.skin.manager.SettingsManager.getInstance().isNightMode()) {
            mContentImageWebview.setBackgroundColor(com.skin.manager.SettingsManager.getInstance().getResourceManager().getColor(this, R.color.sk_app_background));
        }
        mUserNicknameTextView.setText(ugcContentItem.user.nickname);
        if (!TextUtils.isEmpty(ugcContentItem.user.icon)) {
            ImageOptions.display(ugcContentItem.user.icon, mUserAvatarImageView, ImageOptions.circleOptions());
        }
        // Gender 0 selects the male badge. Every other value falls back to the female one.
        int genderBgRes = R.drawable.profile_gender_female_bg;
        int genderDrawRes = R.drawable.profile_gender_female;
        if (ugcContentItem.user.gender == 0) {
            genderBgRes = R.drawable.profile_gender_male_bg;
            genderDrawRes = R.drawable.profile_gender_male;
        }
        mUserGenderAgeContainer.setBackgroundResource(genderBgRes);
        mUserGenderImageView.setImageResource(genderDrawRes);
        mUserAgeTextView.setText(String.valueOf(ugcContentItem.user.getAge()));

        if (!TextUtils.isEmpty(ugcContentItem.content)) {
            mContentText.setVisibility(View.VISIBLE);
            mContentText.setText(ugcContentItem.content.trim());
        } else {
            mContentText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(ugcContentItem.picDetailUrl)) {
            mContentImageWebview.setVisibility(View.VISIBLE);

            int appBg = com.skin.manager.SettingsManager.getInstance().getResourceManager().getColor(this, R.color.sk_ugc_content);
            // Turns the skin colour into a CSS hex value. A fully opaque colour, whose hex form
            // has eight digits starting with ff, loses its alpha byte, so 0xFFF5F5F5 becomes
            // "f5f5f5". Any other value keeps all of its hex digits.
            String tempColor = Integer.toHexString(appBg).toLowerCase().startsWith("ff")
                    && Integer.toHexString(appBg).length() == 8 ? Integer
                    .toHexString(appBg).toLowerCase().substring(2)
                    : Integer.toHexString(appBg).toLowerCase();
            String backgroundColor = "#" + tempColor;
            // 图片地址写入HTML属性前需转义
            String picLoadScript = "<!DOCTYPE html>\n" + "<html>\n" + "<script type=\"text/javascript\">\n"
                    + "    function onErrorImg() {\n" + "        window.control.onErrorImg()\n" + "    }\n" + "</script>\n"
                    + "<body style=\"background:" + backgroundColor + "\"><img width=\"100%\" onerror=\"javascript:onErrorImg()\" src=\"" + TextUtils.htmlEncode(ugcContentItem.picDetailUrl) + "\" /></body>\n"
                    + "</html>";
            // JavaScript is enabled so the img onerror handler can reach the JsBridge registered
            // as "control", which swaps in the error view.
            mContentImageWebview.getSettings().setJavaScriptEnabled(true);
            mContentImageWebview.addJavascriptInterface(new JsBridge(), "control");
            mContentImageWebview.setWebViewClient(new PageLoadWebViewClient());
            // The HTML is loaded as a string with AppConfig.apiHost as its base URL.
            mContentImageWebview.loadDataWithBaseURL(AppConfig.apiHost, picLoadScript, "text/html", "UTF-8", null);
        } else {
            // With no image there is no page load to hide the spinner, so it is hidden here.
            mContentImageWebview.setVisibility(View.GONE);
            hideProgress();
        }
        // A count of zero shows as empty text, not "0".
        String likeCount = String.valueOf(ugcContentItem.likeCount == 0 ? "" : ugcContentItem.likeCount);
        mLikeCountTextView.setText(likeCount);

        // The adapter shares hotComments and newComments by reference and keeps its own latest
        // count. That count starts at commentCount and is later changed by setLatestCount,
        // incrementLatestCount and decrementLatestCount.
        commentAdapter = new CommentListAdapter2(UgcContentActivity.this, hotComments, newComments, ugcContentItem.commentCount);
        listView.setAdapter(commentAdapter);

        //显示话题入口
        if (ugcContentItem.topic == null || TextUtils.isEmpty(ugcContentItem.topic.getName())) {
            llTopic.setVisibility(View.GONE);
        } else {
            llTopic.setVisibility(View.VISIBLE);
            tvTopic.setText(ugcContentItem.topic.getName());
            llTopic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UgcTopicDetailActivity.startFromId(UgcContentActivity.this, ugcContentItem.topic.getId());
                }
            });
        }
        // The reward history is fetched each time the header is bound.
        showRewardItems();
    }

    /**
     * Logged-out users are sent to login. A logged-in user cannot reward a post with no author id
     * or their own post. Otherwise RewardPayActivity starts with request code 18, which
     * onActivityResult matches to refresh the reward list. The ItemInfo carries the post id in
     * desc and the author's nickname in url.
     */
    @OnClick(R.id.reward)
    public void handleRewardBtnClick() {
        AccountManager2.UserAccount userAccount = AccountManager2.getUserAccount(UgcContentActivity.this);
        if (null != userAccount && userAccount.isValid()) {
            if (null != ugcContentItem) {
                UserProfile userProfile = UserManager.getInstance(this).getProfile();
                if ((ugcContentItem.user.userId == null) || ugcContentItem.user.userId.equals(userProfile.userId)) {
                    ToastUtils.showTipLong(UgcContentActivity.this, getString(R.string.can_not_reward_myself));
                    return;
                }
                ItemInfo itemInfo = new ItemInfo();
                itemInfo.desc = ugcContentItem.id;
                itemInfo.count = 1;
                itemInfo.icon = ugcContentItem.user.icon;
                itemInfo.url = ugcContentItem.user.nickname;
                RewardPayActivity.launchForResult(UgcContentActivity.this, itemInfo, 18, false);

                HashMap<String, String> postMap = new HashMap<>();
                postMap.put("来源", "UGC内容页");
                postMap.put("文章ID", ugcContentItem.id);
                EventTracker.logEventWithMap(UgcContentActivity.this, "打赏_按钮点击", postMap);
            }
        } else {
            KeyboardUtils.startLogin(UgcContentActivity.this);
        }
    }

    /**
     * Logs one detail-view event per header bind. Author fields are added only when user is set,
     * and a missing topic is logged as a placeholder string.
     */
    private void trackContentView() {
        if (ugcContentItem != null) {
            HashMap<String, String> postMap = new HashMap<>();
            postMap.put("入口", comeFrom);
            postMap.put("内容类型", getContentTypeName(ugcContentItem));
            postMap.put("内容文本", ugcContentItem.content);
            if (ugcContentItem.user != null) {
                postMap.put("发布者性别", String.valueOf(ugcContentItem.user.gender));
                postMap.put("发布者昵称", ugcContentItem.user.nickname);
            }
            postMap.put("内容所属频道", ugcContentItem.topic == null ? "空" : ugcContentItem.topic.getName());
            EventTracker.logEventWithMap(UgcContentActivity.this, "操友圈_查看内容详情", postMap);
        }
    }

    /**
     * Bound by the injector to both the avatar and the nickname. It opens the author's profile
     * only when both the item and its user are present.
     */
    @OnClick({R.id.user_nickname, R.id.user_avatar})
    public void onAuthorNicknameOrAvatarClicked() {
        if (ugcContentItem != null) {
            if (ugcContentItem.user != null) {
                UserProfileActivity.launch(this, ugcContentItem.user.userId);
            }
        }
    }

    /**
     * Runs on every checkbox change once loadContentViews has attached the listener. A like raises
     * likeCount at once, but the label only updates when the animation ends, and the button stays
     * disabled until then. An unlike floors the count at 0 and updates the label right away. In
     * both cases the vote request is queued and updateLikeState writes the new state to the caches
     * and EventBus without waiting for the server.
     */
    private void onLikeChanged(final CompoundButton button, boolean isChecked) {

        if (isChecked) {
            AnimationUtil.playAnimation(button, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    button.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mLikeCountTextView.setText(String.valueOf(ugcContentItem.likeCount == 0 ? "" : ugcContentItem.likeCount));
                    button.setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            ugcContentItem.likeCount++;
        } else {
            ugcContentItem.likeCount = ugcContentItem.likeCount > 0 ? ugcContentItem.likeCount - 1 : 0;
            mLikeCountTextView.setText(String.valueOf(ugcContentItem.likeCount == 0 ? "" : ugcContentItem.likeCount));
        }

        // The analytics map is built now but logged only if the server's response is non-null.
        final HashMap<String, String> postMap = new HashMap<>();
        postMap.put("入口", "详情页");
        postMap.put("内容类型", getContentTypeName(ugcContentItem));
        postMap.put("赞", String.valueOf(isChecked));
        postMap.put("内容所属频道", ugcContentItem.topic == null ? "无" : ugcContentItem.topic.getName());
        postMap.put("内容文本", ugcContentItem.content);
        if (ugcContentItem.user != null) {
            postMap.put("发布者昵称", ugcContentItem.user.nickname);
            postMap.put("发布者性别", String.valueOf(ugcContentItem.user.gender));
        }
        final MomentHandupRequest handupRequest = new MomentHandupRequest(ugcContentItem.id,
                isChecked, new Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
            @Override
            public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse response) {
                if (null != response) {
                    Logger.info(TAG, "LikeResponseCode:" + response.getStatus().getCode());
                    EventTracker.logEventWithMap(UgcContentActivity.this.getApplicationContext(), "操友圈_赞", postMap);

                }
            }
        });
        ImageLoader.getRequestManager().add(handupRequest);
        updateLikeState(isChecked);
    }

    /**
     * Receives a comment response from EventBus and puts its first comment at the top of
     * newComments. A null response, an empty one, or one that fromProto cannot turn into an item
     * is ignored. After the insert it raises both counts, refreshes the list, scrolls toward the
     * new row and syncs the caches.
     */
    @SuppressWarnings("unused")
    public void onEvent(PBAboutUGCComment.PBUGCCommentResponse response) {
        if (null == response) {
            return;
        }
        if (response.getJcdataCount() <= 0) {
            return;
        }
        UgcCommentItem dto = UgcCommentItem.fromProto(response.getJcdata(0));
        if (null == dto) {
            return;
        }

        if (null != newComments) {
            if (listView.getFooterViewsCount() > 0) {
                // A first comment removes the no-comment footer before the row appears.
                listView.removeFooterView(noCommentFooter);
            }
            newComments.add(0, dto);
            ugcContentItem.commentCount++;
            commentAdapter.incrementLatestCount();
            commentAdapter.notifyDataSetChanged();
            // newPosition starts at the first row after the headers and skips the hot block and
            // its divider. If the window's top row is above it, the window height minus one is
            // added. Example: 1 header and 2 hot comments give 4, and with rows 0..5 visible that
            // becomes 4 + 5 - 0 - 1 = 8. A last visible position of 0 skips the scroll.
            int newPosition = listView.getHeaderViewsCount();
            if (hotComments != null && hotComments.size() > 0) {
                // 热门评论与分隔项各占位置
                newPosition = newPosition + hotComments.size() + 1;
            }
            int bottomPos = listView.getFirstVisiblePosition();
            int listSize = listView.getLastVisiblePosition();
            if (bottomPos < newPosition) {
                newPosition = newPosition + listSize - bottomPos - 1;
            }
            if (listSize != 0) {
                listView.smoothScrollToPosition(newPosition);
            }
            refreshCaches();
        }
    }

    /**
     * Type 4 messages lower the comment count by one, never below 0, and lower the adapter's
     * latest count as well. Reaching 0 brings back the no-comment footer. Other types, including
     * the type 3 messages this class posts itself, are ignored.
     */
    @SuppressWarnings("unused")
    public void onEvent(EventMessage eventMessage) {
        if (eventMessage.type == 4) {
            int count = ugcContentItem.commentCount - 1;
            commentAdapter.decrementLatestCount();
            if (count < 0) {
                ugcContentItem.commentCount = 0;
            } else {
                ugcContentItem.commentCount--;
            }
            if (ugcContentItem.commentCount == 0) {
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(noCommentFooter);
                }
            }
            refreshCaches();
        }
    }

    /**
     * Writes the like into three feed caches: latest, hot, and the author's profile cache, whose
     * key is "profile_cache" followed by the userId. It then sets isLiked and posts a type 3
     * message carrying the item for other subscribers.
     */
    private void updateLikeState(boolean isUp) {
        UgcFeedAdapter.updateLikeInCache(getApplicationContext(), ugcContentItem, isUp, "UGC_LATEST");
        UgcFeedAdapter.updateLikeInCache(getApplicationContext(), ugcContentItem, isUp, "CACHE_HOT");
        final String userProfileCacheKey = "profile_cache" + ugcContentItem.user.userId;
        UgcFeedAdapter.updateLikeInCache(UgcContentActivity.this.getApplicationContext(), ugcContentItem, isUp, userProfileCacheKey);
        ugcContentItem.isLiked = isUp;
        EventMessage eventMessage = new EventMessage().setType(3);
        eventMessage.content = ugcContentItem;
        EventBus.getDefault().post(eventMessage);
    }

    /**
     * Same three caches and the same type 3 message as updateLikeState, but for the comment count.
     */
    private void refreshCaches() {
        UgcFeedAdapter.updateCommentCountInCache(this.getApplicationContext(), ugcContentItem, "UGC_LATEST");
        UgcFeedAdapter.updateCommentCountInCache(this.getApplicationContext(), ugcContentItem, "CACHE_HOT");
        final String userProfileCacheKey = "profile_cache" + ugcContentItem.user.userId;
        UgcFeedAdapter.updateCommentCountInCache(this.getApplicationContext(), ugcContentItem, userProfileCacheKey);
        EventMessage eventMessage = new EventMessage().setType(3);
        eventMessage.content = ugcContentItem;
        EventBus.getDefault().post(eventMessage);
    }

    /**
     * Loads one page of comments. lastId "0" means the first page. isMore marks a next page
     * requested by scrolling, and only calls with isMore false add hot comments. An error or an
     * empty first page adds the no-comment footer, while an empty later page shows a toast. Both
     * lists are cleared first only while the refresh indicator is showing, which is how
     * pull-to-refresh replaces the old comments.
     */
    private void loadComments(final String lastId, final boolean isMore) {
        CommentsRequest commentsRequest = new CommentsRequest(ugcContentItem.id, lastId,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if ("0".equals(lastId) && listView.getFooterViewsCount() == 0) {
                            listView.addFooterView(noCommentFooter, null, false);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
        commentsRequest.setListener(new CommentsRequest.CommentsListener() {
            @Override
            public void onCommentsLoaded(Map<String, List<UgcCommentItem>> commentsGroup) {
                if (swipeRefreshLayout.isRefreshing()) {
                    hotComments.clear();
                    newComments.clear();
                }

                // Resets the adapter's latest count from the item, so local increments and
                // decrements are brought back in line with the loaded post.
                commentAdapter.setLatestCount(ugcContentItem.commentCount);
                List<UgcCommentItem> currentList = commentsGroup.get("new");
                if (currentList != null && currentList.size() > 0) {
                    isLoadingMore = false;
                    listView.setVisibility(View.VISIBLE);
                    List<UgcCommentItem> hotList = commentsGroup.get("hot");
                    if (!isMore) {
                        if (hotList != null && hotList.size() > 0) {
                            hotComments.addAll(hotList);
                        }
                    }
                    newComments.addAll(currentList);
                    commentAdapter.notifyDataSetChanged();
                    if (listView.getFooterViewsCount() > 0) {
                        listView.removeFooterView(noCommentFooter);
                    }
                } else {
                    if ("0".equals(lastId)) {
                        if (listView.getFooterViewsCount() == 0) {
                            listView.addFooterView(noCommentFooter, null, false);
                        }
                    } else {
                        ToastUtils.showTip(UgcContentActivity.this, R.string.no_comment_anymore);
                    }
                }
                // The refresh indicator is stopped on every success path, including empty pages.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        ImageLoader.getRequestManager().add(commentsRequest);
    }

    /**
     * Keeps a reference to the menu for onKeyUp and rebuilds it from scratch on each call.
     * Clearing first keeps repeated calls, such as the one from invalidateOptionsMenu, from adding
     * duplicate items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        menu.clear();
        super.onPrepareOptionsMenu(menu);
        new MenuInflater(this).inflate(R.menu.ugc_content, menu);
        return true;
    }

    /**
     * Saves the switch, then either clears the overlay or resets the cursor to "0" and requests a
     * fresh batch, and then passes the new state to DanmuManager. A toast and an analytics event
     * report the result.
     */
    private void toggleDanmu(boolean on) {
        AppSettings.setDanmuSwitch(this, on);

        if (!on) {
            DanmuManager.clearDanmus();
        } else {

            DanmuManager.ready = true;
            DanmuManager.instance = "0";
            DanmuManager.requestDanmus();
        }

        DanmuManager.setDanmuEnabled(on);

        if (on) {
            ToastUtils.showTip(UgcContentActivity.this, R.string.danmu_switch_on);
            AnalyticsEvents.logEvent(UgcContentActivity.this, "ARTICLE_DANMU_SWITCH_TURN_ON");
        } else {
            ToastUtils.showTip(UgcContentActivity.this, R.string.danmu_switch_off);
            AnalyticsEvents.logEvent(UgcContentActivity.this, "ARTICLE_DANMU_SWITCH_TURN_OFF");
        }
    }

    /**
     * The hardware menu key performs the menu_main action, which onOptionsItemSelected turns into
     * showShareDialog. Before the menu is first prepared, the key only reaches the default
     * handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (optionsMenu != null) {
                    optionsMenu.performIdentifierAction(R.id.menu_main, 0);
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_main:
                showShareDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share dialog from the item and adds custom buttons: delete for the post's author,
     * report for anyone else, and a danmu toggle in both cases. Channel clicks and successful
     * shares are logged. A success also raises shareCount and reports to UgcStatistics when the
     * shared source passes the id check. Without an item or its user, no dialog opens.
     */
    protected void showShareDialog() {
        // check data
        if (ugcContentItem == null || ugcContentItem.user == null) {
            return;
        }

        // show dialog
        final ShareDialog dialog = ShareDialog.newInstance(false, UgcContentItem.buildShareInfo(ugcContentItem), false);
        dialog.setResultListener(new ShareDialog.ShareResultListener() {
            @Override
            public void onShareResult(com.umeng.socialize.bean.SHARE_MEDIA platform, ShareContent shareContent, boolean success) {
                String shareItemId = shareContent.source;
                if (success) {
                    trackShareSuccess(ShareDialog.ShareChannel.toChannelName(platform), ugcContentItem);
                    if (ugcContentItem.id == shareItemId) {
                        ugcContentItem.shareCount++;
                        UgcStatistics.shareContent(shareItemId, platform);
                    }
                }
            }
        });

        UserProfile profile = UserManager.getInstance(this).getProfile();
        if (profile != null && profile.userId != null && profile.userId.equals(ugcContentItem.user.userId)) {
            dialog.addCustomButton(createShareItem(R.string.delete, R.drawable.btn_share_ugc_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteContent();
                    dialog.dismiss();
                }
            }));
        } else {
            dialog.addCustomButton(createShareItem(R.string.inform, R.drawable.btn_share_report, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportContent();
                    dialog.dismiss();
                }
            }));
        }

        // danmuOn is read when the dialog is built, so the icon and the toggle both flip from that
        // value.
        final boolean danmuOn = AppSettings.isDanmuEnabled(this);
        dialog.addCustomButton(createShareItem(R.string.danmu, (danmuOn ? R.drawable.btn_danmu_on_selector : R.drawable.btn_danmu_off_selector),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toggleDanmu(!danmuOn);
                        dialog.dismiss();
                    }
                }));

        dialog.setChannelListener(new ShareDialog.ShareChannelListener() {

            @Override
            public void onChannelSelected(String platform) {
                trackShareClick(platform, ugcContentItem);
            }
        });

        dialog.show(getSupportFragmentManager(), "share");
    }

    /**
     * Packs a label, an icon and a handler into a ShareButton for addCustomButton.
     */
    private ShareButton createShareItem(int textId, int imageId, View.OnClickListener onClickListener) {
        ShareButton item = new ShareButton();
        item.iconId = imageId;
        item.labelId = textId;
        item.clickListener = onClickListener;
        return item;
    }

    /**
     * Click and success events carry the same fields and differ only in their event name. A
     * missing topic is logged as a placeholder string.
     */
    private void trackShareClick(String channel, UgcContentItem ugcContentItem) {
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("分享平台", channel);
        eventMap.put("内容类型", getContentTypeName(ugcContentItem));
        eventMap.put("内容所属频道", ugcContentItem.topic == null ? "无" : ugcContentItem.topic.getName());
        eventMap.put("内容文本", ugcContentItem.content);
        if (ugcContentItem.user != null) {
            eventMap.put("发布者昵称", ugcContentItem.user.nickname);
            eventMap.put("发布者性别", String.valueOf(ugcContentItem.user.gender));
        }
        EventTracker.logEventWithMap(this, "操友圈_分享_点击分享", eventMap);
    }

    private void trackShareSuccess(String channel, UgcContentItem ugcContentItem) {
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("分享平台", channel);
        eventMap.put("内容类型", getContentTypeName(ugcContentItem));
        eventMap.put("内容所属频道", ugcContentItem.topic == null ? "无" : ugcContentItem.topic.getName());
        eventMap.put("内容文本", ugcContentItem.content);
        if (ugcContentItem.user != null) {
            eventMap.put("发布者昵称", ugcContentItem.user.nickname);
            eventMap.put("发布者性别", String.valueOf(ugcContentItem.user.gender));
        }
        EventTracker.logEventWithMap(this, "操友圈_分享_分享成功", eventMap);
    }

    /**
     * contentType 1, 2 and 3 map to the three labels; any other value yields an empty string.
     */
    private String getContentTypeName(UgcContentItem ugcContentItem) {
        String contentTypeName = "";
        switch (ugcContentItem.contentType) {
            case 1:
                contentTypeName = "纯文";
                break;
            case 2:
                contentTypeName = "纯图";
                break;
            case 3:
                contentTypeName = "图文";
                break;
        }
        return contentTypeName;
    }

    /**
     * Only proceeds when the author's id is known. Only a response with status code 0 removes the
     * post from the latest cache, posts the item itself on EventBus and closes the page. Any other
     * response leaves the page as it is.
     */
    private void deleteContent() {
        if (ugcContentItem == null || ugcContentItem.user == null || ugcContentItem.user.userId == null) {
            return;
        }

        final MomentDeleteRequest request = new MomentDeleteRequest(ugcContentItem.id, new Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
            @Override
            public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse response) {
                if (response == null || response.getStatus().getCode() != 0) {
                    return;
                }

                UgcFeedAdapter.removeFromCache(UgcContentActivity.this, ugcContentItem, "UGC_LATEST");
                EventBus.getDefault().post(ugcContentItem);
                UgcContentActivity.this.finish();
            }
        });
        ImageLoader.getRequestManager().add(request);
    }

    /**
     * Logs the report, queues the request and shows the confirmation toast at once, without
     * waiting for the response. The response listener takes no further action either way.
     */
    private void reportContent() {
        EventTracker.logEventWithPairs(this, "操友圏_举报", "入口", "详情");
        final MomentReportRequest request = new MomentReportRequest(ugcContentItem.id, new Response.Listener<PBAboutUGCMoment.PBUGCMomentResponse>() {
            @Override
            public void onResponse(PBAboutUGCMoment.PBUGCMomentResponse pbugcMomentResponse) {
                if (pbugcMomentResponse == null || pbugcMomentResponse.getStatus().getCode() != 0) {
                    return;
                }
            }
        });

        ImageLoader.getRequestManager().add(request);
        ToastUtils.showTipLong(this, "内容已举报");
    }

    /**
     * Requests this post's reward history with the arguments 1, its id, 3 and "0", and keeps the
     * subscription so onDestroy can end it. A non-empty list goes to showRewards. An empty list
     * leaves the container as it is, and an error is only printed.
     */
    private void showRewardItems() {
        Logger.info(TAG, "loadUgcRewardItems start... ");
        rewardSubscription = RewardApi.getRewardHistory(
                1, ugcContentItem.id, 3, "0")
                .subscribe(
                        new Action1() {
                            @Override
                            public void call(Object dtoList) {
                                handleRewards((List<RewardItem>) dtoList);
                            }

                            void handleRewards(List<RewardItem> rewardItems) {
                                if (rewardItems != null && rewardItems.size() > 0) {
                                    showRewards(rewardItems);
                                }
                            }
                        }
                        , new Action1() {
                            @Override
                            public void call(Object error) {
                                handleError((Throwable) error);
                            }

                            void handleError(Throwable error) {
                                error.printStackTrace();
                            }
                        }
                );
    }

    /**
     * Rebuilds the rewards block from scratch: a title, one row per reward, then a load-more
     * button. Clearing first means a call after a completed payment replaces the rows and does not
     * append to them.
     */
    private void showRewards(List<RewardItem> rewards) {
        mUgcRewardsContainer.removeAllViews();
        if (rewards == null || rewards.isEmpty()) {
            return;
        }

        // The title shows the total reward count kept in status of the first reward.
        View titleContainer = View.inflate(this, R.layout.layout_ugc_rewards_title, null);
        ((TextView) titleContainer.findViewById(R.id.tv_head)).setText(getString(R.string.latest_rewards, rewards.get(0).status));
        mUgcRewardsContainer.addView(titleContainer);

        for (final RewardItem reward : rewards) {
            View rewardsItemView = View.inflate(this, R.layout.layout_ugc_rewards_item, null);
            ImageView userAvatar = (ImageView) rewardsItemView.findViewById(R.id.avatar);

            TextView userNickname = (TextView) rewardsItemView.findViewById(R.id.user_nickname);
            View genderAgeContainer = rewardsItemView.findViewById(R.id.gender_age_container);
            ImageView gender = (ImageView) rewardsItemView.findViewById(R.id.gender);
            TextView age = (TextView) rewardsItemView.findViewById(R.id.age);

            TextView time = (TextView) rewardsItemView.findViewById(R.id.time);
            TextView amount = (TextView) rewardsItemView.findViewById(R.id.amount);
            TextView message = (TextView) rewardsItemView.findViewById(R.id.message);

            // Tapping a row opens the bottom bar's reply dialog for that reward, except on the
            // user's own reward, which shows a tip.
            rewardsItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reward != null) {
                        UserProfile profile = UserManager.getInstance(getApplicationContext()).getProfile();
                        if (profile != null && profile.userId != null && profile.userId.equals(reward.rewarder.userId)) {
                            ToastUtils.showTipLong(UgcContentActivity.this, "不能回复自己哦");
                        } else {
                            bottomBar.showRewardDialog(reward);
                        }
                    }
                }
            });

            if (!TextUtils.isEmpty(reward.rewarder.icon)) {
                // The icon URL is also stored as the avatar's tag.
                userAvatar.setTag(reward.rewarder.icon);
                ImageOptions.display(reward.rewarder.icon, userAvatar, ImageOptions.circleOptions());
            }

            // The avatar opens the rewarder's profile only when the rewarder has a userId.
            userAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (reward.rewarder.userId != null) {
                        UserProfileActivity.launch(UgcContentActivity.this, reward.rewarder.userId);
                    }
                }
            });

            if (reward.rewarder.nickname != null && !TextUtils.isEmpty(reward.rewarder.nickname)) {
                userNickname.setText(reward.rewarder.nickname);
            }


            int genderBgRes = R.drawable.profile_gender_female_bg;
            int genderDrawableRes = R.drawable.profile_gender_female;
            if (reward.rewarder.gender == 0) {
                genderBgRes = R.drawable.profile_gender_male_bg;
                genderDrawableRes = R.drawable.profile_gender_male;
            }
            genderAgeContainer.setBackgroundResource(genderBgRes);
            gender.setImageResource(genderDrawableRes);
            // An age of 0 or less leaves the age text as the layout sets it.
            if (reward.rewarder.getAge() > 0) {
                age.setText(String.valueOf(reward.rewarder.getAge()));
            }

            // A rewardTime that fails to parse is shown as the raw string.
            if (!TextUtils.isEmpty(reward.rewardTime)) {
                try {
                    time.setText(DateAndTextUtils.getRelativeTimeFromString(reward.rewardTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                    time.setText(reward.rewardTime);
                }
            }

            // amount is in hundredths: 1250 shows as "12.5元" and 100 as "1.0元".
            amount.setText(String.valueOf(reward.amount / 100.0) + "元");
            if (reward.message != null && !TextUtils.isEmpty(reward.message)) {
                message.setVisibility(View.VISIBLE);
                message.setText(reward.message);
            } else {
                message.setVisibility(View.GONE);
            }
            mUgcRewardsContainer.addView(rewardsItemView);
        }

        View loadMoreBtn = View.inflate(this, R.layout.layout_btn_load_more, null);
        mUgcRewardsContainer.addView(loadMoreBtn);

        // Load-more opens the full reward record for this post and logs the click.
        loadMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ugcContentItem != null) {
                    RewardRecordActivity.start(UgcContentActivity.this, 1, ugcContentItem.id);

                    HashMap<String, String> postMap = new HashMap<>();
                    postMap.put("来源", "UGC内容页");
                    postMap.put("文章ID", ugcContentItem.id);
                    EventTracker.logEventWithMap(UgcContentActivity.this, "打赏_查看更多", postMap);
                }
            }
        });
    }

    /**
     * Request code 18 pairs with handleRewardBtnClick, so a completed payment reloads the reward
     * list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 18 && resultCode == RESULT_OK) {
            showRewardItems();
        }
    }

    /**
     * Both helpers tolerate a null bar and change the visibility only when it differs.
     */
    private void hideProgress() {
        if (loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (loadingProgressBar != null && loadingProgressBar.getVisibility() != View.VISIBLE) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The activity-level error listener only logs the message.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Logger.error("informError", volleyError.getMessage());
    }

    /**
     * Sets danmu ready again after onPause cleared it, and sets the action bar to show home-up and
     * the title.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DanmuManager.ready = true;
        getActionBarHelper().setHomeAsUpEnabled(true);
        getActionBarHelper().setTitleShown(true);
        getActionBarHelper().setCustomEnabled(false);
        getActionBarHelper().setShowEnabled(false);
    }

    /**
     * Reports open and close to UgcStatistics with the item's id, falling back to contentId when
     * no item has loaded. With neither, nothing is reported.
     */
    @Override
    protected void onStart() {
        super.onStart();
        String ugcId = (ugcContentItem == null) ? null : ugcContentItem.id;
        if (ugcId == null) {
            ugcId = contentId;
        }

        if (ugcId != null) {
            UgcStatistics.openContent(ugcId);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        String ugcId = (ugcContentItem == null) ? null : ugcContentItem.id;
        if (ugcId == null) {
            ugcId = contentId;
        }

        if (ugcId != null) {
            UgcStatistics.closeContent(ugcId);
        }
    }

    /**
     * Ends the reward subscription, destroys the WebView and leaves EventBus. The header is
     * injected in onCreate before any early finish, so mContentImageWebview is set whenever
     * onCreate has run this far.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != rewardSubscription && !rewardSubscription.isUnsubscribed()) {
            rewardSubscription.unsubscribe();
        }
        mContentImageWebview.destroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Header views are injected by UgcContentActivity$$ViewInjector from the inflated real-content
     * layout, not from the activity's own layout.
     */
    @InjectView(R.id.user_avatar)
    ImageView mUserAvatarImageView;
    @InjectView(R.id.user_nickname)
    TextView mUserNicknameTextView;
    @InjectView(R.id.gender_age_container)
    View mUserGenderAgeContainer;
    @InjectView(R.id.gender)
    ImageView mUserGenderImageView;
    @InjectView(R.id.age)
    TextView mUserAgeTextView;
    @InjectView(R.id.content_text)
    TextView mContentText;
    @InjectView(R.id.content_image_webview)
    WebView mContentImageWebview;
    @InjectView(R.id.like_count)
    TextView mLikeCountTextView;
    @InjectView(R.id.like_checkbox)
    CheckBox mLikeCheckbox;
    @InjectView(R.id.like_container)
    View likeCountContainer;
    @InjectView(R.id.iv_photo_error)
    RelativeLayout mErrorImg;
    @InjectView(R.id.ll_topic)
    LinearLayout llTopic;
    @InjectView(R.id.tv_topic)
    TextView tvTopic;

    @InjectView(R.id.ugc_rewards_container)
    ViewGroup mUgcRewardsContainer;
    /**
     * Holds the latest reward-history subscription so onDestroy can unsubscribe it.
     */
    private Subscription rewardSubscription;

    /**
     * Drives the spinner from page start and finish, and swaps the WebView for the error view when
     * the page fails to load.
     */
    private class PageLoadWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.setVisibility(View.GONE);
            mErrorImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exposed to the page as window.control, where the img onerror handler calls onErrorImg.
     * JavaScript interface calls do not arrive on the UI thread, so the view changes are posted
     * through runOnUiThread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void onErrorImg() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContentImageWebview.setVisibility(View.GONE);
                    mErrorImg.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
