/** Stand-in for the camera SDK's microphone AAC encoder: while started it emits one ADTS frame (mono, 16 kHz) every 64 ms. */
package android.goscam.media;

public class AACRecorder {

    public static final AACRecorder api = new AACRecorder();

    private static final int FRAME_MS = 64;
    private static final int PAYLOAD_BYTES = 120;

    private volatile AACRecorderCallback mCallback;
    private Thread mThread;

    public void setCallback(AACRecorderCallback cb) {
        mCallback = cb;
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        final AACRecorderCallback cb = mCallback;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(cb);
            }
        }, "aac-recorder");
        mThread.setDaemon(true);
        mThread.start();
    }

    /** Returns once the recording thread has called onAACStreamStop(). */
    public void stop() {
        Thread t;
        synchronized (this) {
            t = mThread;
            mThread = null;
        }
        if (t == null) {
            return;
        }
        t.interrupt();
        if (t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void record(AACRecorderCallback cb) {
        if (cb != null) {
            cb.onAACStreamStart();
        }
        int frameNo = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                break;
            }
            if (cb != null) {
                cb.onAACFrameOutput(adtsFrame(frameNo++));
            }
        }
        if (cb != null) {
            cb.onAACStreamStop();
        }
    }

    /** ADTS header (AAC LC, 16 kHz, mono, no CRC) followed by a synthetic payload. */
    public static byte[] adtsFrame(int frameNo) {
        int len = 7 + PAYLOAD_BYTES;
        byte[] f = new byte[len];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xF1;
        f[2] = (byte) ((1 << 6) | (8 << 2));
        f[3] = (byte) ((1 << 6) | (len >> 11));
        f[4] = (byte) (len >> 3);
        f[5] = (byte) (((len & 7) << 5) | 0x1F);
        f[6] = (byte) 0xFC;
        for (int i = 7; i < len; i++) {
            f[i] = (byte) (frameNo + i);
        }
        return f;
    }
}
