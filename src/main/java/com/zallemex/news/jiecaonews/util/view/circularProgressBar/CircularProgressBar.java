/*
 * ProgressBar subclass with no behaviour of its own. Its three constructors pass through, so it
 * can be created in code or inflated from XML with or without a style.
 */
package com.zallemex.news.jiecaonews.util.view.circularProgressBar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Circular indeterminate loading indicator.
 */
public class CircularProgressBar extends ProgressBar {

    public CircularProgressBar(Context context) {
        super(context);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
