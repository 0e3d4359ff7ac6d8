package com.zallemex.news.jiecaonews.util.view;

import android.view.View;

/**
 * Page indicator that follows a ViewFlow.
 */
public interface FlowIndicator {
    void onSwitched(View view, int position);

    void setViewFlow(ViewFlow view);

    void onScrolled(int h, int v, int oldh, int oldv);
}
