/*
 * Row holder for text news items. BaseNewsItemView calls createView and bindViews to inflate and
 * look up the row's widgets. bind then fills those widgets from a NewsListItem, and getViewType
 * reports TYPE_NEWS, which ViewHolderFactory matches for reuse.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.util.ImageOptions;

/**
 * List row for a text news item: the shared item fields without the audio button.
 */
public class TextItemView extends BaseNewsItemView {

    public TextItemView(Context context) {
        super(context);
    }

    @Override
    View createView() {
        return View.inflate(context, R.layout.text_item, null);
    }

    @Override
    void bindViews(View view) {
        commentNumView = (TextView) view.findViewById(R.id.news_comment_num_view);
        seriesView = (TextView) view.findViewById(R.id.news_series_view);
        thumbnailView = (ImageView) view.findViewById(R.id.news_list_img);
        cornerIconView = (ImageView) view.findViewById(R.id.iv_left_corner_icon);
        titleView = (TextView) view.findViewById(R.id.news_title_view);
        descView = (TextView) view.findViewById(R.id.news_des_view);
    }

    @Override
    public void bind(int position, NewsListItem item) {
        // Only a locked value of exactly 1 shows the corner icon. Null or any other value hides it
        // with GONE.
        boolean showIcon = item.getLocked() != null && item.getLocked() == 1;
        cornerIconView.setVisibility(showIcon ? View.VISIBLE : View.GONE);
        if (showIcon) {
            cornerIconView.setBackgroundResource(R.drawable.ic_tuijian);
        }
        // The count shown is the share number, with 0 when it is null. The value is concatenated
        // into a String because setText with an int would be read as a resource id.
        commentNumView.setText("" + (item.getShareNum() == null ? 0 : item.getShareNum().intValue()));
        seriesView.setText(item.getSeriesName() == null ? "" : item.getSeriesName());
        titleView.setText(item.getTitle() == null ? "" : item.getTitle());
        descView.setText(item.getIntro() == null ? "" : item.getIntro());
        ImageOptions.displayDefault(item.getCoverUrl(), thumbnailView);
    }

    @Override
    int getViewType() {
        return TYPE_NEWS;
    }
}
