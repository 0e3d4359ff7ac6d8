/*
 * Receives audio focus changes; canDuck means playback may continue quietly.
 */
package com.zallemex.news.jiecaonews.service;

public interface AudioFocusCallback {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
