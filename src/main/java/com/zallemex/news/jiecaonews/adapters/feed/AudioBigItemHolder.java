/*
 * Builds and fills the large audio row of the feed. createView inflates the layout and stores its
 * child views in the fields shared with FeedItemHolder. bindData then copies one FeedNewsItem into
 * those fields, in this order: title and series text, cover image, player data, recommended
 * marker, bottom bar, lock state and finally the read or unread title color. bindData depends on
 * the fields that createView sets, so createView must run first.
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

public class AudioBigItemHolder extends FeedItemHolder {
  @Override
  public View createView(Context context) {
    View view = View.inflate(context, R.layout.feed_audio_big_item_layout, null);
    titleView = ButterKnife.findById(view, R.id.title);
    seriesNameView = ButterKnife.findById(view, R.id.series_name);
    iconView = ButterKnife.findById(view, R.id.icon);
    playAudioView = ButterKnife.findById(view, R.id.play_audio_view);
    bottomView = ButterKnife.findById(view, R.id.feed_item_bottom_view);
    recommendedView = ButterKnife.findById(view, R.id.recommanded);
    rankNumView = ButterKnife.findById(view, R.id.rank_num);
    lockView = ButterKnife.findById(view, R.id.lock);
    // The holder is kept as the root view's tag, so it can be retrieved from the view with getTag.
    view.setTag(this);
    return view;
  }

  @Override
  public void bindData(Context context, FeedNewsItem data, String from) {
    titleView.setText(data.title == null ? "" : data.title);
    seriesNameView.setText(data.seriesName == null ? "" : data.seriesName);
    // A null or whitespace-only intro loads no image and shows the default list background.
    // Otherwise the view height is adjusted and the intro URL is loaded without its query part.
    if (data.intro == null || TextUtils.isEmpty(data.intro.trim())) {
      ImageOptions.display(null, iconView, ImageOptions.coverDefaultOptions());
      iconView.setBackgroundResource(R.drawable.news_list_default);
    } else {
      iconView.setTag(data.intro);
      adjustImageHeight(context, iconView, data);
      ImageOptions.display(stripQuery(data.intro), iconView,
          ImageOptions.coverDefaultOptions());
    }

    playAudioView.setData(data.toListItem());

    recommendedView.setVisibility(data.isReaded == 1 ? View.VISIBLE : View.INVISIBLE);


    bottomView.bind(data, from);

    updateLockView(data);
    // This runs last, so the title color follows ArticleHistory once all the text is set.
    applyReadState(context, data);
  }

  @Override
  protected void updateLockView(FeedNewsItem t) {
    super.updateLockView(t);
    // A non-playable item leaves the play button's clickable state as it was. For a playable item,
    // a playCount of 1 makes the button clickable only when the article is unlocked, and a
    // playCount of 2 only when the user account is valid. Any other playCount changes nothing.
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
