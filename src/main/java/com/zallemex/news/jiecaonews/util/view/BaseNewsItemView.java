/*
 * Base holder for news list rows. Its constructor calls getViewType, createView and bindViews in
 * that order, then tags the root with the holder so an adapter can recover it from a reused view
 * and call bind again. These overrides run before any subclass constructor body or field
 * initializer.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.pojo.NewsListItem;

public abstract class BaseNewsItemView {
    public static final int TYPE_NEWS = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_COLLECTION_TEXT = 2;
    public static final int TYPE_COLLECTION_AUDIO = 3;
    ImageView thumbnailView; //列表图片
    ImageView cornerIconView; //左上角显示的图片，如 推荐等
    TextView titleView; //标题view
    TextView descView; //新闻的简介
    TextView seriesView; //专题名
    TextView commentNumView; //评论数量
    protected Context context;
    protected View rootView;
    /**
     * Captured from getViewType during construction; subclasses return one of the TYPE_ constants
     * above.
     */
    protected int viewType;

    public BaseNewsItemView(Context context) {
        this.context = context;
        viewType = getViewType();
        rootView = createView();
        bindViews(rootView);
        rootView.setTag(this);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    protected boolean isEditMode() {
        return editMode;
    }

    /**
     * Read by subclasses in bind, for example to number titles, so a change shows only on the next
     * bind.
     */
    protected boolean editMode;

    public View getRootView(){
        return rootView;
    }

    abstract View createView();

    public abstract void bind(int position, NewsListItem data);

    abstract void bindViews(View view);

    abstract int getViewType();

    /**
     * Implemented by rows that show a selection checkbox, such as the collection rows.
     */
    public interface SelectableItem{
        void setCheckBoxVisibility(int visibility);

        void setChecked(boolean checked);
    }
}
