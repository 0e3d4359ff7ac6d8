package fm.jiecao.jcvideoplayer_lib;

/**
 * Player events for analytics. Each gets the video title and the video url.
 */
public interface JCBuriedPoint {
    /** Started from the start button. */
    void a(String videoName, String url);

    /** Started from the thumbnail. */
    void b(String videoName, String url);

    /** Paused in full screen. */
    void c(String videoName, String url);

    /** Paused. */
    void d(String videoName, String url);

    /** Resumed in full screen. */
    void e(String videoName, String url);

    /** Resumed. */
    void f(String videoName, String url);

    /** Entered full screen. */
    void g(String videoName, String url);

    /** Blank area tapped in full screen. */
    void h(String videoName, String url);

    /** Blank area tapped. */
    void i(String videoName, String url);

    /** Left full screen. */
    void j(String videoName, String url);

    /** Seek bar used in full screen. */
    void k(String videoName, String url);

    /** Seek bar used. */
    void l(String videoName, String url);

    /** Played to the end in full screen. */
    void m(String videoName, String url);

    /** Played to the end. */
    void n(String videoName, String url);
}
