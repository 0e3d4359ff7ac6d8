// Stand-in for the Baidu ad SDK feed ad; the stand-in never hands one out.
package com.baidu.mobad.feeds;

import android.view.View;

public interface NativeResponse {

    String getTitle();

    String getIconUrl();

    String getAppPackage();

    String getDesc();

    void handleClick(View view);

    void recordImpression(View view);
}
