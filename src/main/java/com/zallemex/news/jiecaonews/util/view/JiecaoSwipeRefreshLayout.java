/*
 * A pull-to-refresh container that stops claiming a gesture once the finger has moved sideways
 * past the system touch slop, leaving it to horizontally scrolling children.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class JiecaoSwipeRefreshLayout extends SwipeRefreshLayout {
    private int touchSlop;
    private int downX;

    public JiecaoSwipeRefreshLayout(Context context) {
        super(context, null);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public JiecaoSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the down x is kept, truncated to int. Vertical travel is still judged by
                // the superclass.
                this.downX = (int) ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // horizontal drags past the touch slop are left to the children
                if ( Math.abs(this.downX - ev.getX()) > touchSlop ) {
                    // Returning false also skips super for this move. Example: slop 8, down at
                    // 100, move to 109 gives 9 > 8.
                    return false;
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
