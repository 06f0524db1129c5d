/** Stand-in for the video SDK's snapshot listener: how a video view reports a photo it was asked to take. */
package android.uudom.media;

public interface OnTakePhotoCallback {

    /** reason: -2 = no frame yet, -1 = no storage space. */
    void onTakePhotoFailed(String path, int reason);

    void onTakePhotoLastSence(String path);

    void onTakePhotoDone(String path);
}
