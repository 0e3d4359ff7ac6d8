/*
 * Feed entry that carries an ad object from one of two ad SDKs and forwards taps to whichever one
 * is set.
 */
package com.zallemex.news.jiecaonews.pojo;

import android.view.View;

import com.baidu.mobad.feeds.NativeResponse;
import com.qq.e.ads.nativ.NativeADDataRef;

public class FeedAdItem extends FeedNewsItem {
    public NativeResponse nativeResponse;
    public NativeADDataRef nativeAdData;

    /**
     * Prefers nativeResponse when both are set, and does nothing when neither is set.
     */
    public void clickAd(View view) {
        if (nativeResponse != null) {
            nativeResponse.handleClick(view);
        } else if (nativeAdData != null) {
            nativeAdData.onClicked(view);
        }
    }
}
