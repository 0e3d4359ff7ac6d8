// Stand-in for the Baidu ad SDK feed loader: answers every request with no ad, on the main looper.
package com.baidu.mobad.feeds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BaiduNative {

    private final BaiduNativeNetworkListener listener;

    public BaiduNative(Context context, String adId, BaiduNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void makeRequest(RequestParameters parameters) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeFail(NativeErrorCode.LOAD_AD_FAILED);
            }
        });
    }

    public interface BaiduNativeNetworkListener {

        void onNativeLoad(List<NativeResponse> items);

        void onNativeFail(NativeErrorCode reason);
    }
}
