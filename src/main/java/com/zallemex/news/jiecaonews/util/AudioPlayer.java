/*
 * Single shared instance whose pause starts MusicService with a PAUSE action intent built on the
 * application context.
 */
package com.zallemex.news.jiecaonews.util;

import android.content.Context;
import android.content.Intent;

import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.service.MusicService;

/**
 * Controls MusicService from places that hold no context.
 */
public class AudioPlayer {

    private static final AudioPlayer INSTANCE = new AudioPlayer();

    public static AudioPlayer getInstance() {
        return INSTANCE;
    }

    public void pause() {
        Context context = JieCaoApplication.getAppContext();
        Intent intent = new Intent("com.zallemex.news.jiecaonews.action.PAUSE");
        intent.setClass(context, MusicService.class);
        // startService delivers the intent to the running service, or starts the service first if
        // it is not running.
        context.startService(intent);
    }
}
