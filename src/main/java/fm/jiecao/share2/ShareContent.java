/*
 * Plain holder for what to share: title, text, link, source, description and three image sources,
 * which are a resource id, a local path and a URL. All fields are public and set by the
 * constructor except useCache.
 */
package fm.jiecao.share2;

import java.io.Serializable;

public class ShareContent implements Serializable {

    public String title;
    public String text;
    public String url;
    /**
     * Boxed, so null can mean no resource image.
     */
    public Integer imageResId;
    public String imagePath;
    public String imageUrl;
    public int platformType;
    public String source;
    public String description;
    /**
     * The constructor does not set this, so it stays false unless assigned.
     */
    public boolean useCache = false;

    public ShareContent(String title, String text, String url, Integer imageResId, String imagePath, String imageUrl, int platformType, String source, String description) {
        this.title = title;
        this.text = text;
        this.url = url;
        this.imageResId = imageResId;
        this.imagePath = imagePath;
        this.imageUrl = imageUrl;
        this.platformType = platformType;
        this.source = source;
        this.description = description;
    }
}
