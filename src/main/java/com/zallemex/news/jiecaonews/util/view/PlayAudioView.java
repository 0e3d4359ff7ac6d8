/*
 * Play/pause button for a news item's audio. setData stores the item and derives isPlaying from
 * MusicPreferences, then updateIcon picks the drawable. A click broadcasts an EventMessage on
 * EventBus, then starts MusicService either to toggle the track already loaded or to load the
 * item's URL. While attached, the view is subscribed to EventBus, and a type 9 message re-runs
 * setData so the icon follows playback changes made elsewhere.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.service.MusicPreferences;
import com.zallemex.news.jiecaonews.service.MusicService;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.ListenerRegistry;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

public class PlayAudioView extends ImageView implements View.OnClickListener {
    private final String TAG = "PlayAudioView";
    private boolean isPlaying;
    private NewsListItem newsItem;
    private Drawable stopIcon;
    private Drawable playIcon;

    public PlayAudioView(Context context) {
        this(context, null);
    }

    public PlayAudioView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PlayAudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The two icons are read from the PlayAudioView styleable by index: index 1 is kept as
        // stopIcon and index 0 as playIcon.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PlayAudioView, 0, 0);
        stopIcon = array.getDrawable(1);
        playIcon = array.getDrawable(0);
        array.recycle();

        setOnClickListener(this);
    }

    public void setData(NewsListItem item) {
        newsItem = item;
        Logger.debug(TAG, "setData, id=" + item.getId());
        // True only when this item's id equals the stored current id and the stored playing flag
        // is set. A loaded but paused item therefore shows stopIcon.
        isPlaying = MusicPreferences.getInstance(getContext()).getCurrentPlayingId().equals(newsItem.getId()) && MusicPreferences.getInstance(getContext()).isPlaying();

        updateIcon();
    }

    public void updateIcon() {
        Logger.debug(TAG, "isPlaying= " + isPlaying);
        if (isPlaying) {
            setImageDrawable(playIcon);
        } else {
            setImageDrawable(stopIcon);
        }
    }

    @Override
    public void onClick(View v) {
        // The event is posted before any checks, so listeners hear about every click, even one
        // that starts no audio.
        EventMessage eventMessage = new EventMessage().setType(8);
        eventMessage.data = newsItem;
        de.greenrobot.event.EventBus.getDefault().post(eventMessage);

        if (TextUtils.isEmpty(newsItem.getAudioUrl())) {
            return;
        }

        // An available item from a series the user has not subscribed to gets a toast naming the
        // series instead of playback.
        if(newsItem.isAvailable() && !ListenerRegistry.getInstance().isSubscribed(newsItem.getSeriesId())){
            ToastUtils.showTipLong(getContext(), getContext().getString(R.string.need_subscribe_to_see_article_detail, newsItem.getSeriesName()));
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getContext(), MusicService.class);
        intent.putExtra("item", newsItem);
        intent.setData(Uri.parse(newsItem.getAudioUrl()));
        MusicPreferences.getInstance(getContext()).setPlayType(275);
        // Clicking the item already loaded toggles it. Any other item is loaded from its URL, and
        // all video players are released first.
        if (MusicPreferences.getInstance(getContext()).getCurrentPlayingId().equals(newsItem.getId())){
            intent.setAction("com.zallemex.news.jiecaonews.action.TOGGLE_PLAYBACK");
            Logger.debug(TAG, "audio toggle, id=" + newsItem.getId());
        }else{
            intent.setAction("com.zallemex.news.jiecaonews.action.URL");
            Logger.debug(TAG, "audio play, id=" + newsItem.getId());
            JCVideoPlayer.releaseAllVideos();
        }
        getContext().startService(intent);
    }

    @Override
    protected void onDetachedFromWindow() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        de.greenrobot.event.EventBus.getDefault().register(this);
        super.onAttachedToWindow();
    }

    /**
     * EventBus calls this on the main thread by its method-name convention. setData must have run
     * before a type 9 event arrives, since the stored item is reused.
     */
    public void onEventMainThread(EventMessage eventMessage) {
        if (eventMessage.type == 9) {
            setData(newsItem);
        }
    }
}
