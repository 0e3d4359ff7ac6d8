/*
 * Renders the action bar under a feed item: read, comment, share and like counts, a collect
 * checkbox and a praise checkbox, with taps routed to comments, sharing, login or server sync.
 * bind() must run before any tap, because every click and check handler reads newsItem. Container
 * taps only gate and toggle a checkbox. The toggle reaches onCheckedChanged, which updates the
 * count and makes the network call. Share dialog results come back through onShareResult, which
 * bumps the share count and may unlock the article and notify EventBus subscribers.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.subscribe.ShareFeedTask;
import com.zallemex.news.jiecaonews.net.request.ArticleHandupRequest;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.AnimationUtil;
import com.zallemex.news.jiecaonews.util.CollectionSyncUtils;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ImageLoader;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.LockedArticles;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

import fm.jiecao.share2.ShareContent;
import fm.jiecao.share2.ShareUtil;
import fm.jiecao.share.ShareDialog;

import java.util.HashMap;

/**
 * Acts as its own click, checked-change and share-dialog listener, so every callback works on the
 * newsItem and entrance last passed to bind().
 */
public class FeedItemBottomView extends FrameLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        ShareDialog.ShareChannelListener, ShareDialog.ShareResultListener
{

    private TextView commentCountView;

    private TextView collectCountView;

    private TextView shareCountView;

    private CheckBox likeCheckBox;

    private View commentContainer;

    private View likeContainer;

    private View shareContainer;

    private View praiseContainer;

    private CheckBox praiseCheckBox;

    private TextView likeCountView;

    /**
     * Kept from construction. The login and dialog paths cast it to Activity or FragmentActivity,
     * so the view must be created with an Activity context.
     */
    private Context context;

    private FeedNewsItem newsItem;

    /**
     * Entry label from bind(), sent with the collect and share-channel analytics.
     */
    private String entrance;

    private final String tag = FeedItemBottomView.class.getSimpleName();

    public FeedItemBottomView(Context context) {
        super(context);
        bindViews(context);
        bindListeners();
    }

