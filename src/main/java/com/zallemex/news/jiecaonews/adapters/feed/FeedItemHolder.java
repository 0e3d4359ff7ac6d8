/*
 * Abstract base for the feed row holders. A subclass's createView inflates its layout and assigns
 * only the view fields that layout contains. bindData must run after createView to fill those
 * fields from a FeedNewsItem. The shared helpers null-check the fields that some layouts lack.
 * applyReadState asks ArticleHistory whether the item id was read and calls one of the two color
 * hooks that each subclass supplies.
 */
package com.zallemex.news.jiecaonews.adapters.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.ArticleHistory;
import com.zallemex.news.jiecaonews.util.view.FeedItemBottomView;
import com.zallemex.news.jiecaonews.util.view.LockView;
import com.zallemex.news.jiecaonews.util.view.PlayAudioView;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class FeedItemHolder {



  public abstract View createView(Context context);

  public abstract void bindData(final Context context, FeedNewsItem data, String from);

  protected abstract void applyReadTextColor(Context context);

  protected abstract void applyUnreadTextColor(Context context);


  /**
   * Shared view slots. A field stays null unless the subclass's createView assigns it.
   */
  TextView seriesNameView;
  TextView titleView;
  TextView descriptionView;
  public TextView adHolderView;
  ImageView iconView;
  View recommendedView;
  TextView rankNumView;
  LockView lockView;
  PlayAudioView playAudioView;
  FeedItemBottomView bottomView;

  /**
   * The rank view is made visible and given the number only for layouts that have one. The method
   * returns this so the call can be chained.
   */
  public FeedItemHolder setRankNumber(int rankNumber) {
    if (rankNumView != null) {
      rankNumView.setVisibility(View.VISIBLE);
      rankNumView.setText(String.valueOf(rankNumber));
    }
    return this;
  }

  public static String stripQuery(String url) {
    if (url.contains("?")) {
      return url.substring(0, url.indexOf("?"));
    } else {
      return url;
    }
  }

  // The image size is carried in the URL query as "width_height"; scale the view height to match.
  protected void adjustImageHeight(Context context, ImageView imageView, FeedNewsItem t) {
    String coverUrl = t.coverUrl;
    if (coverUrl.contains("?")) {
      try {
        URL url = new URL(coverUrl);
        String query = url.getQuery();
        if (query != null && !TextUtils.isEmpty(query.trim())) {
          // Given the query "600_400", rs is {"600", "400"}. Any other number of parts leaves the
          // height unchanged.
          String[] rs = query.split("_");
          if (rs != null && rs.length == 2) {
            int baseWidth = Integer.valueOf(rs[0]);
            int baseHeight = Integer.valueOf(rs[1]);
            context.getResources().getDisplayMetrics();
            float ratio = (float) baseHeight / (float) baseWidth;
            // The height is width times height over width, rounded by adding 0.5 and truncating.
            // With 600_400 and a measured width of 300, the ratio is 0.667 and the result is (int)
            // 200.5 = 200.
            int computedHeight = (int) ((ratio * imageView.getMeasuredWidth()) + 0.5f);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height = computedHeight;
            imageView.setLayoutParams(layoutParams);
          }

        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (Exception e) {
        // Any other failure, such as a non-numeric part throwing NumberFormatException, is printed
        // and leaves the height as it was.
        e.printStackTrace();
      }
    }

  }

  /**
   * A null item or a layout without a lock view leaves everything as it is. Otherwise the lock is
   * shown and given the item only when the item is playable, and it is hidden with GONE when it is
   * not.
   */
  protected void updateLockView(FeedNewsItem t) {
    if (t != null && lockView != null) {
      if (t.playable) {
        lockView.setVisibility(View.VISIBLE);
        lockView.setLockValue(t);
      } else {
        lockView.setVisibility(View.GONE);
      }

    }
  }

  /**
   * Picks the secondary text color for items that ArticleHistory records as read and the primary
   * text color for the rest.
   */
  public void applyReadState(Context context, FeedNewsItem t) {
    if(ArticleHistory.getInstance(context).isRead(t.id)) {
      applyReadTextColor(context);
    } else {
      applyUnreadTextColor(context);
    }
  }
}
