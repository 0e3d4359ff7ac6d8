/*
 * Adds AccountManager's reminder and unread message counts into one badge total, and clears both
 * together.
 */
package com.zallemex.news.jiecaonews.util;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * The unread total for badges: AccountManager's reminders plus chat messages.
 */
public class PageCountUtil {

    private static final PageCountUtil INSTANCE = new PageCountUtil();

    public static PageCountUtil getInstance() {
        return INSTANCE;
    }

    public static int getUnreadCount() {
        AccountManager accountManager = AccountManager.getInstance();
        return accountManager.getRemindCount() + accountManager.getUnreadCount();
    }

    public static void resetCount() {
        // Both counters are marked seen so the combined total from getUnreadCount falls together.
        AccountManager.getInstance().markRemindsSeen();
        AccountManager.getInstance().markMessagesSeen();
    }

    /**
     * Emits the current count once.
     */
    public Subscription subscribeUnreadCount(Action1<Integer> onCount, Action1<Throwable> onError) {
        // The count is read when this method is called, not at subscription, and later changes are
        // not emitted.
        return Observable.just(getUnreadCount()).subscribe(onCount, onError);
    }
}
