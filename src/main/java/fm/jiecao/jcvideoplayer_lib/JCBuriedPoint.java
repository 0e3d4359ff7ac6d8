package fm.jiecao.jcvideoplayer_lib;

/**
 * Player events for analytics. Each gets the video title and the video url.
 */
public interface JCBuriedPoint {
    /** Started from the start button. */
    void onStartFromIcon(String videoName, String url);

    /** Started from the thumbnail. */
    void onStartFromThumb(String videoName, String url);

    /** Paused in full screen. */
    void onPauseInFullscreen(String videoName, String url);

    /** Paused. */
    void onPauseVideo(String videoName, String url);

    /** Resumed in full screen. */
    void onResumeInFullscreen(String videoName, String url);

    /** Resumed. */
    void onResumeVideo(String videoName, String url);

    /** Entered full screen. */
    void onEnterFullscreen(String videoName, String url);

    /** Blank area tapped in full screen. */
    void onBlankTapInFullscreen(String videoName, String url);

    /** Blank area tapped. */
    void onBlankTap(String videoName, String url);

    /** Left full screen. */
    void onQuitFullscreen(String videoName, String url);

    /** Seek bar used in full screen. */
    void onSeekInFullscreen(String videoName, String url);

    /** Seek bar used. */
    void onSeek(String videoName, String url);

    /** Played to the end in full screen. */
    void onCompleteInFullscreen(String videoName, String url);

    /** Played to the end. */
    void onComplete(String videoName, String url);
}
