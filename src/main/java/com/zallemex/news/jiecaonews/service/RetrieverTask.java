package com.zallemex.news.jiecaonews.service;

public class RetrieverTask {

    /**
     * Told when media retrieval has finished.
     */
    public interface AudioFocusListener {
        void onComplete();
    }
}
