/*
 * Builds and fills one video row of a feed list around a JCVideoPlayer. createView inflates the
 * layout and looks up the views. bindData then fills them for one FeedNewsItem and installs the
 * tap handlers, so createView must run first. Taps on the row and on the player's start button go
 * through similar gates built on playCount, the unlock record and the login state, and end in a
 * share click, a login dialog or the detail screen. openDetail and clickShare use the item and
 * root view kept from those two calls.
 */
package com.zallemex.news.jiecaonews.adapters.feed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.skin.manager.SettingsManager;
import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.service.MusicService;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.ArticleHistory;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.LockedArticles;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.view.LoginDialog;
import com.zallemex.news.jiecaonews.view.DetailArticle;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

public class FeedVideoItem extends FeedItemHolder {
    private static final String TAG = FeedVideoItem.class.getSimpleName();
    /**
     * Player found in createView; bindData sets it up again each time the row is rebound, and
     * stopVideo releases it.
     */
    private JCVideoPlayer videoPlayer;
    private View rootView;
    /**
     * Item from the latest bindData, which openDetail reads, so it always follows whatever the
     * reused row now shows.
     */
    private FeedNewsItem feedItem;
    /**
     * Context captured in createView and used by openDetail to start the detail screen and record
     * history.
     */
    private Context context;

    @Override
    public View createView(final Context context) {
        this.context = context;
        // Inflated without a parent, so layout attributes on the layout's root element are not
        // applied at this point.
        View itemView = LayoutInflater.from(context).inflate(R.layout.feed_video_item_layout, null);
        titleView = ButterKnife.findById(itemView, R.id.title);
        seriesNameView = ButterKnife.findById(itemView, R.id.series_name);

        bottomView = ButterKnife.findById(itemView, R.id.feed_item_bottom_view);
        recommendedView = ButterKnife.findById(itemView, R.id.recommanded);
        rankNumView = ButterKnife.findById(itemView, R.id.rank_num);
        lockView = ButterKnife.findById(itemView, R.id.lock);
        videoPlayer = ButterKnife.findById(itemView, R.id.video_view);
        rootView = itemView;

        // While a finger is down on the seek bar, the home ViewPager is told not to intercept
        // touches, so dragging scrubs the video instead of swiping pages. Lifting the finger hands
        // touch handling back to the pager.
        videoPlayer.setSeekbarOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        setPagerDisallowIntercept(context,true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setPagerDisallowIntercept(context,false);
                        break;
                }
                // Returning false leaves the event unconsumed by this listener.
                return false;
            }
        });
        // Stores this holder on the view, so code that has only the view can get the holder back
        // through getTag.
        itemView.setTag(this);
        return itemView;
    }

    private void setPagerDisallowIntercept(Context context,boolean disallowIntercept) {
        // Acts only inside MainActivity, and only when its homeViewPager is found; in any other
        // context the call does nothing.
        if (context instanceof MainActivity){
            MainActivity activity = (MainActivity) context;
            ViewPager viewPager = (ViewPager) activity.findViewById(R.id.homeViewPager);
            if (viewPager!=null){
                viewPager.requestDisallowInterceptTouchEvent(disallowIntercept);
            }
        }
    }

    @Override
    public void bindData(final Context context, final FeedNewsItem item, String feedTag) {
        this.feedItem = item;
        // Null title or series name is turned into an empty string before setText.
        titleView.setText(item.title==null?"":item.title);
        seriesNameView.setText(item.seriesName==null?"":item.seriesName);
        // Shown only when isReaded is exactly 1; INVISIBLE rather than GONE keeps its space, so
        // the row layout does not shift between items.
        recommendedView.setVisibility(item.isReaded == 1 ? View.VISIBLE : View.INVISIBLE);
        bottomView.bind(item,feedTag);
        updateLockView(item);

        if(SettingsManager.getInstance().isEnabled()) {
        }

        videoPlayer.setUp(item.shareUrl, item.title,false);
        // The cover is loaded from item.source into the player's thumbnail and cropped to fill it.
        ImageOptions.display(item.source, videoPlayer.thumbImage, ImageOptions.coverDefaultOptions());
        videoPlayer.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Row tap gate, traced: a playable item with playCount 1 that is not unlocked calls
        // clickShare; a playable item with playCount 2 and no valid account shows the login
        // dialog; every other case, including any item that is not playable, opens the detail
        // screen. The login path casts the context to FragmentActivity, so the row must live in
        // one.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged for every playable item before the gate below decides what the tap does.
                if (item.playable) {
                    EventTracker.logEnd(context, "PGC_分享锁文章_点击");
                }
                if (item.playable) {
                    if (item.playCount == 1 && !LockedArticles.isArticleUnlocked(item.id)) {
                        clickShare();
                    } else if (item.playCount == 2 && !AccountManager2.getUserAccount(JieCaoApplication.getAppContext()).isValid()) {
                        LoginDialog.show((FragmentActivity) context);
                    } else {
                        openDetail();
                    }
                } else {
                    openDetail();
                }
            }
        });

        // Start-button gate, decided once at bind time rather than at tap time. If the article
        // gets unlocked or the user logs in later, the listener set here stays until the row is
        // bound again.
        if (item.playCount == 1 && !LockedArticles.isArticleUnlocked(item.id)) {
            videoPlayer.setStartListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickShare();
                }
            });
        } else if (item.playCount == 2 && !AccountManager2.getUserAccount(context).isValid()) {
            videoPlayer.setStartListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginDialog.show((FragmentActivity) context);
                }
            });
        } else {
            // Rows are reused, so clearing the listener stops a gated listener from an earlier
            // item from firing for this one.
            videoPlayer.setStartListener(null);
        }

        // Sets the read-state look for this item; openDetail applies it again after recording the
        // visit.
        applyReadState(context, item);
    }

    private void openDetail() {
        // Releases every player first, so no feed video keeps playing behind the detail screen.
        JCVideoPlayer.releaseAllVideos();
        DetailArticle.start(context, feedItem.toListItem(), "精选", 11);
        ArticleHistory.getInstance(context).add(feedItem.id);
        applyReadState(context,feedItem);
    }

    /**
     * Simulates a tap on the row's share_container, so the share flow runs as if the user pressed
     * it. Does nothing if createView has not run or the layout has no such view.
     */
    public void clickShare() {
        if (rootView != null) {
            View vShare = rootView.findViewById(R.id.share_container);
            if (vShare != null) {
                vShare.performClick();
            }
        }
    }

    /**
     * Releases only this row's player, unlike openDetail, which releases all of them.
     */
    public void stopVideo() {
        videoPlayer.release();
    }

    /**
     * Asks MusicService to stop by sending an intent with the STOP action through startService.
     */
    private void stopMusicService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MusicService.class);
        intent.setAction("com.zallemex.news.jiecaonews.action.STOP");
        context.startService(intent);
    }

    @Override
    protected void applyReadTextColor(Context context) {
        // The read and unread hooks recolor only the title, taking the secondary or primary text
        // color from the skin resource manager.
        titleView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_secondary_text_color));
    }

    @Override
    protected void applyUnreadTextColor(Context context) {
        titleView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_primary_text_color));
    }
}
