/** Stand-in for the AAC decoder library's player: there is no audio output here, so it drains the AAC stream it is given. */
package android.goscam.media;

import java.io.IOException;
import java.io.InputStream;

public class AACPlayer {

    private final AACPlayerCallback mCallback;
    private volatile boolean mStopped;
    private volatile Thread mPlayThread;

    /** The buffer sizes (ms) have nothing to size here: no samples are decoded. */
    public AACPlayer(int audioBufferCapacityMs, int decodeBufferCapacityMs, AACPlayerCallback cb) {
        mCallback = cb;
    }

    /** Blocks on the calling thread until stop() or the end of the stream. */
    public void play(InputStream in) {
        mPlayThread = Thread.currentThread();
        if (mCallback != null) {
            mCallback.playerStarted();
        }
        byte[] buf = new byte[4096];
        try {
            while (!mStopped && in.read(buf) >= 0) {
                // nothing to play the samples on; the bytes are consumed
            }
        } catch (IOException e) {
            if (!mStopped && mCallback != null) {
                mCallback.playerException(e);
            }
        } finally {
            mPlayThread = null;
            if (mCallback != null) {
                mCallback.playerStopped(0);
            }
        }
    }

    /** Nothing is heard here, so there is no volume to change. */
    public void setStereoVolume(float left, float right) {
    }

    public void stop() {
        mStopped = true;
        Thread t = mPlayThread;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
    }
}
