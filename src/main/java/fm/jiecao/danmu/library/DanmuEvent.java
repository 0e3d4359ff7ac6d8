/*
 * Message carried over the EventBus between DanmuManager, DanmuView and other subscribers. what
 * holds one of the codes below and data holds its payload, such as a DanmuItem, a list of them or
 * a queue size.
 */
package fm.jiecao.danmu.library;

public class DanmuEvent {

    public static final int ADD_DANMU = 0x03344001;
    public static final int ADD_DANMU_LIST = 0x03344002;
    public static final int CLEAR_DANMUS = 0x03344003;
    public static final int ON_DANMU_SHOWN = 0x03344004;
    public static final int ON_DANMU_HIDDEN = 0x03344005;
    public static final int ON_DANMU_UPDATED = 0x03344006;
    public static final int ON_DANMU_PAUSED = 0x03344007;
    public static final int ON_DANMU_RESUMED = 0x03344009;
    public static final int REQUEST_DANMUS = 0x03344008;



    /**
     * Starts at -1, which matches none of the codes, until setWhat is called.
     */
    public int what = -1;
    public Object data;

    /**
     * The setters return this, so an event can be built and posted in one expression.
     */
    public DanmuEvent setWhat(int what) {
        this.what = what;
        return this;
    }

    public DanmuEvent setData(Object data) {
        this.data = data;
        return this;
    }
}
