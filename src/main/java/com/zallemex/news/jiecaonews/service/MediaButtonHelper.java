package com.zallemex.news.jiecaonews.service;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Routes the hardware media buttons to the given receiver.
 */
public class MediaButtonHelper {

    public static void registerMediaButton(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
