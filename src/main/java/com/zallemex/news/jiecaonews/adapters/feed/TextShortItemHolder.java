/*
 * Builds and fills a short text row whose main text comes from the item's tag, with no image.
 * createView stores the content, series, bottom bar, marker, rank and lock views. bindData fills
 * them and applies the read color to the content text rather than to a title.
 */
package com.zallemex.news.jiecaonews.adapters.feed;

import android.content.Context;
import android.text.Html;
import android.view.View;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.skin.manager.SettingsManager;

public class TextShortItemHolder extends FeedItemHolder {

  @Override
  public View createView(Context context) {
    View view = View.inflate(context, R.layout.feed_text_short_item_layout, null);
    descriptionView = ButterKnife.findById(view, R.id.content);
    seriesNameView = ButterKnife.findById(view, R.id.series_name);
    bottomView = ButterKnife.findById(view, R.id.feed_item_bottom_view);
    recommendedView = ButterKnife.findById(view, R.id.recommanded);
    rankNumView = ButterKnife.findById(view, R.id.rank_num);
    lockView = ButterKnife.findById(view, R.id.lock);
    view.setTag(this);
    return view;
  }

  @Override
  public void bindData(Context context, FeedNewsItem data, String from) {
    // The tag is parsed as HTML and only its plain text is shown. A null tag shows an empty
    // string.
    descriptionView.setText(data.tag == null ? "" : Html.fromHtml(data.tag).toString());
    seriesNameView.setText(data.seriesName);
    recommendedView.setVisibility(data.isReaded == 1 ? View.VISIBLE : View.INVISIBLE);
    // The item's intro is attached to the bottom bar as its tag before the bar is bound.
    bottomView.setTag(data.intro);
    bottomView.bind(data, from);

    updateLockView(data);
    applyReadState(context, data);
  }


  @Override
  protected void applyReadTextColor(Context context) {
    // Here the read and unread colors apply to the content text, since this layout has no title
    // view.
    descriptionView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_secondary_text_color));
  }

  @Override
  protected void applyUnreadTextColor(Context context) {
    descriptionView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_primary_text_color));
  }
}
