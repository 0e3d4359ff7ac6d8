package com.zallemex.news.jiecaonews.service;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Remote control client whose transport keys are sent as media button intents to mediaButtonIntent.
 */
public class RemoteControlHelper extends RemoteControlClient {

    public RemoteControlHelper(PendingIntent mediaButtonIntent) {
        super(mediaButtonIntent);
        setTransportControlFlags(FLAG_KEY_MEDIA_PLAY | FLAG_KEY_MEDIA_PAUSE
                | FLAG_KEY_MEDIA_PLAY_PAUSE | FLAG_KEY_MEDIA_STOP
                | FLAG_KEY_MEDIA_PREVIOUS | FLAG_KEY_MEDIA_NEXT);
    }

    /**
     * The platform extrapolates the playback position itself, so there is nothing to schedule.
     */
    public void setPositionUpdateInterval(int millis) {
    }
}
