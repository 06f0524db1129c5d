/** Stand-in for the SDK's device row: only its camera-state to string-resource mapping is used. */
package android.goscam.view;

public final class DeviceItemView {

    private DeviceItemView() {
    }

    /** A string resource id for a camera state (framework strings, distinct per state), or 0. */
    public static int getStateRes(int state) {
        switch (state) {
            case 32769:
                return android.R.string.ok;
            case 33040:
                return android.R.string.untitled;
            case 29:
                return android.R.string.cancel;
            default:
                return 0;
        }
    }
}
