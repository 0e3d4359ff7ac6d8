package com.zallemex.news.jiecaonews.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.CacheAccess.CacheUrlResolver;
import com.zallemex.news.jiecaonews.view.DetailArticle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that plays the audio of news items and keeps a playback
 * notification with previous / play-pause / next controls.
 */

public class MusicService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, AudioFocusCallback,
        RetrieverTask.AudioFocusListener {
    // The tag we put on debug messages
    final static String LOG_TAG = "MusicService";

    // These are the Intent actions that we are prepared to handle.
    public static final String ACTION_TOGGLE_PLAYBACK = "com.zallemex.news.jiecaonews.action.TOGGLE_PLAYBACK";
    public static final String ACTION_PLAY = "com.zallemex.news.jiecaonews.action.PLAY";
    public static final String EMPTY = "";
    public static final String ACTION_STOP = "com.zallemex.news.jiecaonews.action.STOP";
    public static final String ACTION_SKIP = "com.zallemex.news.jiecaonews.action.SKIP";
    public static final String ACTION_PREVIOUS = "com.zallemex.news.jiecaonews.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.zallemex.news.jiecaonews.action.NEXT";
    public static final String ACTION_SEEK_TO = "com.zallemex.news.jiecaonews.action.SEEK_TO";
    public static final String ACTION_REWIND = "com.zallemex.news.jiecaonews.action.REWIND";
    public static final String ACTION_URL = "com.zallemex.news.jiecaonews.action.URL";

    public static final String ACTION_PREPARED = "com.zallemex.news.jiecaonews.action.PREPARED";
    public static final String ACTION_UPDATE = "com.zallemex.news.jiecaonews.action.UPDATE";
    public static final String ACTION_COMPLETION = "com.zallemex.news.jiecaonews.action.COMPLETION";
    public static final String ACTION_ERR = "com.zallemex.news.jiecaonews.action.ERR";
    public static final String ACTION_NOTIFY_PLAYING = "com.zallemex.news.jiecaonews.action.NOTIFYPLAYING";
    public static final String ACTION_NOTIFY_PAUSED = "com.zallemex.news.jiecaonews.action.NOTIFYPAUSED";
    public static final String ACTION_CANCEL_NOTIFICATION = "com.zallemex.news.jiecaonews.action.CANCEL_NOTIFICATION";

    public static final String EXTRA_TOTAL_MILLIS = "total_millis";
    public static final String EXTRA_PROGRESS_MILLIS = "progress_millis";
    /** Value of the "from" extra when the article is opened from the playback notification. */
    public static final int SOURCE_NOTIFICATION = 0x1000;

    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_ITEM = "item";
    public static final String EXTRA_SEEK_TO_PROGRESS = "keySeekToProgress";
    // internal events.
    public static final int MSG_UPDATE_PROGRESS = 0x1001;
    public static final int MSG_RESERVED_4098 = 0x1002;
    public static final int MSG_RESERVED_4099 = 0x1003;

    // do we have audio focus?
    enum AudioFocus {
        NoFocusNoDuck, // we don't have audio focus, and can't duck
        NoFocusCanDuck, // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused
        // we have full audio focus
    }

    Notification notification = null;
    // The volume we set the media player to when we lose audio focus, but are
    // allowed to reduce
    // the volume instead of stopping playback.
    public static final float DUCK_VOLUME = 0.1f;

    // Wifi lock that we hold when streaming files from the internet, in order
    // to prevent the
    // device from shutting off the Wifi radio
    WifiManager.WifiLock wifiLock;

    RemoteControlHelper remoteControl;

    Bitmap largeIcon;

    ComponentName mediaButtonReceiver;

    AudioManager audioManager;

    NotificationManager notificationManager;

    private int durationMillis = 0;

    private NewsListItem currentItem;
    private ArrayList<NewsListItem> playlist;
    private LocalDataStore playlistStore;
    private int currentIndex = 0;

    // / app's notification ID
    final int notificationId = 1;
    // Media controller
    MediaPlayer mediaPlayer = null;
    private Timer progressTimer = null;
    // our AudioFocusHelper object, if it's available (it's available on SDK
    // level >= 8)
    // If not available, this will be null. Always check for null before using!
    AudioFocusHelper audioFocusHelper = null;
    private ProgressHandler handler;

    // indicates the state our service:
    public enum PlaybackState {
        Retrieving, // media is still being retrieved
        Stopped, // media player is stopped and not prepared to play
        Preparing, // media player is preparing
        Playing, // playback active (media player ready!). (but the media player
        // may actually be
        // paused in this state if we don't have audio focus. But we stay in
        // this state
        // so that we know we have to resume playback once we get focus back)
        Paused
        // playback paused (media player ready!)
    }

    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Makes sure the media player exists and has been reset. This will create
     * the media player if needed, or reset the existing media player if one
     * already exists.
     */
    void createMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while
            // playing, so the CPU does not sleep during playback.
            mediaPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else
            mediaPlayer.reset();
    }



    public MusicService() {
    }


    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.i(LOG_TAG, "  mIntentReceiver   action = "+action + "===");

            if(ACTION_NEXT.equals(action)){
                skipToNext();

            }else if(ACTION_PREVIOUS.equals(action)){
                skipToPrevious();

            }else if(ACTION_TOGGLE_PLAYBACK.equals(action)){
                togglePlayback(intent);
                updateNotification();
            } else if (ACTION_CANCEL_NOTIFICATION.equals(action)) {
                cancelNotification();
            }


        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerActionReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("finish_br_name");
        iFilter.addAction(ACTION_PREVIOUS);
        iFilter.addAction(ACTION_TOGGLE_PLAYBACK);
        iFilter.addAction(ACTION_NEXT);
        iFilter.addAction(ACTION_CANCEL_NOTIFICATION);
        registerReceiver(actionReceiver, iFilter);
    }

    /**
     * Called when we receive an Intent. When we receive an intent sent to us
     * via startService(), this is the method that gets called. So here we react
     * appropriately depending on the Intent's action, which specifies what is
     * being requested of us.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        ensurePlaylist();

        String action = intent.getAction();

        if (action.equals(ACTION_TOGGLE_PLAYBACK))
            togglePlayback(intent);
        else if (action.equals(ACTION_PLAY)) {
            if (!playOrResume())
                playFromIntent(intent);
        } else if (action.equals("com.zallemex.news.jiecaonews.action.PAUSE"))
            pause();
        else if (action.equals(ACTION_SKIP))
            restartCurrent();
        else if (action.equals(ACTION_STOP))
            stop();
        else if (action.equals(ACTION_REWIND))
            rewind();
        else if (action.equals(ACTION_URL)) {
            playFromIntent(intent);
        } else if (action.equals(ACTION_PREVIOUS)) {
            skipToPrevious();
        } else if (action.equals(ACTION_NEXT)) {
            skipToNext();
        } else if (ACTION_SEEK_TO.equals(action)) {
            seekTo(intent.getIntExtra(EXTRA_SEEK_TO_PROGRESS, -1));
        }

        return START_NOT_STICKY; // Means we started the service, but don't want
        // it to
        // restart in case it's killed.
    }

    private boolean ensurePlaylist() {
        if (playlistStore == null) {
            playlistStore = new LocalDataStore();
        }

        if (MusicPreferences.getInstance(this).getPlayType() == 276) {
            playlist = playlistStore.getPlaylist();
        }
        return playlist != null && playlist.size() > 0;
    }

    private int findItemIndex(ArrayList<NewsListItem> list, NewsListItem item) {
        if (list != null && list.size() > 0 && !TextUtils.isEmpty(item.getId())) {
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils.equals(item.getId(), list.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    void skipToPrevious() {
        if (!ensurePlaylist()) {
            showToast(getResources().getString(R.string.has_reached_first));
            stop();
            MusicPreferences.getInstance(this).setPlayState(false);
            sendBroadcast(new Intent(ACTION_NOTIFY_PAUSED));
            de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(9));
        } else {
            if (playlist != null && playlist.size() > 0 && (currentIndex = findItemIndex(playlist, currentItem)) > 0) {
                currentIndex--;
                currentItem = playlist.get(currentIndex);
                if (currentItem == null) {
                    stop();
                } else {
                    requestAudioFocus();
                    playUrl(currentItem.getAudioUrl());
                }
            }else {
                // stop playing
                showToast(getResources().getString(R.string.has_reached_first));
                stop();
                MusicPreferences.getInstance(this).setPlayState(false);
                sendBroadcast(new Intent(ACTION_NOTIFY_PAUSED));
                de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(9));

            }
        }
    }


    void skipToNext() {
        if (!ensurePlaylist()) {
            showToast(getResources().getString(R.string.has_reached_last));
            stopPlayback(true);
            MusicPreferences.getInstance(this).setPlayState(false);
            sendBroadcast(new Intent(ACTION_NOTIFY_PAUSED));
            de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(9));
        } else {
            if (playlist != null && playlist.size() > 0 && (currentIndex = findItemIndex(playlist, currentItem)) < playlist.size() - 1) {
                currentIndex++;
                currentItem = playlist.get(currentIndex);
                if (currentItem == null) {
                    stop();
                } else {
                    requestAudioFocus();
                    playUrl(currentItem.getAudioUrl());

                }
            }else {
                showToast(getResources().getString(R.string.has_reached_last));
                stopPlayback(true);
                MusicPreferences.getInstance(this).setPlayState(false);
                sendBroadcast(new Intent(ACTION_NOTIFY_PAUSED));
                de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(9));
            }
        }
    }


    void togglePlayback(Intent intent) {
        if (playbackState == PlaybackState.Paused || playbackState == PlaybackState.Stopped) {
            if (!playOrResume())
                playFromIntent(intent);
        } else
            pause();
    }

    private boolean prepareCurrentItem() {
        if (currentItem == null) {
            if (!ensurePlaylist()) {
                stop();
                return true;
            }
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            if (currentIndex > playlist.size() - 1) {
                currentIndex = playlist.size() - 1;
            }
            currentItem = playlist.get(currentIndex);
            if (currentItem == null) {
                stop();
                return true;
            }
        }
        return false;
    }

    boolean playOrResume() {
        boolean result = true;
        if (playbackState == PlaybackState.Retrieving) {
            // If we are still retrieving media, just set the flag to start
            // playing when we're
            // ready
            pendingUri = null;
            startOnRetrieved = true;
        } else if (prepareCurrentItem()) {
            result = false;
        }  else {
            // If we have the focus, set the volume and play.
            // If don't have the focus, the onFocusGained method will
            // call configureVolumeAndPlay() for us.
            requestAudioFocus();

            if (playbackState == PlaybackState.Stopped) {
                // If we're stopped, we have to do a complete initialization of
                // the player
                // (as if we had just been created).
                playUrl(currentItem.getAudioUrl());
            } else if (playbackState == PlaybackState.Paused) {
                // player is currently paused
                playbackState = PlaybackState.Playing;
                startForegroundNotification();
                configureVolumeAndPlay();
                MusicPreferences.getInstance(this).setPlayState(true);
                sendBroadcast(new Intent(ACTION_NOTIFY_PLAYING));
                de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(9));
            }
            if (remoteControl != null) {
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            }
            updateNotification();
        }
        return result;
    }

    /** Pauses playback (saves energy) */
    void pause() {
        if (playbackState == PlaybackState.Retrieving) {
            // If we are still retrieving media, just set the flag to stop
            // playback after we're retrieved
            startOnRetrieved = false;
        } else {
            if (playbackState == PlaybackState.Playing) {
                playbackState = PlaybackState.Paused;
                mediaPlayer.pause();
                updateNotification();

                releaseResources(false); // while paused, we don't need
                // to hold
                // the wifi lock
                MusicPreferences.getInstance(this).setPlayState(false);
                de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(9));
                sendBroadcast(new Intent(ACTION_NOTIFY_PAUSED));

            }

            if (remoteControl != null) {
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }
    }

    /** Rewinds playback to the beginning. */
    void rewind() {
        if (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused) {
            mediaPlayer.seekTo(0);
            startProgressTimer();
        }
    }

    void restartCurrent() {
        if (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused) {
            requestAudioFocus();
            playUrl(currentItem.getAudioUrl());
        }
    }

    /**
     * Stops playback completely
     */
    void stop() {
        stopPlayback(false);
    }

    void stopPlayback(boolean force) {
        if (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused || force) {
            playbackState = PlaybackState.Stopped;

            // let go of all resources...
            releaseResources(true);
            giveUpAudioFocus();
            MusicPreferences.getInstance(MusicService.this).setPlayState(false);
            de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(9));
            sendBroadcast(new Intent(ACTION_NOTIFY_PAUSED));

            if (remoteControl != null) {
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            }

            // service is no longer necessary. Will be started again if needed.
            stopSelf();
        }
    }

    private void seekTo(int progress) {
        if (progress == -1) {
            return;
        }

        if (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused) {
            requestAudioFocus();
            pause();
            mediaPlayer.seekTo(progress);
            playOrResume();
        }
    }

    /**
     * Releases resources used by the service for playback. This includes the
     * ["foreground service" status], the mediaPlayer and the
     * WiFi lock.
     *
     * @param releaseMediaPlayer
     *            Indicates whether the Media Player should also be released or
     *            not
     */
    void releaseResources(boolean releaseMediaPlayer) {

        // stop being a foreground service
        stopForeground(releaseMediaPlayer);

        // release the player
        if (releaseMediaPlayer && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }

            MusicPreferences.getInstance(this).setCurrentPlayingId("");
        }

        // we can also release the Wifi lock, if we're holding it
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

   void giveUpAudioFocus() {
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings and
     * starts/restarts it. This method starts/restarts the MediaPlayer
     * respecting the current audio focus state. So if we have focus, it will
     * play normally; if we don't have focus, it will either leave the
     * MediaPlayer paused or set it to a low volume, depending on what is
     * allowed by the current focus settings. This method assumes mediaPlayer !=
     * null, so if you are calling it, you have to do so from a context where
     * you are sure this is the case.
     */
    void configureVolumeAndPlay() {
            if (audioFocus == AudioFocus.NoFocusNoDuck) {
                // if we don't have audio focus and can't duck, we have to pause
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }

            } else {
                if (audioFocus == AudioFocus.NoFocusCanDuck) {
                    mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be
                    // relatively
                    // quiet
                } else {
                    mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
                }
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    EventMessage msg = new EventMessage().setType(8);
                    msg.feedItem = FeedNewsItem.fromListItem(MusicPreferences.getInstance(this).loadNewsItem());
                    de.greenrobot.event.EventBus.getDefault().post(msg);
                }
                startProgressTimer();
            }
    }


    void playFromIntent(Intent intent){
        currentItem = intent.getParcelableExtra(EXTRA_ITEM);
        if (currentItem == null || TextUtils.isEmpty(currentItem.getAudioUrl())) {
            releaseResources(true);
            return;
        }
        int playType = MusicPreferences.getInstance(this).getPlayType();
        if (playType == 274) {
            currentIndex = findItemIndex(playlist, currentItem);
        }
        if (playbackState == PlaybackState.Retrieving) {
            // If we are still retrieving media, just set the flag to start
            // playing when we're
            // ready
            pendingUri = intent.getData();
            startOnRetrieved = true;
        } else if (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.Stopped) {
            // If we're ready or playing, stop playback and play now.
            Log.i(LOG_TAG,
                    "Playing from URL/path: " + intent.getData().toString());
            requestAudioFocus();
            playUrl(currentItem.getAudioUrl());
        }
    }

    /**
     * Whether we are streaming from the internet.
     */
    boolean isStreaming = false;
    /**
     * Uri that is pending retrieval (in case we were in the RETRIEVING state
     * and had to postpone playback.
     */
    Uri pendingUri = null;

    /**
     * Whether to start playing as soon as we're ready. This can be set to true
     * by a play command that came when we were in the Retrieving state.
     */
    boolean startOnRetrieved = false;

    /**
     * The reason why we're paused.
     */
    enum PauseReason {
        UserRequest, // paused by user request
        FocusLoss, // paused because of audio focus loss
    }

    PauseReason pauseReason = PauseReason.UserRequest;

    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;

    void requestAudioFocus() {
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus()) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void playUrl(String audioUrl) {
        if (currentItem != null) {
            MusicPreferences.getInstance(this).setCurrentPlayingId(currentItem.getId());
            MusicPreferences.getInstance(this).setPlayState(true);
            sendBroadcast(new Intent(ACTION_NOTIFY_PLAYING));
            de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(9));
        }

        int playType = MusicPreferences.getInstance(this).getPlayType();
        if (playType == 274) {
            currentIndex = findItemIndex(playlist, currentItem);
            Log.i(LOG_TAG, "" + currentIndex);
        }

        playbackState = PlaybackState.Stopped;
        releaseResources(false); // release everything except MediaPlayer

        try {
            if (audioUrl != null) {
                // set the source of the media player
                createMediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                String resolvedUrl = CacheUrlResolver.resolve(this, audioUrl);

                mediaPlayer.setDataSource(resolvedUrl);
                isStreaming = resolvedUrl.startsWith("http:") || audioUrl.startsWith("https:");

                MediaRetriever.TrackInfo currentTrackInfo = new MediaRetriever.TrackInfo(0, null, audioUrl, null, 0);

                playbackState = PlaybackState.Preparing;

                // Built again so that a tap opens this item, not the one first played.
                notification = null;
                startForegroundNotification();

                // register the media button receiver
                MediaButtonHelper
                        .registerMediaButton(audioManager, mediaButtonReceiver);

                if (remoteControl == null) {
                    Intent mediaButtonIntent = new Intent(
                            Intent.ACTION_MEDIA_BUTTON);
                    mediaButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mediaButtonIntent.setComponent(mediaButtonReceiver);
                    remoteControl = new RemoteControlHelper(PendingIntent
                            .getBroadcast(this, 1, mediaButtonIntent, 0));

                    AudioManagerCompat
                            .registerRemoteControl(audioManager, remoteControl);
                }

                // synchronize the remote control with playstate
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                remoteControl.setPositionUpdateInterval(180);
                remoteControl.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                                currentTrackInfo.getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                                currentTrackInfo.getAlbum())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                                currentTrackInfo.getTitle())
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                                currentTrackInfo.getDuration())
                        .putBitmap(100,
                                largeIcon).apply();

                // starts preparing the media player in the background. When
                // it's done, onPrepared() on this class is called.
                mediaPlayer.prepareAsync();

                // If we are streaming, we want to set the Wifi lock. If we are
                // not streaming, we
                // have to release the Wifi lock if we currently hold it
                if (isStreaming)
                    wifiLock.acquire();
                else if (wifiLock.isHeld())
                    wifiLock.release();
            } else {

                isStreaming = false;
                stopPlayback(true);
            }
        } catch (IOException ex) {
            Log.e(LOG_TAG, "IOException playing next song: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onTrackCompleted();
    }

    /**
     * Called when media player is done preparing.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing
        // if we
        // have audio focus.
        playbackState = PlaybackState.Playing;

        updateNotification();

        int duration = player.getDuration();
        broadcastPrepared(duration);

        configureVolumeAndPlay();

        startProgressTimer();
    }

    @SuppressLint("HandlerLeak")
    private class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (mediaPlayer != null) {
                        broadcastProgress(mediaPlayer.getCurrentPosition());
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

    private void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer(true);
        }

        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            }
        }, 0, 500);
    }

    private boolean isPlaying() {
        return this.playbackState == PlaybackState.Playing;
    }

    private void updateNotification() {
        if (notification == null) {
            buildNotification();
        } else {
            updateNotificationViews();
        }

        notificationManager.notify(notificationId, notification);
    }

    private void updateNotificationViews() {
        RemoteViews views = notification.contentView;

        // update the text
        String trackName = "";
        String album = "";
        if (currentItem != null) {
            if (!TextUtils.isEmpty(currentItem.getTitle())) {
                trackName = currentItem.getTitle();
            }
            if (!TextUtils.isEmpty(currentItem.getSeriesName())) {
                album = currentItem.getSeriesName();
            }
        }

        views.setTextViewText(R.id.trackname, trackName);
        views.setTextViewText(R.id.artistalbum, album);

        // update the button image
        if (isPlaying()) {
            views.setImageViewResource(R.id.statusbar_pause,
                    R.drawable.notify_pause);
        } else {
            views.setImageViewResource(R.id.statusbar_pause,
                    R.drawable.notify_play);
        }
    }

    @SuppressWarnings("deprecation")
    private void buildNotification() {
        // create the remote views
        RemoteViews views = new RemoteViews(getPackageName(),
                R.layout.audio_playing_notification_layout);

        // set the initial value for the views
        views.setImageViewResource(R.id.icon, R.drawable.ic_launcher);

        String trackName = "";
        String album = "";
        if (currentItem != null) {
            if (!TextUtils.isEmpty(currentItem.getTitle())) {
                trackName = currentItem.getTitle();
            }
            if (!TextUtils.isEmpty(currentItem.getSeriesName())) {
                album = currentItem.getSeriesName();
            }
        }
        views.setTextViewText(R.id.trackname, trackName);
        views.setTextViewText(R.id.artistalbum, album);

        // set the play/pause button image
        if (isPlaying()) {
            views.setImageViewResource(R.id.statusbar_pause,
                    R.drawable.notify_pause);
        } else {
            views.setImageViewResource(R.id.statusbar_pause,
                    R.drawable.notify_play);
        }

        views.setImageViewResource(R.id.statusbar_prev, R.drawable.notify_prev);
        views.setImageViewResource(R.id.statusbar_next, R.drawable.notify_next);
        // register the buttons with the Intents we want to launch when those
        // buttons are pressed
        views.setOnClickPendingIntent(R.id.statusbar_prev,
                getPreviousPendingIntent());
        views.setOnClickPendingIntent(R.id.statusbar_pause,
                getTogglePendingIntent());
        views.setOnClickPendingIntent(R.id.statusbar_next,
                getNextPendingIntent());
        views.setOnClickPendingIntent(R.id.cancel_notification,
                getCancelPendingIntent());

        // The intent that gets launched when the notification is
        // tapped.
        Intent defaultIntent = new Intent(getApplicationContext(),
                DetailArticle.class);
        defaultIntent.putExtra(EXTRA_ITEM, currentItem);
        defaultIntent.putExtra("from", SOURCE_NOTIFICATION);
        defaultIntent.putExtra(EXTRA_STATE, playbackState);
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DetailArticle.class);
        stackBuilder.addNextIntent(defaultIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new Notification();
        notification.contentView = views;
        notification.icon = R.drawable.mipush_small_notification;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = pendingIntent;
    }

    private void cancelNotification() {
        stopForeground(true);
        notificationManager.cancel(notificationId);
    }

    private PendingIntent getPreviousPendingIntent() {
        Intent previousIntent = new Intent(ACTION_PREVIOUS);
        previousIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getBroadcast(this, 1, previousIntent, 0);
    }

    private PendingIntent getTogglePendingIntent() {
        Intent toggleIntent = new Intent(ACTION_TOGGLE_PLAYBACK);
        toggleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getBroadcast(this, 1, toggleIntent, 0);
    }

    private PendingIntent getNextPendingIntent() {
        Intent nextIntent = new Intent(ACTION_NEXT);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getBroadcast(this, 1, nextIntent, 0);
    }

    private PendingIntent getCancelPendingIntent() {
        Intent cancelIntent = new Intent(ACTION_CANCEL_NOTIFICATION);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getBroadcast(this, 1, cancelIntent, 0);
    }

    private void startForegroundNotification() {
        if (notification == null) {
            buildNotification();
        }

        startForeground(notificationId, notification);
    }

    /**
     * Called when there's an error playing media. When this happens, the media
     * player goes to the Error state. We warn the user about the error and
     * reset the media player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(LOG_TAG, "Media player error! Resetting.");
        Log.e(LOG_TAG,
                "Error: what=" + String.valueOf(what) + ", extra="
                        + String.valueOf(extra));

        playbackState = PlaybackState.Stopped;
        releaseResources(true);
        giveUpAudioFocus();

        broadcastError();
        return true; // true indicates we handled the error
    }

    @Override
    public void onFocusGained() {
        Log.i(LOG_TAG, "gained audio focus.");
        audioFocus = AudioFocus.Focused;

        if (playbackState == PlaybackState.Playing)
            configureVolumeAndPlay();
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        Log.i(LOG_TAG, "lost audio focus."
                + (canDuck ? "can duck" : "no duck"));
        audioFocus = canDuck ? AudioFocus.NoFocusCanDuck
                : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            configureVolumeAndPlay();
        // Ducking keeps playing, and a player that isn't playing has nothing to pause.
        if (canDuck || playbackState != PlaybackState.Playing)
            return;
        playbackState = PlaybackState.Paused;
        MusicPreferences.getInstance(this).setPlayState(false);
        updateNotification();
        sendBroadcast(new Intent(ACTION_NOTIFY_PAUSED));
        de.greenrobot.event.EventBus.getDefault().post(new EventMessage().setType(9));
    }

    /**
     * Called when retrieval is done; starts the pending playback if one was
     * requested while retrieving.
     */
    @Override
    public void onComplete() {
        playbackState = PlaybackState.Stopped;
        if (startOnRetrieved) {
            requestAudioFocus();

            playUrl(pendingUri == null ? null : pendingUri.toString());
        }
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "debug: Creating service");
        registerActionReceiver();

        handler = new ProgressHandler();
        playlistStore = new LocalDataStore();

        // Create the Wifi lock (this does not acquire the lock, this just
        // creates it)
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Create the audio focus helper, if the Android version is
        // sufficient
        if (Build.VERSION.SDK_INT >= 8)
            audioFocusHelper = new AudioFocusHelper(getApplicationContext(),
                    this);
        else
            // no focus feature, so we always "have" audio focus
            audioFocus = AudioFocus.Focused;

        largeIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);

        mediaButtonReceiver = new ComponentName(this,
                MusicIntentReceiver.class);
    }

    /**
     * Called when we are destroyed.
     */
    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        playbackState = PlaybackState.Stopped;

        notificationManager.cancelAll();
        MusicPreferences.getInstance(this).setPlayState(false);
        releaseResources(true);
        giveUpAudioFocus();
        unregisterReceiver(actionReceiver);
    }

    private void broadcastPrepared(int durationMillis) {
        this.durationMillis = durationMillis;

        Intent prepared = new Intent(ACTION_PREPARED);
        prepared.putExtra(EXTRA_TOTAL_MILLIS, durationMillis);
        sendBroadcast(prepared);
    }

    private void broadcastProgress(int progressMillis) {
        Intent updateIntent = new Intent(ACTION_UPDATE);
        updateIntent.putExtra(EXTRA_TOTAL_MILLIS, durationMillis);
        updateIntent.putExtra(EXTRA_PROGRESS_MILLIS, progressMillis);
        sendBroadcast(updateIntent);
    }

    private void onTrackCompleted() {
        playbackState = PlaybackState.Stopped;
        updateNotification();
        MusicPreferences.getInstance(this).setPlayState(false);
        sendBroadcast(new Intent(ACTION_COMPLETION));
        if (!MusicPreferences.getInstance(this).isAudioActive()) {
            int type = MusicPreferences.getInstance(this).getPlayType();
            if (type == 274 || type == 276) {
                skipToNext();
            }
        }
    }

    private void broadcastError() {
        Intent errorIntent = new Intent(ACTION_ERR);
        sendBroadcast(errorIntent);
    }

    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
                .show();
    }

}
