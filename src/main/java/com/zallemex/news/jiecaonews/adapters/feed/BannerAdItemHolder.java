/*
 * Shows a banner ad as a single image and logs a display event tagged with the item id. The row
 * has no text, so the read and unread color hooks are empty, and applyReadState only queries the
 * history.
 */
package com.zallemex.news.jiecaonews.adapters.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;

import java.util.HashMap;

public class BannerAdItemHolder extends FeedItemHolder {


  @Override
  public View createView(Context context) {
    View view = View.inflate(context, R.layout.feed_banner_ad_item_layout, null);
    iconView = ButterKnife.findById(view, R.id.image);
    view.setTag(this);
    return view;
  }

  @Override
  public void bindData(Context context, FeedNewsItem data, String from) {
    // A blank intro hides the image entirely with GONE, which collapses the row, rather than
    // showing a default.
    if (data.intro == null || TextUtils.isEmpty(data.intro.trim())) {
      iconView.setVisibility(View.GONE);
    } else {
      iconView.setVisibility(View.VISIBLE);
      ImageOptions.display(stripQuery(data.intro), iconView,
          ImageOptions.coverDefaultOptions());
    }

    applyReadState(context, data);
    reportBannerAdStats(context, data.id);
  }

  /**
   * The banner has no text views, so there is nothing to recolor.
   */
  @Override
  protected void applyReadTextColor(Context context) {
  }

  @Override
  protected void applyUnreadTextColor(Context context) {
  }

  /**
   * Each bind logs one display event whose ad id entry is the item's id.
   */
  private void reportBannerAdStats(final Context context, String id) {
    HashMap<String, String> maps = new HashMap<>();
    maps.put("来源", "示例");
    maps.put("类型", "通栏");
    maps.put("广告ID", id);
    EventTracker.logEventWithMap(context, "PGC_广告_展示", maps);
  }

}
