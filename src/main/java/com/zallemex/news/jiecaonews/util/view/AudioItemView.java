/*
 * Renders one audio news entry as a list row. The base constructor inflates the audio_item layout
 * through createView and caches its child views through bindViews. bind then fills those views
 * from a NewsListItem and highlights the row whose id matches the currently playing track held in
 * MusicPreferences. It also hands the item to the play button and loads the cover image.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.NewsListItem;
import com.zallemex.news.jiecaonews.service.MusicPreferences;
import com.zallemex.news.jiecaonews.util.ImageOptions;

public class AudioItemView extends BaseNewsItemView {
    /**
     * Assigned from bindViews while the base constructor runs. It has no initializer, so this
     * class's own field setup does not overwrite that assignment.
     */
    PlayAudioView audioPlayView;

    public AudioItemView(Context context) {
        super(context);
    }

    @Override
    View createView() {
        return View.inflate(context, R.layout.audio_item, null);
    }

    @Override
    void bindViews(View view) {
        commentNumView = (TextView) view.findViewById(R.id.news_comment_num_view);
        seriesView = (TextView) view.findViewById(R.id.news_series_view);
        thumbnailView = (ImageView) view.findViewById(R.id.news_list_img);
        audioPlayView = (PlayAudioView) view.findViewById(R.id.btn_audio_play);
        cornerIconView = (ImageView) view.findViewById(R.id.iv_left_corner_icon);
        titleView = (TextView) view.findViewById(R.id.news_title_view);
        descView = (TextView) view.findViewById(R.id.news_des_view);
    }

    @Override
    public void bind(int position, NewsListItem item) {
        // A null lock flag counts as unlocked, and only the value 1 shows the corner icon.
        boolean showIcon = item.getLocked() == null ? false : (item.getLocked() == 1);
        cornerIconView.setVisibility(showIcon ? View.VISIBLE : View.GONE);
        if (showIcon) {
            cornerIconView.setBackgroundResource(R.drawable.ic_tuijian);
        }

        // A null share count is shown as 0, so the text view never receives null.
        String commentNum = "" + (item.getShareNum() == null ? 0 : item.getShareNum().intValue());
        commentNumView.setText(commentNum);
        seriesView.setText(item.getSeriesName() == null ? "" : item.getSeriesName());

        StringBuilder title = new StringBuilder();
        // In edit mode each title gets a 1-based prefix: position 0 with title Foo becomes "1.
        // Foo".
        if (isEditMode()) {
            title.append(position + 1).append(". ");
        }
        title.append(item.getTitle() == null ? "" : item.getTitle());
        titleView.setText(title.toString());

        descView.setText(item.getIntro() == null ? "" : item.getIntro());

        // The playing id is read again on every bind. equals is called on it, so
        // getCurrentPlayingId must not return null.
        String sId = MusicPreferences.getInstance(context).getCurrentPlayingId();
        // bind may run again on the same row, so both branches set the background and all four
        // text colours. Setting them in only one branch would leave a reused row in the other
        // row's colours.
        if (sId.equals(item.getId())) {
            rootView.setBackgroundResource(R.color.grey_a6a6a6);
            seriesView.setTextColor(context.getResources().getColor(android.R.color.white));
            titleView.setTextColor(context.getResources().getColor(android.R.color.white));
            descView.setTextColor(context.getResources().getColor(android.R.color.white));
            commentNumView.setTextColor(context.getResources().getColor(android.R.color.white));
        } else {
            rootView.setBackgroundResource(R.drawable.list_selector);
            seriesView.setTextColor(context.getResources().getColor(R.color.grey_666));
            titleView.setTextColor(context.getResources().getColor(android.R.color.black));
            descView.setTextColor(context.getResources().getColor(android.R.color.black));
            commentNumView.setTextColor(context.getResources().getColor(R.color.grey_666));
        }

        audioPlayView.setData(item);
        ImageOptions.displayDefault(item.getCoverUrl(), thumbnailView);
    }

    @Override
    int getViewType() {
        return TYPE_AUDIO;
    }


}
