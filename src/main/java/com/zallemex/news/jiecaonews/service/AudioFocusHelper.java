package com.zallemex.news.jiecaonews.service;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements
        AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusCallback callback;

    public AudioFocusHelper(Context ctx, AudioFocusCallback callback) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }


    /**
     * True only when focus is granted; any other result returns false.
     */
    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
          audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
              AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

  /**
   * AudioManager event handler. Called when audio focus is changed.
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    // AUDIOFOCUS_GAIN : gain or regain focus
    // AUDIOFOCUS_LOSS : lose focus event long time (unknown duration)
    // AUDIOFOCUS_LOSS_TRANSIENT : loss focus temporary, have chance gain focus again soon
    // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : loss focus temporary, can continue to play audio
    // but at a low volume.
    if (callback != null) {
      // Focus changes not listed below are ignored.
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
          callback.onFocusGained();
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
        // Permanent and transient loss are treated alike: the callback is told it may not duck.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          callback.onFocusLost(false);
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          callback.onFocusLost(true);
          break;
      }
    }
  }
}
