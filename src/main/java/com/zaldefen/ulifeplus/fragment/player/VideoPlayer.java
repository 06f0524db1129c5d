package com.zaldefen.ulifeplus.fragment.player;

import android.goscam.media.AVFrameLinkedList;

import com.tutk.IOTC.AVFrame;

import java.lang.ref.WeakReference;

/**
 * Video thread of MediaPlayerFragment: takes the cached frames, oldest first, while the fragment
 * plays video. Ends on interrupt, when playing stops or when the fragment is gone.
 */
public class VideoPlayer implements Runnable {

    private static final long IDLE_WAIT_MS = 20;

    private final WeakReference<MediaPlayerFragment> mFragmentRef;

    public VideoPlayer(MediaPlayerFragment fragment) {
        mFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            MediaPlayerFragment fragment = mFragmentRef.get();
            if (fragment == null || !fragment.isVideoPlaying()) {
                break;
            }
            AVFrameLinkedList<AVFrame> list = fragment.getVFrameList();
            AVFrame frame = null;
            if (list != null) {
                synchronized (list) {
                    frame = list.poll();
                }
            }
            if (frame == null) {
                try {
                    Thread.sleep(IDLE_WAIT_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
