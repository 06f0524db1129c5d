/** Stand-in for the camera maker's smart-config Wi-Fi provisioning payload. */
package android.goscam.smartconn;

import com.alibaba.fastjson.JSONObject;

public class SmartConfig {
    public String usr;
    public String matchUid;
    public String ssid;
    public String pwd;
    public String bssid;
    public String phoneMac;
    public String localIp;
    /** The provisioning payload assembled by build(), as it would be broadcast. */
    public String payload;

    /** Assembles the payload from the fields; set them all first. */
    public void build() {
        JSONObject json = new JSONObject(true);
        json.put("usr", usr);
        json.put("uid", matchUid);
        json.put("ssid", ssid);
        json.put("pwd", pwd);
        json.put("bssid", bssid);
        json.put("mac", phoneMac);
        json.put("ip", localIp);
        payload = json.toJSONString();
    }
}
