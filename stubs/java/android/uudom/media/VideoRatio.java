/** Stand-in for the video SDK's picture sizes: the frame sizes the camera streams. */
package android.uudom.media;

public enum VideoRatio {
    VR_720x576(720, 576),
    VR_1280x720(1280, 720),
    VR_1280x960(1280, 960);

    public final int WIDTH;
    public final int HEIGHT;

    VideoRatio(int width, int height) {
        WIDTH = width;
        HEIGHT = height;
    }
}
