/** Stand-in for the camera maker's LAN discovery listener: told each device UID that LanScan hears. */
package android.goscam.net;

public interface LanScanCallback {
    void onLanScanCallback(String uid, String ip, long costMs);
}
