/*
 * Horizontally scrolling tab strip bound to a ViewPager. setViewPager, which needs an adapter,
 * builds one single-line TextView tab per page and installs an internal page listener. As pages
 * scroll, that listener records page and offset, blends the indicator color when the adapter
 * implements TabStyleProvider, keeps the strip scrolled to the tab and redraws. onDraw then slides
 * an underline between the current and next tab. A bitmask marks tabs that show a white badge dot,
 * drawn over the children in dispatchDraw.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;

/**
 * 彩色渐变滚动条
 */
public class RainbowPagerTabStrip extends HorizontalScrollView {

    /**
     * When the ViewPager's adapter implements this, each page supplies its indicator color and its
     * tab background resource.
     */
    public interface TabStyleProvider {
        int getIndicatorColor(int position);

        int getTabBackground(int position);
    }

    private final LinearLayout tabContainer;

    private ViewPager viewPager;

    private int pageCount;

    private int indicatorColor;

    private ViewPager.OnPageChangeListener pageChangeListener;

    private ViewPager.OnPageChangeListener internalPageListener = new InternalPageListener();

    /**
     * Pixel width shared by every tab, replaced by the attribute at index 0 in the constructor.
     */
    private int tabWidth = 100;

    /**
     * Page the indicator starts from, updated by onPageScrolled and once after the first layout.
     */
    private int currentPosition = 0;

    /**
     * Pixels subtracted from the target tab's left edge when scrolling, so that tab sits this far
     * in from the strip's left edge.
     */
    private int scrollPadding = 52;

    /**
     * Last scroll position applied; scrollToTab skips scrollTo when the new target equals it.
     */
    private int lastScrollX = 0;

    private int tabPadding = 24;

    private int tabTextSize = 32;

    /**
     * Fraction from 0 to 1 of the way from currentPosition toward the next page, as reported by
     * onPageScrolled.
     */
    private float positionOffset = 0;

    private int indicatorHeight = 6;

    private int indicatorWidth = 60;

    private int badgeRadius = 10;

    /**
     * Bit n set means tab n shows a badge; as an int it has bits for positions 0 to 31.
     */
    private int badgeMask = 0;

    private final Paint indicatorPaint;

    private Paint badgePaint;

    /**
     * One LayoutParams instance is reused for every tab added in addTabView.
     */
    private final LinearLayout.LayoutParams tabLayoutParams;

    private ArgbEvaluator colorEvaluator;

    /**
     * Screen width in pixels, the divisor that turns scrolled pixels into a color blend fraction.
     */
    private int screenWidth;

    public RainbowPagerTabStrip(Context context) {
        this(context, null);
    }

    public RainbowPagerTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RainbowPagerTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // setFillViewport stretches the tab row to at least the strip's width.
        // setWillNotDraw(false) is needed because a ViewGroup otherwise skips onDraw, where the
        // indicator is painted.
        setFillViewport(true);
        setWillNotDraw(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RainbowPagerTabStrip);
        try {
            tabTextSize = a.getDimensionPixelSize(1, tabTextSize);
            tabWidth = a.getDimensionPixelSize(0, tabWidth);
            // The indicator spans 60% of a tab: a 100px tab gives a 60px line.
            indicatorWidth = (int) (tabWidth * 0.6f);
        } finally {
            a.recycle();
        }

