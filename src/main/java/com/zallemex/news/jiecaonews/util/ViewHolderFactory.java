/*
 * Picks the row holder for a list item type and reuses the holder tagged on the recycled row when
 * its class matches. Each type has one holder class, and an unknown type gives null. The plain
 * text and audio cases refuse the collection variants, so a row built for a collection list is
 * never rebound as a plain row.
 */
package com.zallemex.news.jiecaonews.util;

import android.app.Activity;
import android.view.View;

import com.zallemex.news.jiecaonews.util.view.AudioItemView;
import com.zallemex.news.jiecaonews.util.view.BaseNewsItemView;
import com.zallemex.news.jiecaonews.util.view.CollectionAudioItemView;
import com.zallemex.news.jiecaonews.util.view.CollectionTextItemView;
import com.zallemex.news.jiecaonews.util.view.TextItemView;

/**
 * Returns the holder tagged on convertView when it is of the requested type, otherwise a new one;
 * null for an unknown type.
 */
public class ViewHolderFactory {

    public static BaseNewsItemView create(int type, View convertView, Activity activity) {
        // A null convertView makes tag null, and instanceof is false for null, so every branch
        // then falls through to building a new holder.
        Object tag = convertView == null ? null : convertView.getTag();
        switch (type) {
            case BaseNewsItemView.TYPE_NEWS:
                // Without the second check, a CollectionTextItemView tag would pass the first
                // instanceof test whenever it is also a TextItemView, and it would be returned for
                // TYPE_NEWS.
                if (tag instanceof TextItemView && !(tag instanceof CollectionTextItemView)) {
                    return (BaseNewsItemView) tag;
                }
                return new TextItemView(activity);
            case BaseNewsItemView.TYPE_AUDIO:
                if (tag instanceof AudioItemView && !(tag instanceof CollectionAudioItemView)) {
                    return (BaseNewsItemView) tag;
                }
                return new AudioItemView(activity);
            case BaseNewsItemView.TYPE_COLLECTION_TEXT:
                if (tag instanceof CollectionTextItemView) {
                    return (BaseNewsItemView) tag;
                }
                return new CollectionTextItemView(activity);
            case BaseNewsItemView.TYPE_COLLECTION_AUDIO:
                if (tag instanceof CollectionAudioItemView) {
                    return (BaseNewsItemView) tag;
                }
                return new CollectionAudioItemView(activity);
            default:
                return null;
        }
    }
}
