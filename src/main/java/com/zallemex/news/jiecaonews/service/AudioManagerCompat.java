/*
 * Registers the given remote control client with the system audio manager, passing the call
 * straight through.
 */
package com.zallemex.news.jiecaonews.service;

import android.media.AudioManager;

public class AudioManagerCompat {

    public static void registerRemoteControl(AudioManager audioManager, RemoteControlHelper remoteControl) {
        audioManager.registerRemoteControlClient(remoteControl);
    }
}
