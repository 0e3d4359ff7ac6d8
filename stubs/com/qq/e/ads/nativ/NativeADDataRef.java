// Stand-in for the Tencent ad SDK feed ad; the stand-in never hands one out.
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {

    boolean isAPP();

    String getTitle();

    String getIconUrl();

    String getImgUrl();

    String getDesc();

    void onClicked(View view);

    void onExposured(View view);
}
