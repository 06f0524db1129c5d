package com.zaldefen.ulifeplus.fragment.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs MediaPlayerFragment's audio messages on the audio thread's looper.
 */
public class AudioHandler extends Handler {

    private final WeakReference<MediaPlayerFragment> mFragmentRef;

    public AudioHandler(MediaPlayerFragment fragment, Looper looper) {
        super(looper);
        mFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        MediaPlayerFragment fragment = mFragmentRef.get();
        if (fragment != null) {
            fragment.handleAudioMessage(msg);
        }
    }

    /**
     * Stops the audio thread's looper (the thread then ends) and forgets the fragment.
     */
    public void release() {
        mFragmentRef.clear();
        getLooper().quit();
    }
}
