// Stand-in for the Tencent ad SDK feed loader: answers every load with no ad, on the main looper.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class NativeAD {

    private final NativeAdListener listener;

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAD(int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(501);
            }
        });
    }

    public interface NativeAdListener {

        void onADLoaded(List<NativeADDataRef> list);

        void onADStatusChanged(NativeADDataRef ad);

        void onNoAD(int code);
    }
}
