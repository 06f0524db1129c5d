/** Stand-in for the SDK's swipe-to-pan listener: VideoView reports a swipe on the video as 0 up, 1 down, 2 left, 3 right. */
package android.uudom.view;

public interface OnTranslationRequestListener {
    void onTranslationRequest(int direction);
}
