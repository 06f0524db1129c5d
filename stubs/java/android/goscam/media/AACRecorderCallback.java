/** Stand-in for the camera SDK's microphone encoder listener: start, each AAC frame, stop. */
package android.goscam.media;

public interface AACRecorderCallback {

    void onAACStreamStart();

    void onAACFrameOutput(byte[] samples);

    void onAACStreamStop();
}
