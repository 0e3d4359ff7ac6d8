/*
 * Turns system audio broadcasts into commands for MusicService. Unplugged headphones show a toast
 * and send a pause. Media-button key presses are mapped to toggle, stop, skip, rewind, pause or
 * play actions, delivered through startService.
 */
package com.zallemex.news.jiecaonews.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

            Toast.makeText(ctx, "Headphones disconnected.",
                    Toast.LENGTH_SHORT).show();

      // send an intent to our MusicService to tell it to pause the audio
            sendMusicAction(ctx, "com.zallemex.news.jiecaonews.action.PAUSE");

        } else if (intent.getAction().equals("android.intent.action.MEDIA_BUTTON")) {
            // Media-button intents without extras are ignored.
            Bundle extras = intent.getExtras();
            if (null != extras) {
                KeyEvent keyevent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
                // Only the key-down half of each press is acted on, so one button press sends one
                // command; key-up events and unlisted key codes fall through without effect.
                if (keyevent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyevent.getKeyCode()) {
                        // The headset hook and the play/pause key both toggle playback.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            sendMusicAction(ctx, "com.zallemex.news.jiecaonews.action.TOGGLE_PLAYBACK");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            sendMusicAction(ctx, "com.zallemex.news.jiecaonews.action.STOP");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            sendMusicAction(ctx, "com.zallemex.news.jiecaonews.action.SKIP");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            sendMusicAction(ctx, "com.zallemex.news.jiecaonews.action.REWIND");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            sendMusicAction(ctx, "com.zallemex.news.jiecaonews.action.PAUSE");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            sendMusicAction(ctx, "com.zallemex.news.jiecaonews.action.PLAY");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each command is an explicit intent to MusicService carrying only the action string;
     * startService creates the service if it is not running.
     */
    private void sendMusicAction(Context ctx, String action) {
        Intent i = new Intent(ctx, MusicService.class);
        i.setAction(action);
        ctx.startService(i);
    }

}
