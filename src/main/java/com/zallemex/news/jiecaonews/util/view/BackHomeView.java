/*
 * Image button that returns the user to the main screen. A click logs an analytics event, opens
 * MainActivity on its default tab, broadcasts FINISH_SELF_ACTION and finishes the current screen.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.view.activity.MainActivity;

public class BackHomeView extends ImageView {

    /**
     * Broadcast action sent on each click, so receivers registered for it can react when the user
     * returns home.
     */
    public static final String FINISH_SELF_ACTION = "com.zallemex.news.jiecaonews.finish_self_2_main";

    public BackHomeView(Context context) {
        this(context, null);
    }

    public BackHomeView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BackHomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Logger.debug("BackHomeView", "back to MainActivity");
                AnalyticsEvents.logEvent(getContext(), "CLICK_ARTICLE_BACK_BUTTON");
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("tab_default", MainActivity.DEFAULT_TAB_ID);
                getContext().startActivity(intent);
                // The hosting context is then cast to Activity and finished. This view must
                // therefore be inflated with an Activity context, or the click throws
                // ClassCastException.
                getContext().sendBroadcast(new Intent(FINISH_SELF_ACTION));
                ((Activity) getContext()).finish();
            }
        });
    }
}
