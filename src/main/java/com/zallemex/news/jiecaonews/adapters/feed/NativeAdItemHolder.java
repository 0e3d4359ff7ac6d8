/*
 * Shows a native ad row with a tag line, a cover image and a source line, then logs a display
 * event with the item's id. createView stores the views, including the public adHolderView, and
 * bindData must follow to fill them from one FeedNewsItem. The tag text is the part recolored by
 * read state.
 */
package com.zallemex.news.jiecaonews.adapters.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.skin.manager.SettingsManager;

import java.util.HashMap;

public class NativeAdItemHolder extends FeedItemHolder {
  TextView fromView;
  @Override
  public View createView(Context context) {
    View view = View.inflate(context, R.layout.feed_native_ad_item_layout, null);
    descriptionView = ButterKnife.findById(view, R.id.description);
    iconView = ButterKnife.findById(view, R.id.cover);
    adHolderView = ButterKnife.findById(view, R.id.ad_holder);
    fromView = ButterKnife.findById(view, R.id.from);
    view.setTag(this);
    return view;
  }

  @Override
  public void bindData(Context context, FeedNewsItem data, String from) {
    // A null tag shows an empty description rather than being passed to setText.
    descriptionView.setText(data.tag == null ? "" : data.tag);
    // A blank intro loads no image and shows the default list background. Otherwise the intro is
    // loaded without its query part.
    if (data.intro == null || TextUtils.isEmpty(data.intro.trim())) {
      ImageOptions.display(null, iconView, ImageOptions.coverDefaultOptions());
      iconView.setBackgroundResource(R.drawable.news_list_default);
    } else {
      ImageOptions.display(stripQuery(data.intro), iconView,
          ImageOptions.coverDefaultOptions());
    }

    // A null or empty summary is replaced by a fixed attribution string.
    if (TextUtils.isEmpty(data.summary)) {
      fromView.setText("本广告由示例快讯提供");
    } else {
      fromView.setText(data.summary);
    }

    applyReadState(context, data);
    // The display event is logged on every bind, not once per item.
    reportNativeAdStats(context, data.id);
  }

  @Override
  protected void applyReadTextColor(Context context) {
    descriptionView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_secondary_text_color));
  }

  @Override
  protected void applyUnreadTextColor(Context context) {
    descriptionView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_primary_text_color));
  }

  private void reportNativeAdStats(final Context context, String id) {
    HashMap<String, String> maps = new HashMap<>();
    maps.put("来源", "示例");
    maps.put("类型", "原生");
    maps.put("广告ID", id);
    EventTracker.logEventWithMap(context, "PGC_广告_展示", maps);
  }
}
