/*
 * Builds its child views in code and drives one MediaPlayer per view through a state machine. A
 * tap on the start button or the thumbnail moves NORMAL to PREPARING, onPrepared moves it to
 * PLAYING, and further taps toggle PAUSE. Completion, an error or a new url go back to NORMAL
 * through release. A static field tracks the player that last started, so starting any player
 * first releases that one. The TextureView's Surface and the MediaPlayer can appear in either
 * order, and whichever comes second attaches them. A main-looper Runnable refreshes the seek bar
 * and time labels every 500 ms while playing, and an optional static listener gets an analytics
 * event for each user action.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Inline video player: a thumbnail with a start button that plays the url through MediaPlayer on a
 * TextureView. Only one player plays at a time. Full screen moves the view into the activity's
 * content view and back.
 */
public class JCVideoPlayer extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "JCVideoPlayer";

    private static final int STATE_NORMAL = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSE = 3;

    /**
     * Set by prepare and cleared by release, so releaseAllVideos releases at most this one player.
     */
    private static JCVideoPlayer current;
    /**
     * Shared by every player; while null, no events are reported.
     */
    private static JCBuriedPoint jcBuriedPoint;

    /** The thumbnail, shown until playback starts. */
    public ImageView thumbImage;

    private TextureView textureView;
    private ImageView startButton;
    private ProgressBar loadingView;
    private TextView titleView;
    private LinearLayout bottomBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageView fullScreenButton;

    private String url;
    private String title;
    private boolean showTitle;
    private boolean ifFullScreen;
    /**
     * Always one of the four STATE_ constants. updateViews derives every child's visibility from
     * it, together with showTitle and ifFullScreen.
     */
    private int state = STATE_NORMAL;
    private MediaPlayer mediaPlayer;
    /**
     * Made from the TextureView's SurfaceTexture when that becomes available and released when it
     * is destroyed; null in between.
     */
    private Surface surface;
    /**
     * When set, taps in the NORMAL state call this listener instead of starting playback.
     */
    private View.OnClickListener startListener;

    /**
     * Where the view sat before enterFullScreen, so exitFullScreen can restore the same index and
     * layout params; normalParent is null outside full screen.
     */
    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalParams;

    /**
     * Bound to the main looper, so progress updates touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once state leaves PLAYING or the player is gone, so a
            // pause or release also ends the loop. Because max is set to the duration on each
            // tick, seek bar progress is in milliseconds.
            if (mediaPlayer != null && state == STATE_PLAYING) {
                showProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Children are added in z-order: the TextureView at the bottom, then the thumbnail covering
     * it, then the title, start button, spinner and bottom bar on top.
     */
    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        thumbImage = new ImageView(context);
        addView(thumbImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(dp(8), dp(8), dp(8), dp(8));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        startButton = new ImageView(context);
        addView(startButton, new LayoutParams(dp(48), dp(48), Gravity.CENTER));

        loadingView = new ProgressBar(context);
        addView(loadingView, new LayoutParams(dp(40), dp(40), Gravity.CENTER));

        bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        // Black with alpha 0x99, so the video shows through the bar.
        bottomBar.setBackgroundColor(0x99000000);
        currentTimeView = createTimeView(context);
        bottomBar.addView(currentTimeView);
        seekBar = new SeekBar(context);
        // Zero width with weight 1 gives the seek bar all the width that the time labels and the
        // button leave.
        bottomBar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        totalTimeView = createTimeView(context);
        bottomBar.addView(totalTimeView);
        fullScreenButton = new ImageView(context);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        bottomBar.addView(fullScreenButton, new LinearLayout.LayoutParams(dp(40), dp(40)));
        addView(bottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // The view listens to its own clicks too, so a tap outside the children reaches onClick as
        // v == this.
        setOnClickListener(this);
        thumbImage.setOnClickListener(this);
        startButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // The view starts at 00:00, with only the thumbnail and the start button shown.
        resetProgress();
        updateViews();
    }

    private TextView createTimeView(Context context) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(dp(8), 0, dp(8), 0);
        return tv;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 48 dp at density 1.5 gives 72.5, which the cast truncates
        // to 72.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void setJcBuriedPoint(JCBuriedPoint buriedPoint) {
        jcBuriedPoint = buriedPoint;
    }

    /**
     * Stops whichever player is playing.
     */
    public static void releaseAllVideos() {
        if (current != null) {
            current.release();
        }
    }

    /**
     * Sets the video. A different url stops what this view was playing.
     */
    public void setUp(String url, String title, boolean showTitle) {
        // With the same url, current playback continues. TextUtils.equals treats two nulls as
        // equal.
        if (!TextUtils.equals(this.url, url)) {
            release();
        }
        this.url = url;
        this.title = title;
        this.showTitle = showTitle;
        titleView.setText(title);
        updateViews();
    }

    /**
     * A non-null listener is called instead of starting playback.
     */
    public void setStartListener(View.OnClickListener listener) {
        startListener = listener;
    }

    public void setSeekbarOnTouchListener(View.OnTouchListener listener) {
        seekBar.setOnTouchListener(listener);
    }

    /**
     * Stops this player and shows the thumbnail again.
     */
    public void release() {
        // Removes the callback first, so progress ticks stop before the player is released and
        // nulled.
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (current == this) {
            current = null;
        }
        // Puts the view back in its original parent before the thumbnail is shown again.
        if (ifFullScreen) {
            exitFullScreen();
        }
        state = STATE_NORMAL;
        resetProgress();
        updateViews();
    }

    @Override
    public void onClick(View v) {
        // The start button and the thumbnail act as one play/pause toggle keyed on state. Taps
        // during PREPARING do nothing.
        if (v == startButton || v == thumbImage) {
            if (state == STATE_NORMAL) {
                // The listener takes over completely: no analytics event is sent and prepare is
                // not called.
                if (startListener != null) {
                    startListener.onClick(v);
                    return;
                }
                if (jcBuriedPoint != null) {
                    if (v == startButton) {
                        jcBuriedPoint.onStartFromIcon(title, url);
                    } else {
                        jcBuriedPoint.onStartFromThumb(title, url);
                    }
                }
                prepare();
            } else if (state == STATE_PLAYING) {
                if (jcBuriedPoint != null) {
                    if (ifFullScreen) {
                        jcBuriedPoint.onPauseInFullscreen(title, url);
                    } else {
                        jcBuriedPoint.onPauseVideo(title, url);
                    }
                }
                mediaPlayer.pause();
                state = STATE_PAUSE;
                handler.removeCallbacks(progressUpdater);
                updateViews();
            } else if (state == STATE_PAUSE) {
                if (jcBuriedPoint != null) {
                    if (ifFullScreen) {
                        jcBuriedPoint.onResumeInFullscreen(title, url);
                    } else {
                        jcBuriedPoint.onResumeVideo(title, url);
                    }
                }
                mediaPlayer.start();
                state = STATE_PLAYING;
                handler.post(progressUpdater);
                updateViews();
            }
        } else if (v == fullScreenButton) {
            if (ifFullScreen) {
                if (jcBuriedPoint != null) {
                    jcBuriedPoint.onQuitFullscreen(title, url);
                }
                exitFullScreen();
            } else {
                if (jcBuriedPoint != null) {
                    jcBuriedPoint.onEnterFullscreen(title, url);
                }
                enterFullScreen();
            }
        } else if (v == this) {
            if (jcBuriedPoint != null) {
                if (ifFullScreen) {
                    jcBuriedPoint.onBlankTapInFullscreen(title, url);
                } else {
                    jcBuriedPoint.onBlankTap(title, url);
                }
            }
            // A blank tap toggles the controls only while a video is loaded. Both views take the
            // bar's new visibility, so they stay in step until updateViews resets them from state.
            if (state == STATE_PLAYING || state == STATE_PAUSE) {
                int visibility = bottomBar.getVisibility() == VISIBLE ? GONE : VISIBLE;
                bottomBar.setVisibility(visibility);
                startButton.setVisibility(visibility);
            }
        }
    }

    private void prepare() {
        // An empty or null url leaves the state NORMAL, with nothing prepared.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // prepare runs only from NORMAL, where mediaPlayer is null. So if this view is still
        // current, releasing it here just resets its views.
        releaseAllVideos();
        current = this;
        state = STATE_PREPARING;
        updateViews();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(getContext(), Uri.parse(url));
            // If the TextureView is not ready yet, onSurfaceTextureAvailable attaches the surface
            // later.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            // Prepares asynchronously, showing the spinner meanwhile; onPrepared or onError
            // arrives later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + url, e);
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends, with no further tap.
        mp.start();
        state = STATE_PLAYING;
        handler.post(progressUpdater);
        updateViews();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (jcBuriedPoint != null) {
            if (ifFullScreen) {
                jcBuriedPoint.onCompleteInFullscreen(title, url);
            } else {
                jcBuriedPoint.onComplete(title, url);
            }
        }
        // Completion resets the view to the thumbnail and also leaves full screen.
        release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "error " + what + "," + extra + " playing " + url);
        release();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags update the label here; showProgress sets it for the ticker's updates.
        if (fromUser) {
            currentTimeView.setText(formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Holds the ticker, so it does not jump the thumb back while the user drags.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (jcBuriedPoint != null) {
            if (ifFullScreen) {
                jcBuriedPoint.onSeekInFullscreen(title, url);
            } else {
                jcBuriedPoint.onSeek(title, url);
            }
        }
        // Before playback starts, a seek only sends the analytics event. The progress value is in
        // milliseconds because showProgress sets max to the duration.
        if (mediaPlayer != null && (state == STATE_PLAYING || state == STATE_PAUSE)) {
            mediaPlayer.seekTo(seekBar.getProgress());
            // Restarts the ticker stopped in onStartTrackingTouch. In PAUSE the posted run returns
            // without updating, so the labels keep the dragged value.
            handler.post(progressUpdater);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Attaches the surface to a player that is already preparing or playing.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Detaches the surface before releasing it, so the player never draws into a released
        // surface.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reaches here only while this view has focus, which enterFullScreen
        // requests. Other keys, or the back key outside full screen, get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && ifFullScreen) {
            if (jcBuriedPoint != null) {
                jcBuriedPoint.onQuitFullscreen(title, url);
            }
            exitFullScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void enterFullScreen() {
        Activity activity = findActivity(getContext());
        // Full screen needs an activity, to find its content view, and a parent to return to.
        // Without them, the tap only sends the analytics event.
        if (activity == null || !(getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        normalParent = (ViewGroup) getParent();
        // Records the slot before removing the view, because indexOfChild returns -1 after
        // removal.
        normalIndex = normalParent.indexOfChild(this);
        normalParams = getLayoutParams();
        normalParent.removeView(this);
        // Adding the view at full size to android.R.id.content lays it over the activity's own
        // layout.
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ifFullScreen = true;
        // Focus lets the back key reach onKeyDown while in full screen.
        setFocusableInTouchMode(true);
        requestFocus();
        updateViews();
    }

    private void exitFullScreen() {
        ifFullScreen = false;
        setFocusableInTouchMode(false);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Relies on normalParent from enterFullScreen; ifFullScreen becomes true only after that
        // step succeeds.
        normalParent.addView(this, normalIndex, normalParams);
        normalParent = null;
        updateViews();
    }

    private static Activity findActivity(Context context) {
        // Walks the base-context chain, since a wrapped context such as a ContextThemeWrapper is
        // not itself the Activity. Returns null if the chain ends without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void updateViews() {
        // PLAYING and PAUSE count as started: the thumbnail is hidden and the bottom bar shown.
        // The button shows pause only while PLAYING, and while PREPARING the spinner takes its
        // place.
        boolean started = state == STATE_PLAYING || state == STATE_PAUSE;
        thumbImage.setVisibility(started ? GONE : VISIBLE);
        loadingView.setVisibility(state == STATE_PREPARING ? VISIBLE : GONE);
        startButton.setVisibility(state == STATE_PREPARING ? GONE : VISIBLE);
        startButton.setImageResource(state == STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        bottomBar.setVisibility(started ? VISIBLE : GONE);
        // Full screen always shows the title, whatever showTitle says.
        titleView.setVisibility(showTitle || ifFullScreen ? VISIBLE : GONE);
    }

    private void resetProgress() {
        seekBar.setProgress(0);
        currentTimeView.setText(formatTime(0));
        totalTimeView.setText(formatTime(0));
    }

    private void showProgress(int position, int duration) {
        // Sets max before progress, so the position is not clamped to an older, smaller max.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        currentTimeView.setText(formatTime(position));
        totalTimeView.setText(formatTime(duration));
    }

    private static String formatTime(int millis) {
        // Integer division drops the milliseconds: 125400 ms is 125 s, shown as 02:05. Minutes
        // never roll into hours, so 3725000 ms shows as 62:05.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
