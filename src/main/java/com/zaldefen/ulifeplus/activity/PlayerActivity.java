/*
 * Holds one device's session while its pages come and go. onCreate reads the uid and name from the
 * intent, gets the pooled camera from AppLocal and shows the player page. Fragments reach the
 * camera, uid and orientation through the getters, and they move between pages with
 * replaceFragment. Back first asks the current page, then returns to the player, and leaves only
 * from the player.
 */
package com.zaldefen.ulifeplus.activity;

import android.content.res.Configuration;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.view.MarqueeTextView;
import android.os.Bundle;
import android.os.Message;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.fragment.DeviceSettingsFragment;
import com.zaldefen.ulifeplus.fragment.EventListFragment;
import com.zaldefen.ulifeplus.fragment.MediaBaseFragment;
import com.zaldefen.ulifeplus.fragment.player.MediaPlayerFragment;

/**
 * Hosts one device's pages: 0 the live player, 4 the device settings, 5 the event list. Back
 * returns to the player, then leaves.
 */
public class PlayerActivity extends ActivityBase {
    private TutkCamera mIpCamera;
    private String mP2PUid;
    private String mDeviceName;
    private int mLastOrientation;
    private MediaBaseFragment mCurrentFragment;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_player;
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mP2PUid = getIntent().getStringExtra("extra_p2p_uid");
        mDeviceName = getIntent().getStringExtra("extra_device_name");
        // Creates and connects the session if this uid has none yet; an empty or missing uid
        // yields null.
        mIpCamera = AppLocal.getIpCamera(mP2PUid);
        mLastOrientation = getResources().getConfiguration().orientation;
        replaceFragment(0, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only for changes the activity handles itself; otherwise the activity is recreated
        // and onCreate reads the orientation again.
        mLastOrientation = newConfig.orientation;
    }

    public TutkCamera getIpCamera() {
        return mIpCamera;
    }

    public void setIpCamera(TutkCamera ipCamera) {
        mIpCamera = ipCamera;
    }

    public String getP2PUid() {
        return mP2PUid;
    }

    public void setP2PUid(String p2pUid) {
        mP2PUid = p2pUid;
    }

    public int getLastOrientation() {
        return mLastOrientation;
    }

    /**
     * Any value other than portrait or landscape, such as ORIENTATION_UNDEFINED, gives
     * "undefined".
     */
    public static String getOrientationName(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                return "undefined";
        }
    }

    /**
     * Shows the page with the given tag; the player page also puts the device name back in the
     * title.
     */
    public void replaceFragment(int tag, Bundle args) {
        MediaBaseFragment fragment;
        // Every tag other than 4 and 5 gives the player page, e.g. 0 or 7.
        switch (tag) {
            case 4:
                fragment = DeviceSettingsFragment.newInstance(args);
                break;
            case 5:
                fragment = EventListFragment.newInstance(args);
                break;
            default:
                fragment = MediaPlayerFragment.newInstance(args);
                ((MarqueeTextView) findViewById(R.id.txt_playertitle)).setText(mDeviceName);
                break;
        }
        // The tag is stored as the fragment's string tag, e.g. "5"; commitAllowingStateLoss lets a
        // page change run after the state was saved, and the change is then lost if the activity
        // is restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.player_container, fragment, String.valueOf(tag)).commitAllowingStateLoss();
        mCurrentFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // A page returns false to keep the Back press for itself.
        if (mCurrentFragment != null && !mCurrentFragment.onBackPressed()) {
            return;
        }
        if (mCurrentFragment != null && mCurrentFragment.getFragmentTag() != 0) {
            replaceFragment(0, null);
        } else {
            super.onBackPressed();
        }
    }
}
