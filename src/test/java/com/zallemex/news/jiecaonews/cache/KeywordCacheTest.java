/*
 * Robolectric test of KeywordCache's recent-keyword list. It adds, reads and removes keywords, and
 * each step finishes through await before the next one starts. await runs the main looper, so
 * results delivered there can arrive.
 */
package com.zallemex.news.jiecaonews.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class KeywordCacheTest {
    /** Runs an observable that delivers on the main thread, and returns its first value. */
    static <T> T await(Observable<T> observable) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        // A null item is stored as the string "null" so the loop can tell it apart from no result
        // yet.
        observable.subscribe(v -> result.set(v == null ? "null" : v), e -> result.set(e));
        // At most 500 rounds of 10 ms, about five seconds. If nothing arrives in that time, null
        // is returned rather than an error.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Object value = result.get();
        if (value instanceof Throwable) throw new AssertionError((Throwable) value);
        return "null".equals(value) ? null : (T) value;
    }

    @Test
    public void recentKeywordsAreKeptNewestFirstWithoutDuplicates() throws Exception {
        await(KeywordCache.addKeyword("a").toObservable());
        await(KeywordCache.addKeyword("b").toObservable());
        // Adding a again moves it ahead of b instead of listing it twice.
        await(KeywordCache.addKeyword("a").toObservable());
        List<String> keywords = await(KeywordCache.getKeywords());
        assertEquals(Arrays.asList("a", "b"), keywords);
        await(KeywordCache.removeKeyword("a"));
        await(KeywordCache.removeKeyword("b"));
        assertNull(await(KeywordCache.getKeywords()));
    }
}
