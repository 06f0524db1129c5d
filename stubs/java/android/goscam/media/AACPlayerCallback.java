/** Stand-in for the AAC decoder library's player listener. */
package android.goscam.media;

import android.media.AudioTrack;

public interface AACPlayerCallback {

    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    void playerMetadata(String key, String value);

    void playerException(Throwable t);

    void playerAudioTrackCreated(AudioTrack atrack);

    void playerStopped(int perf);

    void playerInterrupted();
}
