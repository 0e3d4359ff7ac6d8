/*
 * Relative layout that intercepts every touch event, starting with ACTION_DOWN. Its children
 * therefore never receive touches, and all input goes to this layout's own onTouchEvent and
 * listeners.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchBlockLayout extends RelativeLayout {
    public TouchBlockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchBlockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchBlockLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //我就是拦截了！！！
        return true;
    }
}
