package com.zallemex.news.jiecaonews.service;

/**
 * Work that PlaybackTask runs off the main thread.
 */
public interface BackgroundWork {
    void perform();
}
