/** Stand-in for the camera maker's Wi-Fi helpers. */
package android.goscam.utils;

public final class WifiUtils {

    private WifiUtils() {
    }

    /** Strips one pair of surrounding double quotes, as WifiInfo.getSSID() adds them. */
    public static String removeDoubleQuotes(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
