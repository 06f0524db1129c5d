/** Stand-in for the camera SDK's decoded video output frame: the picture as a Bitmap. */
package android.goscam.media;

import android.graphics.Bitmap;

public class VoutFrame {

    private final Bitmap mBitmap;

    public VoutFrame(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
