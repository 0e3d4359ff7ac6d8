// Stand-in for the Tencent ad SDK splash callback.
package com.qq.e.ads.splash;

public interface SplashADListener {

    void onADPresent();

    void onADDismissed();

    void onNoAD(int code);
}
