/** Stand-in for the recorder library's MP4 recorder: writes the frames it is given to the named file and ticks elapsed seconds. */
package com.obravia.avplayer;

import com.obravia.avplayer.contact.BufferCacheType;
import com.obravia.avplayer.contact.RecEventType;
import com.obravia.avplayer.jni.AvPlayerCodec;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class GosMediaPlayer {

    private static final AtomicInteger sNextPort = new AtomicInteger(1);

    private int mPort = -1;
    private int mBufferBytes = 8192;
    private int mWidth;
    private int mHeight;
    private int mFps;
    private volatile AvPlayerCodec.OnRecCallBack mRecCallBack;
    private OutputStream mOut;
    private Thread mTickThread;

    /** The recording channel of this player; allocated on first call. */
    public synchronized int getPort() {
        if (mPort < 0) {
            mPort = sNextPort.getAndIncrement();
        }
        return mPort;
    }

    public synchronized void releasePort() {
        mPort = -1;
    }

    /** size: bytes buffered before they go to the file. */
    public synchronized void setBufferSize(BufferCacheType type, int count, int size) {
        if (size > 0) {
            mBufferBytes = size;
        }
    }

    public void setOnRecCallBack(AvPlayerCodec.OnRecCallBack cb) {
        mRecCallBack = cb;
    }

    public synchronized void setRecordParam(int width, int height, int fps) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
    }

    /** Returns 0 when the file is open for recording, -1 otherwise. */
    public synchronized int startRecord(String path, int x) {
        if (mOut != null) {
            return 0;
        }
        try {
            mOut = new BufferedOutputStream(new FileOutputStream(path), mBufferBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        mTickThread = new Thread(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, "gos-record-tick");
        mTickThread.setDaemon(true);
        mTickThread.start();
        return 0;
    }

    public synchronized void putFrame(byte[] buf, int len) {
        if (mOut == null) {
            return;
        }
        try {
            mOut.write(buf, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Stops the ticks and closes the file; returns once no tick can follow. */
    public void stopRecord() {
        Thread t;
        synchronized (this) {
            t = mTickThread;
            mTickThread = null;
            if (mOut != null) {
                try {
                    mOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mOut = null;
            }
        }
        if (t != null) {
            t.interrupt();
            if (t != Thread.currentThread()) {
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private synchronized boolean isTicking() {
        return mTickThread == Thread.currentThread();
    }

    private void tick() {
        long start = System.nanoTime();
        for (long sec = 1; ; sec++) {
            long wait = sec * 1000 - (System.nanoTime() - start) / 1000000;
            try {
                Thread.sleep(Math.max(0, wait));
            } catch (InterruptedException e) {
                return;
            }
            AvPlayerCodec.OnRecCallBack cb = mRecCallBack;
            if (!isTicking()) {
                return;
            }
            if (cb != null) {
                cb.recCallBack(RecEventType.RecordTime, sec, 0);
            }
        }
    }
}
