/*
 * Draws a row of page dots for a ViewFlow: one outlined dot per page, plus a filled dot that
 * slides with the scroll position. setViewFlow must be called before any onScrolled call, because
 * onScrolled reads the flow's width and page count without a null check. When a fade delay is
 * configured, each scroll calls startFadeTask, which keeps the view visible and restarts a
 * background countdown. When the countdown ends, a fade-out animation plays and onAnimationEnd
 * hides the view.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zallemex.news.jiecaonews.R;

public class CircleFlowIndicator extends View implements Animation.AnimationListener, FlowIndicator {

    private static final int STYLE_STROKE = 0;

    private static final int STYLE_FILL = 1;

    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float radius = 6.0f;

    /**
     * Centre-to-centre distance between dots. Three radii leave a gap of one radius, so radius 6
     * gives 18.
     */
    private float spacing = radius * 2 + radius;

    private float strokeWidth = 0.5f;

    /**
     * Roughly milliseconds, since the countdown counts one-millisecond sleeps. Zero or less
     * disables fading.
     */
    private int fadeDelay = 0;

    private Animation fadeAnimation;

    private FadeTask fadeTask;

    private ViewFlow viewFlow;

    /**
     * Horizontal scroll within one pass over all pages, and the width of one page; together they
     * place the filled dot.
     */
    private int scrollOffset = 0;
    private int pageWidth = 0;

    public Animation.AnimationListener animationListener = this;

    private boolean autoFade = false;

    public CircleFlowIndicator(final Context context) {
        super(context);
        applyPaintConfig(-1, -1, STYLE_FILL, STYLE_STROKE);
    }

    public CircleFlowIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by position in the CircleFlowIndicator styleable array, so these
        // indices must follow its order.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);

        final int styleActive = typedArray.getInt(6, STYLE_FILL);
        final int colorFill = typedArray.getColor(0, -1);

        final int styleInactive = typedArray.getInt(5, STYLE_STROKE);
        final int colorStroke = typedArray.getColor(1, 0x44FFFFFF);

        // With no attributes set, radius 4 gives spacing 12 and stroke width 0.5.
        radius = typedArray.getDimension(2, 4f);
        spacing = typedArray.getDimension(7, radius * 2 + radius);
        strokeWidth = typedArray.getDimension(8, 0.5f);

        fadeDelay = typedArray.getInt(4, 0);
        autoFade = typedArray.getBoolean(3, false);
        typedArray.recycle();

        applyPaintConfig(colorFill, colorStroke, styleActive, styleInactive);
    }

    /**
     * The first style applies to the filled, active dot and the second to the outlined, inactive
     * dots. An unknown value falls back to FILL for the active paint and STROKE for the inactive
     * one.
     */
    private void applyPaintConfig(int colorFill, int colorStroke, int styleFill, int styleStroke) {
        switch (styleStroke) {
            case STYLE_FILL:
                paintStroke.setStyle(Paint.Style.FILL);
                break;
            case STYLE_STROKE:
            default:
                paintStroke.setStyle(Paint.Style.STROKE);
                break;
        }
        paintStroke.setColor(colorStroke);

        switch (styleFill) {
            case STYLE_STROKE:
                paintFill.setStyle(Paint.Style.STROKE);
                break;
            case STYLE_FILL:
            default:
                paintFill.setStyle(Paint.Style.FILL);
                break;
        }
        paintFill.setColor(colorFill);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int count = viewFlow != null ? viewFlow.getViewsCount() : 3;
        int width = measureWidth(-2147483200);
        setMinimumWidth(width);

        final int pL = getPaddingLeft();
        final int pT = getPaddingTop();
        float offset = pL + radius;

        for (int iLoop = 0; iLoop < count; iLoop++) {
            canvas.drawCircle(offset + iLoop * spacing, pT + radius, radius, paintStroke);
        }
        // The filled dot moves one spacing per page width scrolled. For example, scrollOffset 540
        // on 1080-wide pages with spacing 18 puts it 9 pixels right of the first dot. Until a page
        // width is known, it stays on the first dot.
        float cx = 0;
        if (pageWidth != 0) {
            cx = (scrollOffset * spacing / pageWidth);
        }
        // Drawn last and enlarged by the stroke width so it covers the outline beneath it.
        canvas.drawCircle(offset + cx, pT + radius, radius + strokeWidth, paintFill);
    }

    @Override
    public void onSwitched(View view, int position) {

    }

    @Override
    public void setViewFlow(ViewFlow view) {
        startFadeTask();
        viewFlow = view;
        // getWidth is 0 until the flow has been laid out, so onDraw keeps the dot at the start
        // until a scroll reads a real width.
        pageWidth = viewFlow.getWidth();
        invalidate();
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        startFadeTask();
        pageWidth = viewFlow.getWidth();
        // The modulo keeps the offset within one cycle of pages: 3 pages of 1080 give 3240, so h
        // 3500 becomes 260. A zero product would make the int modulo throw ArithmeticException,
        // hence the fallback branch.
        if (viewFlow.getViewsCount() * pageWidth != 0) {
            scrollOffset = h % (viewFlow.getViewsCount() * pageWidth);
        } else {
            scrollOffset = h;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            final int count = viewFlow != null ? viewFlow.getViewsCount() : 3;
            // Natural width is every dot's diameter, plus the gaps, plus padding and one pixel.
            // For 3 dots with radius 4 and spacing 12 that is 24 + 2*4 + 1 = 33 before padding.
            float extra = spacing - 2 * radius;
            result = (int) (getPaddingLeft() + getPaddingRight() + ((count * 2) * radius) + ((count - 1) * extra) + 1);
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // One diameter plus vertical padding and one pixel, for example 9 for radius 4 with no
            // padding.
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    public void setFillColor(int color) {
        paintFill.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        paintStroke.setColor(color);
        invalidate();
    }

    private void startFadeTask() {
        // A countdown that is still running is only rewound rather than duplicated. A finished one
        // is replaced by a new task.
        if (fadeDelay > 0) {
            setVisibility(View.VISIBLE);
            if (fadeTask != null) {
                synchronized (fadeTask) {
                    if (fadeTask.running) {
                        fadeTask.reset();
                        return;
                    }
                }
            }
            fadeTask = new FadeTask();
            fadeTask.execute();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    private class FadeTask extends AsyncTask<Void, Void, Void> {

        private int elapsed = 0;
        private volatile boolean running = true;

        /**
         * Locks the same monitor as the counting block, so a reset cannot fall between the
         * increment and the compare.
         */
        public synchronized void reset() {
            elapsed = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Counts one-millisecond sleeps until elapsed reaches fadeDelay. Each reset restarts
            // the count, so the fade starts only after that long with no scroll.
            while (running) {
                try {
                    Thread.sleep(1);
                    synchronized (this) {
                        elapsed++;
                        if (elapsed == fadeDelay) {
                            running = false;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread. The shared listener hides the view once the fade finishes.
            fadeAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            fadeAnimation.setAnimationListener(animationListener);
            startAnimation(fadeAnimation);
        }

    }

}
