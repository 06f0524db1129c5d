/** Stand-in for the video SDK's recording listener: start, elapsed seconds, stop and interruption of a recording. */
package android.uudom.media;

public interface OnVideoRecorderCallback {

    /** cost: elapsed seconds, never 0 or -1. */
    void onVideoRecorderTick(long cost);

    void onVideoRecorderStop(String videoFile);

    void onVideoRecorderStart();

    void onVideoRecorderIntterupted(int reason);
}
