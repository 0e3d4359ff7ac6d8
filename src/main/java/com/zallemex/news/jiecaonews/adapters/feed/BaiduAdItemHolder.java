/*
 * Shows a native ad row. bindData fills it only when the item is a FeedAdItem and does nothing for
 * other types. The tag and cover image are filled in and each attached ad object present is told
 * that the row was shown. A display event is then logged through EventTracker. The root view is
 * kept from createView because the ad objects receive the whole row rather than a single child.
 */
package com.zallemex.news.jiecaonews.adapters.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.FeedAdItem;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.skin.manager.SettingsManager;

import java.util.HashMap;

public class BaiduAdItemHolder extends FeedItemHolder {
  /**
   * The root view set in createView; bindData passes it to the impression and exposure calls.
   */
  View rootView;
  TextView fromView;

  @Override
  public View createView(Context context) {
    View view = View.inflate(context, R.layout.feed_baidu_ad_item_layout, null);
    descriptionView = ButterKnife.findById(view, R.id.description);
    iconView = ButterKnife.findById(view, R.id.cover);
    fromView = ButterKnife.findById(view, R.id.from);
    view.setTag(this);
    rootView = view;
    return view;
  }

  @Override
  public void bindData(Context context, FeedNewsItem data, String from) {
    // For any other item type the views keep whatever an earlier bind put in them.
    if (data instanceof FeedAdItem) {
      FeedAdItem adItem = (FeedAdItem) data;
      descriptionView.setText(adItem.tag == null ? "" : adItem.tag);
      // A blank intro falls back to the default list background, and a present intro is loaded
      // without its query part.
      if (adItem.intro == null || TextUtils.isEmpty(adItem.intro.trim())) {
        ImageOptions.display(null, iconView, ImageOptions.coverDefaultOptions());
        iconView.setBackgroundResource(R.drawable.news_list_default);
      } else {
        iconView.setTag(adItem.intro);
        ImageOptions.display(stripQuery(adItem.intro), iconView,
            ImageOptions.coverDefaultOptions());
      }
      // Each of the two ad objects is notified only when it is non-null, so an item may trigger
      // one, both or neither.
      if (adItem.nativeResponse != null){
        adItem.nativeResponse.recordImpression(rootView);
      }

      // A null or empty summary is replaced by a fixed attribution string.
      if (TextUtils.isEmpty(data.summary)) {
        fromView.setText("本广告由示例快讯提供");
      } else {
        fromView.setText(data.summary);
      }

      if (((FeedAdItem) data).nativeAdData != null) {
        ((FeedAdItem) data).nativeAdData.onExposured(rootView);
      }

      applyReadState(context, data);
      // The event is logged on every bind, so rebinding the same row logs it again.
      reportBaiduAdStats(context);
    }
  }

  @Override
  protected void applyReadTextColor(Context context) {
    descriptionView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_secondary_text_color));
  }

  @Override
  protected void applyUnreadTextColor(Context context) {
    descriptionView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_primary_text_color));
  }

  private void reportBaiduAdStats(final Context context) {
    HashMap<String, String> maps = new HashMap<>();
    maps.put("来源", "百度");
    maps.put("类型", "原生");
    maps.put("广告ID", "YOUR_BAIDU_AD_ID");
    EventTracker.logEventWithMap(context, "PGC_广告_展示", maps);
  }
}
