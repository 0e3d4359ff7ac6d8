/*
 * Text row for the collection screen. It keeps TextItemView's binding but inflates a layout with a
 * checkbox, and both SelectableItem setters do nothing when no checkbox was found.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.zallemex.news.jiecaonews.R;

public class CollectionTextItemView extends TextItemView implements BaseNewsItemView.SelectableItem {

    public CollectionTextItemView(Context context) {
        super(context);
    }

    @Override
    int getViewType() {
        return TYPE_COLLECTION_TEXT;
    }

    /**
     * Assigned in bindViews from the base constructor, so it must stay without an initializer.
     */
    private CheckBox checkBox;

    @Override
    View createView() {
        return View.inflate(context, R.layout.collection_text_layout, null);
    }


    @Override
    void bindViews(View view) {
        super.bindViews(view);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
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
