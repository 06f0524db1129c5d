package com.zaldefen.ulifeplus.fragment.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Brings the recording state (msg.what: -1 stopped, 0 started, else elapsed seconds) to
 * MediaPlayerFragment on the main thread, from whichever thread sends it.
 */
public class VideoRecordHandler extends Handler {

    private final WeakReference<MediaPlayerFragment> mFragmentRef;

    public VideoRecordHandler(MediaPlayerFragment fragment) {
        super(Looper.getMainLooper());
        mFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        MediaPlayerFragment fragment = mFragmentRef.get();
        if (fragment != null) {
            fragment.handleRecordingMessage(msg);
        }
    }

    /**
     * Forgets the fragment; messages arriving later are ignored.
     */
    public void clear() {
        mFragmentRef.clear();
    }
}
