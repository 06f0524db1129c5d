package com.zaldefen.ulifeplus.fragment;

import android.goscam.media.OnMediaEventCallback;
import android.os.Message;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.base.FragmentBase;

/**
 * Base of the player's fragments. Camera events arrive on a camera thread and reach
 * onHandleFramgentUiMessage on the UI thread with the event code in msg.arg1 and the response in
 * msg.obj.
 */
public abstract class MediaBaseFragment extends FragmentBase<PlayerActivity> implements OnMediaEventCallback {
    protected String mP2PUid;

    public abstract int getFragmentTag();

    /**
     * Returns true when the fragment did not consume the back press.
     */
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onNewVideoFrame(String uid, AVFrame frame) {
    }

    @Override
    public void onNewAudioFrame(String uid, AVFrame frame) {
    }

    @Override
    public void onP2PMediaEvent(String uid, int eventType, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args) {
        Message msg = Message.obtain();
        msg.arg1 = eventType;
        preSendUiThreadMediaEvent(msg, uid, eventType, resp, args);
    }

    /**
     * Subclasses may adjust or drop the message before it is sent to the UI thread.
     */
    protected void preSendUiThreadMediaEvent(Message msg, String uid, int eventType,
                                             AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args) {
        msg.obj = resp;
        mHandler.sendMessage(msg);
    }
}
