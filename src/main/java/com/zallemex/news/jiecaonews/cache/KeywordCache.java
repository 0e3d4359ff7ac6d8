/*
 * Keeps a most-recent-first list of up to 20 search keywords in Hawk storage under one key. Reads
 * and writes are exposed as Rx streams that do the storage work on the io scheduler and deliver
 * the result on the Android main thread, and nothing runs until a stream is subscribed. addKeyword
 * and removeKeyword each read, change and rewrite the whole list inside a lock on the class. Those
 * two and clearKeywords report a caught failure as a false result rather than as an error.
 */
package com.zallemex.news.jiecaonews.cache;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.functions.Func1;
import rx.Single;
import rx.schedulers.Schedulers;

public class KeywordCache {
    public static final String KEYWORDS_KEY = "KEY_WORDS";
    public static final int MAX_KEYWORDS = 20;

    /**
     * Moves keyword to the front and removes its older copy first. Example: adding "z" to a full
     * list of 20 that lacks it drops the last entry, then puts "z" at index 0, leaving 20 entries.
     */
    public static Single<Boolean> addKeyword(final String keyword) {
        return Single.just(keyword).subscribeOn(Schedulers.io()).map(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                try {
                    synchronized (KeywordCache.class) {
                    List<String> keywords = (List<String>) Hawk.get(KEYWORDS_KEY);
                    if (keywords == null) {
                        keywords = new ArrayList<String>(1);
                    }
                    if (keywords.contains(keyword)) {
                        keywords.remove(keywords.indexOf(keyword));
                    }
                    // The cap is checked after the duplicate is removed, so re-adding a keyword
                    // that is already stored only shifts it to the front and drops nothing else.
                    if (keywords.size() == MAX_KEYWORDS) {
                        keywords.remove(keywords.size() - 1);
                    }
                    keywords.add(0, keyword);
                    Hawk.put(KEYWORDS_KEY, keywords);
                    return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Boolean> removeKeyword(final String keyword) {
        return Observable.just(keyword).subscribeOn(Schedulers.io()).map(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                try {
                    synchronized (KeywordCache.class) {
                    List<String> keywords = (List<String>) Hawk.get(KEYWORDS_KEY);
                    if (null != keywords) {
                        int index = keywords.indexOf(keyword);
                        if (index != -1) {
                            keywords.remove(index);
                            // An emptied list is written as null, the same stored value
                            // clearKeywords writes; a keyword that is not stored gives false and
                            // writes nothing.
                            Hawk.put(KEYWORDS_KEY, keywords.size() == 0 ? null : keywords);
                            return true;
                        }
                    }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Boolean> clearKeywords() {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    Hawk.put(KEYWORDS_KEY, null);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits null when nothing is stored, including after clearKeywords or after the last keyword
     * is removed; a failing read is not caught here and reaches onError.
     */
    public static Observable<List<String>> getKeywords() {
        return Observable.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> keywords;
                keywords = (List<String>) Hawk.get(KEYWORDS_KEY);
                return keywords;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