        colorEvaluator = new ArgbEvaluator();
        screenWidth = dm.widthPixels;

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Wrap-content width lets the row grow wider than the screen so the scroll view can scroll
        // it.
        tabContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tabContainer);

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        int pageMask = 1 << pageCount;

        badgePaint = new Paint();
        badgePaint.setAntiAlias(true);
        badgePaint.setStyle(Paint.Style.FILL);
        badgePaint.setColor(Color.WHITE);

        tabLayoutParams = new LinearLayout.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        tabLayoutParams.bottomMargin = 16;
    }

    /**
     * isHide 0 sets bit npos and any other value clears it; for example, npos 2 on mask 0 gives
     * 0b100, a dot on the third tab. setViewPager must have bound a pager with an adapter, and
     * npos must lie in 0..count-1.
     */
    public void setBadge(int npos, int isHide) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            throw new IllegalStateException(
                    "ViewPager does not have adapter instance.");
        }
        if (npos < 0 || npos > viewPager.getAdapter().getCount() - 1) {
            throw new IllegalArgumentException(
                    "Show badge position invalid.");
        }
        if (isHide == 0) {
            badgeMask = badgeMask | (1 << npos);
        } else {
            badgeMask = badgeMask & (~(1 << npos));
        }
        invalidate();
    }

    public void clearBadges() {
        badgeMask = 0;
        invalidate();
    }

    public void setViewPager(ViewPager pager) {

        viewPager = pager;

        if (pager.getAdapter() == null) {
            throw new IllegalStateException(
                    "ViewPager does not have adapter instance.");
        }

        // Any listener previously set on the pager is replaced. From now on,
        // setOnPageChangeListener is the way to receive page callbacks.
        pager.setOnPageChangeListener(internalPageListener);

        if (viewPager.getAdapter() instanceof TabStyleProvider) {
            // Starts with page 0's color; while scrolling, getBlendedColor supplies later colors.
            indicatorColor = ((TabStyleProvider) pager
                    .getAdapter()).getIndicatorColor(0);
        }

        // Old badges refer to the previous adapter's positions, so they are cleared whenever a
        // pager is bound.
        badgeMask = 0;

        populateTabs();
    }

    private void populateTabs() {

        tabContainer.removeAllViews();

        // pageCount caches the adapter count. Adapter changes are picked up only when setViewPager
        // runs again.
        pageCount = viewPager.getAdapter().getCount();

        for (int i = 0; i < pageCount; i++) {
            // getPageTitle must return non-null for every page, since toString is called on it.
            addTab(i, viewPager.getAdapter().getPageTitle(i).toString());
        }

        updateTabStyles();

        // Tab left edges are known only after layout, so the first scroll to the pager's current
        // item waits for a global layout. The listener removes itself so it runs once; below API
        // 16 only the older removal method name exists.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT < 16) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                currentPosition = viewPager.getCurrentItem();

                scrollToTab(currentPosition, 0);
            }
        });
    }

    private void addTab( final int position, String title) {

        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setTextSize(tabTextSize);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();

        addTabView(position, tab);
    }

    private void addTabView( final int position, View tabView) {

        tabView.setFocusable(true);
        if (viewPager.getAdapter() instanceof TabStyleProvider) {
            int backgroundRes = ((TabStyleProvider) viewPager.getAdapter()).getTabBackground(position);
            tabView.setBackgroundResource(backgroundRes);
            // Background and text color are also registered with the skin manager for this tab
            // view.
            com.skin.manager.attr.DynamicAttrBuilder styler = new com.skin.manager.attr.DynamicAttrBuilder(getContext(), tabView);
            styler.add(com.skin.manager.attr.AttrType.BACKGROUD, backgroundRes);
            styler.add(com.skin.manager.attr.AttrType.TEXT_COLOR, R.drawable.sk_rainbow_tab_text_color);
            // When styles are provided, the Context must be an instance of com.skin.manager.listener.IDynamicNewView, or this
            // cast throws ClassCastException.
            com.skin.manager.SettingsManager.getInstance().dynamicAddView((com.skin.manager.listener.IDynamicNewView) getContext(), styler.build());
        }

        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a tab jumps the pager to that page and restyles the tabs at once.
                viewPager.setCurrentItem(position);
                updateTabStyles();
            }
        });

        tabView.setPadding(tabPadding, 0, tabPadding, 0);

        if (tabWidth != 0) {
            tabLayoutParams.width = tabWidth;
        }

        tabContainer.addView(tabView, position, tabLayoutParams);
    }

    /**
     * Applies tabTextSize as pixels, replacing the sp-based size set in addTab. Only the tab for
     * the pager's current item is disabled, so a state-aware text color can set it apart.
     */
    private void updateTabStyles() {

        for (int i = 0; i < pageCount; i++) {

            View v = tabContainer.getChildAt(i);

            if (v instanceof TextView) {

                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);

                tab.setEnabled(i != viewPager.getCurrentItem());
            }
        }
    }

    /**
     * The target is the tab's left edge plus the pixel offset, minus scrollPadding except for the
     * first tab at rest. For example, tab 3 at left 300 with offset 0 gives 300 - 52 = 248, while
     * tab 0 at offset 0 gives 0. With no tabs it returns early.
     */
    private void scrollToTab(int tabPosition, int positionOffset) {

        final int tabCount = pageCount;

        if (tabCount == 0) {
            return;
        }

        View selectedChild = tabContainer.getChildAt(tabPosition);

        int newScrollX = selectedChild.getLeft() + positionOffset;

        if (tabPosition > 0 || positionOffset > 0) {
            newScrollX -= scrollPadding;
        }

        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Without tabs, getChildAt would return null, so nothing is drawn then or in the layout
        // editor.
        if (isInEditMode() || pageCount == 0) {
            return;
        }

        final int height = getHeight();

        indicatorPaint.setColor(indicatorColor);

        View currentTab = tabContainer.getChildAt(currentPosition);

        // The inset centers the indicator in the tab and is reused for the next tab. With 100px
        // tabs and a 60px indicator the inset is 20, so a tab at 0..100 draws 20..80. At offset
        // 0.5 toward the next tab (120..180), the line spans 70..130.
        int indicatorInset = (currentTab.getWidth() - indicatorWidth) / 2;

        float lineLeft = currentTab.getLeft() + indicatorInset;
        float lineRight = currentTab.getRight() - indicatorInset;

        if (positionOffset > 0f && currentPosition < pageCount - 1) {

            View nextTab = tabContainer.getChildAt(currentPosition + 1);
            float nextTabLeft = nextTab.getLeft() + indicatorInset;
            float nextTabRight = nextTab.getRight() - indicatorInset;

            lineLeft = (positionOffset * nextTabLeft) + ((1f - positionOffset) * lineLeft);
            lineRight = (positionOffset * nextTabRight) + ((1f - positionOffset) * lineRight);
        }

        // The line fills the bottom indicatorHeight pixels of the strip.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Badges are drawn after the children so the dots sit on top of the tabs. Each set bit n
        // draws a badgeRadius circle centred 20px left of tab n's right edge and 20px from the
        // top; for example, mask 0b101 marks tabs 0 and 2. The do-while tests bit 0 even for mask
        // 0, then stops once no higher bits remain.
        super.dispatchDraw(canvas);
        int position = 0;
        int badge = badgeMask;
        do {
            if ((badge & 0x01) == 1) {
                canvas.drawCircle(tabContainer.getChildAt(position).getRight() - 20, 20, badgeRadius, badgePaint);
            }
            position++;
            badge = badge >> 1;
        } while (badge > 0);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled( int position, float positionOffset,
                                   int positionOffsetPixels) {

            // Both fields feed onDraw. The strip also scrolls by the same fraction of the current
            // tab's width: offset 0.3 on a 100px tab adds 30px.
            currentPosition = position;
            RainbowPagerTabStrip.this.positionOffset = positionOffset;

            if (RainbowPagerTabStrip.this.viewPager.getAdapter() instanceof TabStyleProvider) {
                int blendedColor = getBlendedColor(position, positionOffsetPixels,
                        (RainbowPagerTabStrip.TabStyleProvider) RainbowPagerTabStrip.this.viewPager.getAdapter());

                indicatorColor = blendedColor;
            }

            scrollToTab(position, (int) (tabContainer.getChildAt(position).getWidth() * positionOffset));
            invalidate();

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position,
                        positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged( int scrollState) {

            // When scrolling settles, the strip snaps to the current item with no offset.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                scrollToTab(viewPager.getCurrentItem(), 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(scrollState);
            }
        }

        @Override
        public void onPageSelected( int position) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
            // Restyling on selection keeps the disabled, selected look in step with the pager.
            updateTabStyles();
        }
    }

    /**
     * The next page is position+1 clamped to the last page, so on the last page both colors match.
     * The fraction is offset pixels over screen width: on a 1080px screen, a 540px offset yields
     * the color halfway between the two pages' colors.
     */
    private int getBlendedColor(int position, int offset, TabStyleProvider provider) {
        int currentPos = position + 1 > pageCount - 1 ? position : position + 1;
        currentPos = currentPos > pageCount - 1 ? position : currentPos;
        currentPos = currentPos < 0 ? 0 : currentPos;
        int currentColor = provider.getIndicatorColor(position);
        int nextColor = provider.getIndicatorColor(currentPos);
        float offsetRatio = (float) offset / screenWidth;
        int color = (Integer) colorEvaluator.evaluate(offsetRatio, currentColor, nextColor);
        return color;
    }
}
