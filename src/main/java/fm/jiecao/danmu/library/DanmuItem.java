package fm.jiecao.danmu.library;

/**
 * One danmu: its text, optional avatar, the path it travels and its timing in milliseconds.
 */
public class DanmuItem {
    public int id;
    public String text;
    public String avatarUrl;
    public int startX;
    public int endX;
    public int startY;
    public int endY;
    public long duration;
    public long delay = 0;
}
