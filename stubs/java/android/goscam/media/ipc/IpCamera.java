/** Stand-in for the camera SDK's camera base type: the stream qualities and pan/tilt directions every camera knows. */
package android.goscam.media.ipc;

public abstract class IpCamera {

    /** The ordinal travels in events and settings: 0 = HD (main stream), 1 = SD. */
    public enum Quality {
        HD,
        SD
    }

    public enum Ptz {
        up,
        down,
        left,
        right
    }
}
