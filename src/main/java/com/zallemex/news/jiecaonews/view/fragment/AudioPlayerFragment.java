/*
 * Shows and drives an audio player for news items. It sends start-service intents with URL, PLAY,
 * PAUSE and SEEK_TO actions to MusicService. It mirrors the service's broadcasts for prepared,
 * progress, completion, play state and next/previous in the buttons, seek bar and time text. The
 * playlist is built from LocalDataStore for the given source list type and holds only items with a
 * non-blank audio URL. Next and previous find the current item by id and report the new item to
 * the host activity through OnItemChangedListener. MusicPreferences holds the stored playing id
 * and play state that decide whether playback restarts.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.service.MusicPreferences;
import com.zallemex.news.jiecaonews.service.MusicService;
import com.zallemex.news.jiecaonews.util.NetworkUtil;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    public static final String SOURCE_LIST_TYPE = "SourceListType";
    /**
     * Source list types; loadPlaylist builds a playlist only for 11, 12 and 14, and any other
     * value leaves it empty.
     */
    public static final int LIST_TYPE_HANDPICKED = 11;
    public static final int LIST_TYPE_RANK = 12;
    public static final int LIST_TYPE_OTHER_13 = 13;
    public static final int LIST_TYPE_LATEST = 14;
    public static final int LIST_TYPE_OTHER_15 = 15;

    @InjectView(R.id.btn_audio_loading)
    ImageButton mAudioLoadingIndicator;
    @InjectView(R.id.audio_player_seek_bar)
    SeekBar mAudioPlayerSeekBar;
    @InjectView(R.id.tv_audio_progress)
    TextView mAudioProgressTv;
    @InjectView(R.id.btn_audio_next)
    ImageButton mNextBtn;
    @InjectView(R.id.btn_audio_play_pause)
    ImageButton mPlayPauseBtn;
    @InjectView(R.id.btn_audio_previous)
    ImageButton mPreviosBtn;

    private OnItemChangedListener itemChangedListener;
    private List<NewsListItem> playlist;
    /**
     * isPaused picks what the play/pause button does, and isTracking is true while the user drags
     * the seek bar.
     */
    private boolean isPaused = true, isTracking = false;
    private int sourceListType;
    /**
     * Durations in milliseconds from the service; progressMillis is cached so that an update with
     * the same value is skipped.
     */
    private int totalMillis, progressMillis;
    private NewsListItem currentItem;
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.zallemex.news.jiecaonews.action.PREPARED".equals(intent.getAction())) {
                onPrepared(intent.getIntExtra("total_millis", 0));
            } else if ("com.zallemex.news.jiecaonews.action.UPDATE".equals(intent.getAction())) {
                onPlaybackUpdate(intent.getIntExtra("total_millis", 0), intent.getIntExtra("progress_millis", 0));
            } else if ("com.zallemex.news.jiecaonews.action.COMPLETION".equals(intent.getAction())) {
                // On completion the player moves on to the next playlist item.
                playNext();
            } else if ("com.zallemex.news.jiecaonews.action.ERR".equals(intent.getAction())) {
                // playback errors are ignored here
            } else if ("com.zallemex.news.jiecaonews.action.NOTIFYPAUSED".equals(intentAction)) {
                // NOTIFYPAUSED and NOTIFYPLAYING keep the button icon in step when playback state
                // changes outside this screen.
                updatePlayState(false);
            } else if ("com.zallemex.news.jiecaonews.action.NOTIFYPLAYING".equals(intentAction)) {
                updatePlayState(true);
            } else if ("com.zallemex.news.jiecaonews.action.PREVIOUS".equals(intentAction)) {
                playPrevious();
            } else if ("com.zallemex.news.jiecaonews.action.NEXT".equals(intentAction)) {
                playNext();
            }
        }
    };

    public AudioPlayerFragment() {
        // The list is created once; loadPlaylist clears and refills this same instance.
        playlist = new ArrayList<>();
    }

    public static AudioPlayerFragment newInstance(NewsListItem item, int sourceListType) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle();
        args.putInt(SOURCE_LIST_TYPE, sourceListType);
        args.putParcelable("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            sourceListType = args.getInt(SOURCE_LIST_TYPE);
            currentItem = args.getParcelable("item");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_player, null);
        ButterKnife.inject(this, view);

        mAudioPlayerSeekBar.setOnSeekBarChangeListener(this);

        // Playback starts only when the item differs from the stored playing id, so reopening the
        // item already playing does not restart it. This runs after injection because
        // playCurrentUrl updates views.
        if (currentItem != null && !MusicPreferences.getInstance(getActivity()).getCurrentPlayingId().equals(currentItem.getId()))
            playItem(currentItem, sourceListType);

        // The playlist is loaded even when nothing restarts, so next and previous still work for
        // the item already playing.
        loadPlaylist(sourceListType);

        // The receiver is not registered until onResume, so the initial icon comes from the stored
        // play state.
        updatePlayState(MusicPreferences.getInstance(getActivity()).isPlaying());

        MusicPreferences.getInstance(getActivity()).setAudioActivityState(true);

        return view;
    }

    public void playItem(NewsListItem item, int sourceListType) {
        // Nothing happens when the stored playing id equals the passed item's id. Otherwise the
        // playlist is rebuilt, the item is stored, and its URL is sent to the service.
        if (MusicPreferences.getInstance(getActivity()).getCurrentPlayingId().equals(item.getId())) {

        } else {
            loadPlaylist(sourceListType);
            this.currentItem = item;
            MusicPreferences.getInstance(getActivity()).saveNewsItem(currentItem);
            playCurrentUrl();
        }
    }

    private void loadPlaylist(final int sourceListType) {
        new Thread() {
            @Override
            public void run() {
                // The old contents are dropped first; a source type with no matching case leaves
                // the list empty.
                playlist.clear();
                List<NewsListItem> newsList = null;
                LocalDataStore localDataStore = new LocalDataStore();
                switch (sourceListType) {
                    case LIST_TYPE_HANDPICKED:
                        newsList = convertToNewsItems(localDataStore.queryFeedItems("handpicked_feed_tb"));
                        break;
                    case LIST_TYPE_RANK:
                        newsList = convertToNewsItems(localDataStore.queryFeedItems("rank_feed_tb"));
                        break;
                    case LIST_TYPE_LATEST:
                        newsList = localDataStore.queryNewsListItems();
                        break;
                }
                // Only items with a non-blank audio URL are kept, so next and previous step over
                // items with no audio.
                if (newsList != null && newsList.size() > 0)
                    for (NewsListItem n : newsList)
                        if (n != null && n.getAudioUrl() != null && !TextUtils.isEmpty(n.getAudioUrl().trim())) playlist.add(n);
            }
        }.run();
    }

    /**
     * Returns null rather than an empty list for null or empty input; loadPlaylist treats both as
     * nothing to add.
     */
    private List<NewsListItem> convertToNewsItems(List<FeedNewsItem> feedItems) {
        List<NewsListItem> newsList = null;
        if (feedItems != null && feedItems.size() != 0) {
            newsList = new ArrayList<NewsListItem>();
            for (FeedNewsItem f : feedItems)
                newsList.add(f.toListItem());
        }
        return newsList;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity has to implement OnItemChangedListener, or this cast throws
        // ClassCastException.
        itemChangedListener = (OnItemChangedListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are only handled while the
        // fragment is resumed.
        registerPlaybackReceiver();
    }

    private void registerPlaybackReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zallemex.news.jiecaonews.action.COMPLETION");
        intentFilter.addAction("com.zallemex.news.jiecaonews.action.ERR");
        intentFilter.addAction("com.zallemex.news.jiecaonews.action.PREPARED");
        intentFilter.addAction("com.zallemex.news.jiecaonews.action.UPDATE");
        intentFilter.addAction("com.zallemex.news.jiecaonews.action.NOTIFYPAUSED");
        intentFilter.addAction("com.zallemex.news.jiecaonews.action.NOTIFYPLAYING");
        intentFilter.addAction("com.zallemex.news.jiecaonews.action.PREVIOUS");
        intentFilter.addAction("com.zallemex.news.jiecaonews.action.NEXT");
        getActivity().registerReceiver(playbackReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(playbackReceiver);
    }

    @OnClick({R.id.btn_audio_play_pause, R.id.btn_audio_previous, R.id.btn_audio_next})
    public void onAudioOperationButtnClicked(ImageButton view) {
        switch (view.getId()) {
            case R.id.btn_audio_play_pause:
                // The same button resumes or pauses depending on isPaused.
                if (isPaused) resumePlayback();
                else pausePlayback();
                break;
            case R.id.btn_audio_previous:
                playPrevious();
                break;
            case R.id.btn_audio_next:
                playNext();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek bar max is set to totalMillis, so its progress is already a position in
        // milliseconds.
        seekTo(seekBar.getProgress());
        isTracking = false;
    }

    private void playCurrentUrl() {
        // With no item or an empty URL, nothing changes and nothing is sent.
        if (currentItem == null || TextUtils.isEmpty(currentItem.getAudioUrl())) return;
        isPaused = false;
        // The play icon shows until the PREPARED broadcast reaches onPrepared, which switches to
        // the pause icon.
        mPlayPauseBtn.setImageResource(R.drawable.btn_audio_play_big);
        mAudioPlayerSeekBar.setProgress(0);
        mAudioProgressTv.setText("0:00/" + "0:00");
        totalMillis = progressMillis = 0;
        // The display and counters are reset before this check, so when offline the display is
        // cleared but no request reaches the service.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showTip(getActivity(), R.string.network_ng);
            return;
        }
        // The URL action carries both the item and its audio URL as the intent data.
        Intent intent = new Intent("com.zallemex.news.jiecaonews.action.URL");
        intent.setClass(getActivity(), MusicService.class);
        intent.putExtra("item", currentItem);
        intent.setData(Uri.parse(currentItem.getAudioUrl()));
        getActivity().startService(intent);
    }

    /**
     * Requires a non-null currentItem. The icon changes at once instead of waiting for a
     * NOTIFYPLAYING broadcast.
     */
    private void resumePlayback() {
        isPaused = false;
        mPlayPauseBtn.setImageResource(R.drawable.btn_audio_pause_big);
        Intent intent = new Intent("com.zallemex.news.jiecaonews.action.PLAY");
        intent.setClass(getActivity(), MusicService.class);
        intent.putExtra("item", currentItem);
        intent.setData(Uri.parse(currentItem.getAudioUrl()));
        getActivity().startService(intent);
    }

    /**
     * Requires a non-null currentItem; it mirrors resumePlayback with the PAUSE action.
     */
    private void pausePlayback() {
        isPaused = true;
        mPlayPauseBtn.setImageResource(R.drawable.btn_audio_play_big);
        Intent intent = new Intent("com.zallemex.news.jiecaonews.action.PAUSE");
        intent.setClass(getActivity(), MusicService.class);
        intent.putExtra("item", currentItem);
        intent.setData(Uri.parse(currentItem.getAudioUrl()));
        getActivity().startService(intent);
    }

    private void playNext() {
        if (playlist == null) return;
        int idx = indexOfItem(playlist, currentItem);
        // When the current item is not in the playlist, idx -1 makes this play the item at index 0.
        // On the last item nothing new plays, but the listener is still called with the unchanged
        // item.
        if (idx < playlist.size() - 1) {
            currentItem = playlist.get(idx + 1);
            if (currentItem == null) return;
            playCurrentUrl();
        }
        itemChangedListener.onNewsItemChanged(currentItem);
    }

    private void playPrevious() {
        if (playlist == null) return;
        // When the index is 0 or -1 (not found), the current item stays, but the listener is still
        // called with it.
        int idx = indexOfItem(playlist, currentItem);
        //do not auto repeat if first in playlist
        if (idx >= 1) {
            currentItem = playlist.get(idx - 1);
            if (currentItem == null) return;
            playCurrentUrl();
        }
        itemChangedListener.onNewsItemChanged(currentItem);
    }

    /**
     * The target is in milliseconds, taken from the seek bar progress.
     */
    private void seekTo(int targetMillis) {
        Intent intent = new Intent("com.zallemex.news.jiecaonews.action.SEEK_TO");
        intent.setClass(getActivity(), MusicService.class);
        intent.putExtra("item", currentItem);
        intent.putExtra("keySeekToProgress", targetMillis);
        getActivity().startService(intent);
    }

    /**
     * Items are matched by id, not by reference. Returns -1 for an empty list, a null item or an
     * empty id.
     */
    private int indexOfItem(List<NewsListItem> playlist, NewsListItem current) {
        if (playlist == null || playlist.size() <= 0 || current == null || TextUtils.isEmpty(current.getId())) return -1;
        for (int i = 0; i < playlist.size(); i++) {
            NewsListItem s = playlist.get(i);
            if (current.getId().equals(s.getId())) return i;
        }
        return -1;
    }

    public void onPrepared(int totalMillis) {
        this.totalMillis = totalMillis;
        String total = formatTime(totalMillis);
        mAudioProgressTv.setText("0:00" + "/" + total);
        mAudioPlayerSeekBar.setMax(totalMillis);
        mAudioPlayerSeekBar.setProgress(0);
        isPaused = false;
        mPlayPauseBtn.setImageResource(R.drawable.btn_audio_pause_big);
    }

    public void onPlaybackUpdate(int totalMillis, int progressMillis) {
        if (isTracking) return;
        this.totalMillis = totalMillis;
        if (mAudioPlayerSeekBar == null) return;
        // 100 is the SeekBar default maximum, so if onPrepared never set the max, the first update
        // sets it from totalMillis.
        if (mAudioPlayerSeekBar.getMax() <= 100) mAudioPlayerSeekBar.setMax(totalMillis);
        // An update with unchanged progress returns without redrawing; progress past the total is
        // clamped to the total.
        if (progressMillis != this.progressMillis) {
            this.progressMillis = progressMillis;
            if (progressMillis > this.totalMillis) this.progressMillis = this.totalMillis;
        } else {
            return;
        }
        String progress = formatTime(this.progressMillis);
        String total = formatTime(this.totalMillis);
        mAudioProgressTv.setText(progress + "/" + total);
        mAudioPlayerSeekBar.setProgress(this.progressMillis);
    }

    /**
     * Example: 125000 ms gives 125 s, that is 2 min 5 s, shown as "2:05"; minutes are not split
     * into hours, so 3725000 ms shows as "62:05".
     */
    private String formatTime(int totalMillis) {
        String s;
        int temp = totalMillis / 1000;
        int sec = temp % 60;
        int min = temp / 60;
        if (sec < 10) s = min + ":0" + sec;
        else s = min + ":" + sec;
        return s;

    }

    /**
     * Used by the play-state broadcasts and by the initial state in onCreateView, so the icon and
     * isPaused always change together.
     */
    private void updatePlayState(boolean isPlaying) {
        if (isPlaying) {
            isPaused = false;
            mPlayPauseBtn.setImageResource(R.drawable.btn_audio_pause_big);
        } else {
            isPaused = true;
            mPlayPauseBtn.setImageResource(R.drawable.btn_audio_play_big);
        }
    }

    /**
     * Implemented by the host activity, which is told after every next or previous step, even when
     * the item did not change.
     */
    public interface OnItemChangedListener {
        void onNewsItemChanged(NewsListItem newsItem);
    }

}
