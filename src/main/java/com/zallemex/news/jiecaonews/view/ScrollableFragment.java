package com.zallemex.news.jiecaonews.view;

/**
 * A page that can jump to its top; refresh means scrollToTopAndRefresh unless overridden.
 */
public interface ScrollableFragment {

    default void scrollToTop() {
    }

    default void scrollToTopAndRefresh() {
    }

    default void refresh() {
        scrollToTopAndRefresh();
    }
}
