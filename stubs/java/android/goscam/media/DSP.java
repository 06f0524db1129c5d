/** Stand-in for the camera SDK's native audio DSP switch: there is no native gain stage here, so it only accepts the setting. */
package android.goscam.media;

public class DSP {

    /** onOff: 1 = gain on, 0 = off. */
    public static void nativeDspCtrl(int onOff) {
    }
}