    public FeedItemBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews(context);
        bindListeners();
    }

    public FeedItemBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindViews(context);
        bindListeners();
    }

    private void bindViews(Context context) {
        this.context = context;
        // Inflated with no parent and then added as the only child, so layout_ attributes on the
        // XML root are ignored and FrameLayout's default params apply.
        View v = LayoutInflater.from(context).inflate(R.layout.feed_item_bottom_layout, null);
        commentCountView = butterknife.ButterKnife.findById(v,R.id.tv_comment_num);
        collectCountView =  butterknife.ButterKnife.findById(v,R.id.tv_collect_num);
        likeCheckBox =  butterknife.ButterKnife.findById(v,R.id.cb_like);
        shareCountView =  butterknife.ButterKnife.findById(v,R.id.tv_share);
        commentContainer = butterknife.ButterKnife.findById(v,R.id.comment_container);
        likeContainer = butterknife.ButterKnife.findById(v,R.id.like_container);
        shareContainer = butterknife.ButterKnife.findById(v,R.id.share_container);
        praiseContainer = butterknife.ButterKnife.findById(v,R.id.praise_container);
        praiseCheckBox = butterknife.ButterKnife.findById(v,R.id.cb_praise);
        likeCountView = butterknife.ButterKnife.findById(v,R.id.tv_like);
        addView(v);
    }

    /**
     * Only the containers get click listeners here; the checkbox listeners are attached in bind().
     */
    private void bindListeners() {
        commentContainer.setOnClickListener(this);
        likeContainer.setOnClickListener(this);
        shareContainer.setOnClickListener(this);
        praiseContainer.setOnClickListener(this);
    }

    public void bind(FeedNewsItem newsItem, String entrance) {
        this.newsItem = newsItem;
        this.entrance = entrance;
        // The listener is detached while restoring saved state, so showing a recycled item does
        // not log a collect, sync it or send a praise request.
        likeCheckBox.setOnCheckedChangeListener(null);
        likeCheckBox.setChecked(CollectionSyncUtils.isCollected(context, newsItem.id));
        likeCheckBox.setOnCheckedChangeListener(this);

        praiseCheckBox.setOnCheckedChangeListener(null);
        praiseCheckBox.setChecked(this.newsItem.pinned);
        praiseCheckBox.setOnCheckedChangeListener(this);

        updateCounts(newsItem);
    }

    /**
     * A count of zero is shown as empty text rather than 0. The collect label shows readCount and
     * the like label shows position, the same fields that onCollectChanged and
     * onPraiseCheckedChanged adjust later.
     */
    private void updateCounts(FeedNewsItem item) {
        if (item.readCount == 0) {
            collectCountView.setText("");
        } else {
            collectCountView.setText(String.valueOf(item.readCount));
        }

        if (item.commentCount == 0) {
            commentCountView.setText("");
        } else {
            commentCountView.setText(String.valueOf(item.commentCount));
        }

        if (item.shareCount == 0) {
            shareCountView.setText("");
        } else {
            shareCountView.setText(String.valueOf(item.shareCount));
        }

        if (item.position == 0) {
            likeCountView.setText("");
        } else {
            likeCountView.setText(String.valueOf(item.position));
        }

    }

    @Override
    public void onClick(View v) {
        // Every action, including share, is refused offline with a toast.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastUtils.showNetworkError(getContext());
            return;
        }
        switch (v.getId()) {
            case R.id.praise_container:
                onPraiseClicked();
                break;
            case R.id.comment_container:
                // For PGC items, lockType 1 with isArticleUnlocked false goes to the share dialog,
                // and lockType 2 needs a logged-in account. Only the remaining cases open
                // comments.
                if ( newsItem.playable ) {//PGC
                    if ( newsItem.playCount == 1 && !LockedArticles.isArticleUnlocked(newsItem.id) ) {
                        openShare();
                    } else if ( newsItem.playCount == 2 && !AccountManager2.getUserAccount(JieCaoApplication.getContext()).isValid() ) {
                        // The cast requires the hosting context to be a FragmentActivity.
                        LoginDialog.show((FragmentActivity) context);
                    } else {
                        AnalyticsEvents.logEvent(context, "FEED_ITEM_COMMENT_CLICKED");
                        openComments();
                    }
                } else {//非PGC
                    AnalyticsEvents.logEvent(context, "FEED_ITEM_COMMENT_CLICKED");
                    openComments();
                }


                break;
            case R.id.like_container:
                // Same gate as the comment case. When it passes, the tap only flips the checkbox,
                // and onCheckedChanged does the rest.
                if ( newsItem.playable ) {//PGC
                    if ( newsItem.playCount == 1 && !LockedArticles.isArticleUnlocked(newsItem.id) ) {
                        openShare();
                    } else if ( newsItem.playCount == 2 && !AccountManager2.getUserAccount(JieCaoApplication.getContext()).isValid() ) {
                        LoginDialog.show((FragmentActivity) context);
                    } else {
                        AnalyticsEvents.logEvent(context, "FEED_ITEM_COLLECT_CLICKED");
                        likeCheckBox.setChecked(!likeCheckBox.isChecked());
                    }
                } else {//非PGC
                    AnalyticsEvents.logEvent(context, "FEED_ITEM_COLLECT_CLICKED");
                    likeCheckBox.setChecked(!likeCheckBox.isChecked());
                }


                break;
            case R.id.share_container:
                // Share has no playable or login gate; openShare still needs a FragmentActivity
                // context.
                AnalyticsEvents.logEvent(context, "FEED_ITEM_SHARE_CLICKED");
                openShare();
                break;
        }
    }

    private void onPraiseClicked() {
        //判断是否登录，未登录提示先登录 否则 触发点赞网络请求
        if (!AccountManager2.getUserAccount(context).isValid()) {
            KeyboardUtils.openLogin((Activity)context);
            return;
        }
        praiseCheckBox.setChecked(!praiseCheckBox.isChecked());
    }

    private void openShare() {
        if (context instanceof FragmentActivity) {
            FragmentActivity fa = (FragmentActivity) context;
            // The timeline channel is enabled only for a playable item whose id is not yet
            // unlocked.
            boolean enableWechatTimeline = newsItem.playable && !LockedArticles.isArticleUnlocked(newsItem.id);
            // Any dialog already under the "share" tag is dismissed first, so only one share sheet
            // is open. The new sheet reuses that tag.
            Fragment sd = fa.getSupportFragmentManager().findFragmentByTag("share");
            if (sd != null && sd instanceof DialogFragment) {
                ((DialogFragment)sd).dismiss();
            }
            ShareDialog bottomSheetDialog = ShareDialog.newInstance(
                    false,
                    FeedNewsItem.toVideoShare(newsItem),
                    enableWechatTimeline
            );
            bottomSheetDialog.setResultListener(this);
            bottomSheetDialog.setChannelListener(this);
            bottomSheetDialog.show((fa).getSupportFragmentManager(), "share");
        }
    }

    private void openComments() {
        if (newsItem != null) {
            KeyboardUtils.openComments(context, newsItem.toListItem(), true);
        }
    }

    /**
     * Runs after the like checkbox has changed, so isChecked() already returns the new value. The
     * first three branches undo or block the change. The count and server are updated only when
     * all three pass.
     */
    private void onCollectChanged() {
        if ( newsItem.playCount == 1 && !LockedArticles.isArticleUnlocked(newsItem.id) ) {
            openShare();
            // The listener is still attached, so this uncheck goes back through onCheckedChanged
            // and this method again.
            likeCheckBox.setChecked(false);
            return;
        } else if ( newsItem.playCount == 2 && !AccountManager2.getUserAccount(JieCaoApplication.getContext()).isValid() ) {
            LoginDialog.show((FragmentActivity) context);
            return;
        } else if (!AccountManager2.getUserAccount(getContext()).isValid()) {
            if (likeCheckBox.isChecked()) {
                likeCheckBox.setChecked(false);
            } else {
                KeyboardUtils.openLogin((Activity)context);
            }
            return;
        }

        // Example: readCount 4 becomes 5 on checking. Unchecking from 1 gives 0, which is shown as
        // empty text, as in updateCounts.
        if (likeCheckBox.isChecked()) {
            newsItem.readCount = ++newsItem.readCount;
            collectCountView.setText(String.valueOf(newsItem.readCount));
        } else {
            newsItem.readCount = --newsItem.readCount;
            if (newsItem.readCount == 0) {
                collectCountView.setText("");
            } else {
                collectCountView.setText(String.valueOf(newsItem.readCount));
            }
        }


        Logger.debug("CollectView", "start collecting...");
        // The new checked state chooses collect or cancel for both the analytics event and the
        // sync call.
        boolean collect = likeCheckBox.isChecked();
        AnalyticsEvents.logEvent(getContext(), collect ? "CLICK_COLLECT_BUTTON":"CLICK_CANCEL_COLLECT_BUTTON");
        CollectionSyncUtils.sync(context, collect, newsItem.toListItem());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cb_like) {
            // trackCollect runs before onCollectChanged's gates, so the collect event is logged
            // even when the change is then reverted or login is demanded.
            trackCollect(isChecked);
            onCollectChanged();
        } else if (buttonView.getId() == R.id.cb_praise) {
            onPraiseCheckedChanged(buttonView, isChecked);
        }
    }

    /**
     * On check, the count increments only inside the listener's onAnimationEnd callback. The box is disabled in
     * onAnimationStart and re-enabled in onAnimationEnd.
     */
    private void onPraiseCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            AnimationUtil.startAnimation(buttonView, new com.nineoldandroids.animation.Animator.AnimatorListener(){
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                    praiseCheckBox.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                    likeCountView.setText("" + (++newsItem.position));
                    praiseCheckBox.setEnabled(true);
                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                }
            });
        } else {
            // Unchecking decrements at once with a floor of 0. For example, position 1 becomes 0
            // and is shown as empty text.
            if (newsItem.position > 0) {
                newsItem.position--;
                likeCountView.setText((newsItem.position == 0 ? "" : newsItem.position) + "");
            }
        }
        // pinned and the request follow the new state right away, before the animation ends and
        // without waiting for the server. The response status is only logged.
        newsItem.pinned = isChecked;
        ArticleHandupRequest request = new ArticleHandupRequest(newsItem.id, isChecked, new com.android.volley.Response.Listener<PBAboutStatus.PBCommonStatus>() {
                @Override
                public void onResponse(PBAboutStatus.PBCommonStatus pbCommonStatus) {
                    if(null != pbCommonStatus) {
                        Logger.info(tag, "LikeResponseCode:" + pbCommonStatus.getStatus());
                        if(pbCommonStatus.getStatus() == 0) {

                        }
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                    Logger.info(tag, volleyError.toString());
                }
            });
        ImageLoader.getRequestManager().add(request);
    }

    /**
     * Builds the property map from entrance, the item's title and series, and the new state.
     * entrance is whatever bind() stored.
     */
    private void trackCollect(boolean collect) {
        HashMap<String, String> map = new HashMap<>();
        map.put("入口", entrance);
        map.put("文章标题", newsItem.title);
        map.put("内容系列", newsItem.seriesName);
        map.put("收藏状态", String.valueOf(collect));
        EventTracker.logEventWithMap(getContext(), "PGC_收藏", map);
    }

    @Override
    public void onShareResult(com.umeng.socialize.bean.SHARE_MEDIA platform, ShareContent data, boolean result) {
        String id = data.source;
        // The count and stat report apply only when the shared content's source equals this view's
        // item id.
        if (result && id.equals(newsItem.id)) {

            HashMap<String, String> map = new HashMap<>();
            map.put("分享平台", ShareDialog.ShareChannel.toChannelName(platform));
            map.put("文章标题", newsItem.title);
            map.put("内容系列", newsItem.seriesName);
            EventTracker.logEventWithMap(getContext(), "PGC_分享成功", map);

            if ( shareCountView != null ) {
                newsItem.shareCount = ++newsItem.shareCount;
                shareCountView.setText(String.valueOf(newsItem.shareCount));
                AnalyticsEvents .logEvent(context,"CLICK_SHARE_SUCCEED");

                // Reports the share to AppConfig.shareStatUrl with the item id, the literal
                // "android" and the channel's platform name.
                ShareFeedTask task = new ShareFeedTask(AppConfig.shareStatUrl, newsItem.id, "android", ShareUtil.getPlatformName(platform));
                task.executeCompat(new String[0]);
            }
        }

        // This event is logged only when the share succeeded.
        if ( data.useCache && result ) {
            EventTracker.logEventWithPairs(context, "PGC_分享锁文章_分享成功", "PLANTFORM", platform.name());
        }

        // This block does not compare ids: any successful share whose content has useCache set
        // unlocks data.source, which can differ from newsItem.id.
        if ( data.useCache && result ) {
            LockedArticles.unlockArticle(context, id);
            // Posts an EventMessage of type 7 so other EventBus subscribers can react to the
            // unlock.
            de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(7));
        }
    }

    @Override
    public void onChannelSelected(String channel) {
        HashMap<String, String> map = new HashMap<>();
        map.put("入口", entrance);
        map.put("内容系列", newsItem.seriesName);
        map.put("文章标题", newsItem.title);
        map.put("分享平台", channel);
        EventTracker.logEventWithMap(getContext(), "PGC_点击分享", map);
    }
}
