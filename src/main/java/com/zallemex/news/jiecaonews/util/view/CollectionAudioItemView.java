/*
 * Audio row for the collection screen. It reuses AudioItemView's binding on a layout that adds a
 * checkbox, which SelectableItem callers show, hide and tick.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;

public class CollectionAudioItemView extends AudioItemView implements BaseNewsItemView.SelectableItem {

    public CollectionAudioItemView(Context context) {
        super(context);
    }

    @Override
    int getViewType() {
        return TYPE_COLLECTION_AUDIO;
    }

    /**
     * Set by bindViews while the base constructor runs. With no initializer that assignment
     * survives, whereas adding one would reset it to null after the base constructor returns.
     */
    private CheckBox checkBox;

    @Override
    View createView() {
        return View.inflate(context, R.layout.collection_audio_layout, null);
    }

    @Override
    void bindViews(View view) {
        // The parent lookup expects collection_audio_layout to carry every id used by audio_item.
        super.bindViews(view);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
    }

    @Override
    public void bind(int position, NewsListItem data) {
        super.bind(position, data);
    }

    @Override
    public void setCheckBoxVisibility(int visibility){
        if(checkBox != null)checkBox.setVisibility(visibility);
    }
    @Override
    public void setChecked(boolean checked){
        if(checkBox != null)checkBox.setChecked(checked);
    }
}
