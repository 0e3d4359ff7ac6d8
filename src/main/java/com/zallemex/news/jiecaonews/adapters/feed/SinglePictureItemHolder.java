/*
 * Builds and fills a feed row with one picture next to the title. createView inflates the layout
 * and stores its views. bindData then sets the title and series text and the picture, with a
 * fallback when the intro is blank. It then sets the recommended marker and the bottom bar, and
 * finishes with the lock state and the read or unread title color.
 */
package com.zallemex.news.jiecaonews.adapters.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.skin.manager.SettingsManager;

public class SinglePictureItemHolder extends FeedItemHolder {

  private int currentPosition;

  @Override
  public View createView(Context context) {
    View view = View.inflate(context, R.layout.feed_single_picture_item_layout, null);
    titleView = ButterKnife.findById(view, R.id.title);
    seriesNameView = ButterKnife.findById(view, R.id.series_name);
    iconView = ButterKnife.findById(view, R.id.icon);
    bottomView = ButterKnife.findById(view, R.id.feed_item_bottom_view);
    recommendedView = ButterKnife.findById(view, R.id.recommanded);
    rankNumView = ButterKnife.findById(view, R.id.rank_num);
      lockView = ButterKnife.findById(view, R.id.lock);
    view.setTag(this);
    return view;
  }

  @Override
  public void bindData(Context context, FeedNewsItem data, String from) {
    // Null title and series name are shown as empty strings.
    titleView.setText(data.title == null ? "" : data.title);
    seriesNameView.setText(data.seriesName == null ? "" : data.seriesName);
    // A null or whitespace-only intro loads nothing and uses the default list background.
    // Otherwise the intro URL is loaded without its query.
    if (data.intro == null || TextUtils.isEmpty(data.intro.trim())) {
      ImageOptions.display(null, iconView, ImageOptions.coverDefaultOptions());
      iconView.setBackgroundResource(R.drawable.news_list_default);
    } else {
      ImageOptions.display(stripQuery(data.intro), iconView,
          ImageOptions.coverDefaultOptions());
    }

    // The marker is shown only when isReaded equals 1. INVISIBLE keeps its space in the layout
    // either way.
    recommendedView.setVisibility(data.isReaded == 1 ? View.VISIBLE : View.INVISIBLE);
    bottomView.bind(data, from);
    // The lock is shown only for playable items, as FeedItemHolder decides.
    updateLockView(data);
    applyReadState(context, data);
  }

  @Override
  protected void applyReadTextColor(Context context) {
    titleView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_secondary_text_color));
  }

  @Override
  protected void applyUnreadTextColor(Context context) {
    titleView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_primary_text_color));
  }

  private static final String TAG = SinglePictureItemHolder.class
      .getSimpleName();
}
