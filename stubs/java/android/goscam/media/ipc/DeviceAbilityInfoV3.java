/** Stand-in for the camera SDK's device ability set: what a camera can do, from any of its three ability replies, storable as JSON. */
package android.goscam.media.ipc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tutk.IOTC.AVIOCTRLDEFs;

public class DeviceAbilityInfoV3 {

    private String mUid;
    private boolean mSpeaker;
    private boolean mMic;
    private boolean mPtz;
    private boolean mTemperature;
    private int mResolution0;

    /** Reads what getJsonString() wrote. */
    public DeviceAbilityInfoV3(String json) {
        JSONObject o = JSON.parseObject(json);
        set(o.getString("uid"), o.getBooleanValue("c_speaker_flag"), o.getBooleanValue("c_mic_flag"),
                o.getBooleanValue("c_ptz_flag"), o.getBooleanValue("c_temperature_flag"),
                o.getIntValue("un_resolution_0_flag"));
    }

    /** From any of the three ability replies (V2 and V3 carry the same fields). */
    public DeviceAbilityInfoV3(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp r) {
        set(r.uid, r.c_speaker_flag, r.c_mic_flag, r.c_ptz_flag, r.c_temperature_flag, r.un_resolution_0_flag);
    }

    private void set(String uid, boolean speaker, boolean mic, boolean ptz, boolean temperature, int resolution0) {
        mUid = uid;
        mSpeaker = speaker;
        mMic = mic;
        mPtz = ptz;
        mTemperature = temperature;
        mResolution0 = resolution0;
    }

    public boolean isC_speaker_flag() {
        return mSpeaker;
    }

    public boolean isC_mic_flag() {
        return mMic;
    }

    public boolean isC_ptz_flag() {
        return mPtz;
    }

    public boolean isC_temperature_flag() {
        return mTemperature;
    }

    /** The main stream's height, e.g. 720 or 960. */
    public int getUn_resolution_0_flag() {
        return mResolution0;
    }

    public String getJsonString() {
        JSONObject o = new JSONObject(true);
        o.put("uid", mUid);
        o.put("c_speaker_flag", mSpeaker);
        o.put("c_mic_flag", mMic);
        o.put("c_ptz_flag", mPtz);
        o.put("c_temperature_flag", mTemperature);
        o.put("un_resolution_0_flag", mResolution0);
        return o.toJSONString();
    }

    @Override
    public String toString() {
        return "DeviceAbilityInfoV3" + getJsonString();
    }
}
