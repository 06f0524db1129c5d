/** Stand-in for the camera SDK's FAAD audio player; the app only declares a field of this type. */
package android.goscam.media;

public class FaadPlayer {
}
