/** Stand-in for the camera maker's WifiManager wrapper. */
package android.goscam.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiAdmin {
    private final WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        Context app = context.getApplicationContext();
        mWifiManager = (WifiManager) (app != null ? app : context).getSystemService(Context.WIFI_SERVICE);
    }

    public WifiInfo getWifiInfo() {
        return mWifiManager == null ? null : mWifiManager.getConnectionInfo();
    }

    /** The unquoted SSID of the current network, or null when not connected. */
    public String getCurrentSSID() {
        WifiInfo info = getWifiInfo();
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        return WifiUtils.removeDoubleQuotes(info.getSSID());
    }

    /** The configured networks, never null. */
    public List<WifiConfiguration> getConfiguration() {
        List<WifiConfiguration> list = mWifiManager == null ? null : mWifiManager.getConfiguredNetworks();
        return list != null ? list : new ArrayList<WifiConfiguration>();
    }

    public void connectConfiguration(int networkId) {
        if (mWifiManager != null) {
            mWifiManager.enableNetwork(networkId, true);
        }
    }
}
