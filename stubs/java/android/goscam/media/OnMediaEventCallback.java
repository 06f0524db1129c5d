/** Stand-in for the camera SDK's event listener: frames and events of a camera session, delivered off the caller's thread. */
package android.goscam.media;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

public interface OnMediaEventCallback {

    void onNewVideoFrame(String uid, AVFrame frame);

    void onNewAudioFrame(String uid, AVFrame frame);

    /** eventType is a request's answer code or a connection state; resp may be null. */
    void onP2PMediaEvent(String uid, int eventType, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args);
}
