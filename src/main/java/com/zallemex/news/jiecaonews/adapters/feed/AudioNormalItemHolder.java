/*
 * Builds and fills the compact audio row of the feed, which has a round icon and a separate play
 * button. createView inflates the layout and fills the shared FeedItemHolder fields, and bindData
 * must run afterwards to copy in one FeedNewsItem. bindData sets the text and icon, hands the item
 * to the play button as a list item, and sets the recommended marker and the bottom bar. It then
 * updates the lock and play clickability and finally applies the read or unread title color.
 */
package com.zallemex.news.jiecaonews.adapters.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.LockedArticles;
import com.skin.manager.SettingsManager;

public class AudioNormalItemHolder extends FeedItemHolder {
  @Override
  public View createView(Context context) {
    View view = View.inflate(context, R.layout.feed_audio_normal_item_layout, null);
    seriesNameView = ButterKnife.findById(view, R.id.series_name);
    titleView = ButterKnife.findById(view, R.id.title);
    lockView = ButterKnife.findById(view, R.id.lock);
    iconView = ButterKnife.findById(view, R.id.icon);
    bottomView = ButterKnife.findById(view, R.id.feed_item_bottom_view);
    recommendedView = ButterKnife.findById(view, R.id.recommanded);
    playAudioView = ButterKnife.findById(view, R.id.btn_audio_play);
    rankNumView = ButterKnife.findById(view, R.id.rank_num);
    // The holder is kept on the root view so it can be retrieved from the view with getTag.
    view.setTag(this);
    return view;
  }

  @Override
  public void bindData(final Context context, FeedNewsItem data, String from) {
    titleView.setText(data.title == null ? "" : data.title);
    seriesNameView.setText(data.seriesName == null ? "" : data.seriesName);
    // The tag is set on every bind, including when intro is null.
    iconView.setTag(data.intro);
    // A blank or null intro falls back to the round default icon background instead of loading an
    // image.
    if (data.intro == null || TextUtils.isEmpty(data.intro.trim())) {
      ImageOptions.display(null, iconView, ImageOptions.coverDefaultOptions());
      iconView.setBackgroundResource(R.drawable.round_icon_default);
    } else {
      ImageOptions.display(stripQuery(data.intro), iconView,
          ImageOptions.coverDefaultOptions());
    }

    playAudioView.setData(data.toListItem());

    recommendedView.setVisibility(data.isReaded == 1 ? View.VISIBLE : View.INVISIBLE);
    bottomView.bind(data, from);
    updateLockView(data);
    applyReadState(context, data);
  }

  @Override
  protected void updateLockView(FeedNewsItem t) {
    super.updateLockView(t);
    // The play button is gated only for playable items. With playCount 1 it needs the article
    // unlocked, with 2 it needs a valid user account, and any other count leaves its clickability
    // unchanged.
    if (t.playable) {
      if (t.playCount == 1) {
        if (LockedArticles.isArticleUnlocked(t.id)) {
          playAudioView.setClickable(true);
        } else {
          playAudioView.setClickable(false);
        }
      } else if (t.playCount == 2) {
        if (AccountManager2.getUserAccount(JieCaoApplication.getAppContext()).isValid()) {
          playAudioView.setClickable(true);
        } else {
          playAudioView.setClickable(false);
        }
      }
    }
  }

  @Override
  protected void applyReadTextColor(Context context) {
    titleView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_secondary_text_color));
  }

  @Override
  protected void applyUnreadTextColor(Context context) {
    titleView.setTextColor(SettingsManager.getInstance().getResourceManager().getColor(context, R.color.sk_primary_text_color));
  }
}
