package com.zaldefen.ulifeplus.net;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Asks the wake-status service (address in system property "device.waken.url") whether a device
 * can be woken. Blocking; call it on a worker thread.
 */
public class DeviceWakenApi {

    /**
     * @return the status the service answers (4 = can be woken), or -1 without a service address
     * or on any failure.
     */
    public int reqDevStatus(String uid) {
        String url = System.getProperty("device.waken.url");
        if (TextUtils.isEmpty(url) || uid == null) {
            return -1;
        }
        HttpRet ret = HttpUtils.doGet(url + "?uid=" + Uri.encode(uid));
        if (!ret.isOk() || ret.content == null) {
            return -1;
        }
        try {
            return Integer.parseInt(ret.content.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
