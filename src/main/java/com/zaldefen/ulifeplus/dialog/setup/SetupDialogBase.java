/*
 * Holds the add-device state as fields and moves it between steps as one Bundle. onCreate reads
 * the saved state if there is one, else the arguments. getArgsSetup writes the same fields back
 * under the same keys, both for the next step and for onSaveInstanceState. The getArgsAndUpdate
 * helpers change a few fields, then return getArgsSetup. Subclasses supply the layout and the
 * click handling. A main-thread Handler carries posted and delayed work and is cleared in
 * onDestroy.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

import java.util.Locale;

/**
 * Base of the add-device steps. Each step is a full-screen dialog whose state travels to the next
 * step as one Bundle: the same keys are read from the arguments and from a saved state.
 */
public abstract class SetupDialogBase<T extends ActivityBase> extends DialogFragment implements View.OnClickListener {
    /**
     * Other classes use the literal strings "extra_user", "extra_p2p_uid" and
     * "extra_for_setup_wifi", so these values must stay as they are.
     */
    private static final String EXTRA_USER = "extra_user";
    private static final String EXTRA_PAGE = "extra_page";
    private static final String EXTRA_INTENT_PAGE = "extra_intent_page";
    private static final String EXTRA_P2P_UID = "extra_p2p_uid";
    private static final String EXTRA_DEVICE_NAME = "extra_device_name";
    private static final String EXTRA_WIFI_NAME = "extra_wifi_name";
    private static final String EXTRA_PASSWORD = "extra_password";
    private static final String EXTRA_WIFI_BSSID = "extra_wifi_bssid";
    private static final String EXTRA_MAC_ADDR = "extra_mac_addr";
    private static final String EXTRA_LOCAL_IP = "extra_local_ip";
    private static final String EXTRA_SMART_MODULE = "extra_smart_module";
    private static final String EXTRA_HAS_ETHERNET_SLOT = "extra_has_ethernet_slot";
    private static final String EXTRA_HAS_SMART_CONFIG = "extra_has_smart_config";
    private static final String EXTRA_FOR_SETUP_WIFI = "extra_for_setup_wifi";

    protected AppLocal mAppLocal;
    protected String mUser;
    protected String mP2PUid;
    protected String mDevName;
    protected String mSSID;
    protected String mPassword;
    protected String mBSSID;
    protected String mPhoneMac;
    protected String mLocalIp;
    protected int mPage;
    /** The page chosen in step 1; it stays while mPage may change. */
    protected int mIntentFromPage;
    protected int mSmartCfgModule;
    protected boolean mHasEthernetSlot;
    protected boolean mHasSmartConfig;
    protected boolean mForSetupWifiPurpose;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar);
        // The application context is used for toasts and strings, so these work without an
        // activity.
        mAppLocal = (AppLocal) getContext().getApplicationContext();
        // The saved state wins, because it holds changes made after the arguments were set.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            mUser = state.getString(EXTRA_USER);
            mP2PUid = state.getString(EXTRA_P2P_UID);
            mDevName = state.getString(EXTRA_DEVICE_NAME);
            mSSID = state.getString(EXTRA_WIFI_NAME);
            mPassword = state.getString(EXTRA_PASSWORD);
            mBSSID = state.getString(EXTRA_WIFI_BSSID);
            mPhoneMac = state.getString(EXTRA_MAC_ADDR);
            mLocalIp = state.getString(EXTRA_LOCAL_IP);
            // A missing key reads as 0, which getTitleResource maps to the add-device title.
            mPage = state.getInt(EXTRA_PAGE);
            // Defaults to mPage when the key is absent. For example, the bundle from
            // DeviceSettingsFragment has neither key, so both fields are 0.
            mIntentFromPage = state.getInt(EXTRA_INTENT_PAGE, mPage);
            mSmartCfgModule = state.getInt(EXTRA_SMART_MODULE);
            mHasEthernetSlot = state.getBoolean(EXTRA_HAS_ETHERNET_SLOT);
            mHasSmartConfig = state.getBoolean(EXTRA_HAS_SMART_CONFIG);
            mForSetupWifiPurpose = state.getBoolean(EXTRA_FOR_SETUP_WIFI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResource(), container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog.
        if (getDialog() != null) {
            getDialog().getWindow().setStatusBarColor(getStatusBarColor());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds every step field to outState next to the superclass's state, under the keys
        // onCreate reads back.
        outState.putAll(getArgsSetup());
    }

    @Override
    public void onDestroy() {
        // Drops every pending post, including dismissDelayed and the runnables from send and
        // sendDelayed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected abstract @LayoutRes int getLayoutResource();

    protected int getStatusBarColor() {
        return Color.BLACK;
    }

    /**
     * The title of the install way chosen by the page.
     */
    protected @StringRes int getTitleResource() {
        // Pages 1 to 5 pick an install way; 0 and any other value fall back to the add-device
        // title.
        switch (mPage) {
            case 1:
                return R.string.setup_title_wireless;
            case 2:
                return R.string.setup_title_lan;
            case 3:
                return R.string.setup_title_share;
            case 4:
                return R.string.setup_title_scan;
            case 5:
                return R.string.setup_title_hotspot;
            default:
                return R.string.add_device;
        }
    }

    @SuppressWarnings("unchecked")
    public T getBaseActivity() {
        return (T) getActivity();
    }

    @Override
    public abstract void onClick(View v);

    /**
     * The full state for the next step, on the install page chosen in step 1.
     */
    protected Bundle getArgsAndUpdatePage(int page) {
        mPage = page;
        // Both fields are set, so the chosen page is also kept as the page of origin.
        mIntentFromPage = page;
        return getArgsSetup();
    }

    protected Bundle getArgumentsAndUpdateDevInfo(String uid, String name) {
        mP2PUid = uid;
        mDevName = name;
        return getArgsSetup();
    }

    /**
     * Sets the Wi-Fi the device is to join, and takes the phone's own Wi-Fi details that smart
     * config sends with it.
     */
    protected Bundle getArgsAndUpdateWifiInfo(String ssid, String pwd) {
        mSSID = ssid;
        mPassword = pwd;
        WifiManager wifi = (WifiManager) mAppLocal.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // When there is no connection info, the previous BSSID, MAC and IP stay.
        if (info != null) {
            int ip = info.getIpAddress();
            mBSSID = info.getBSSID();
            mPhoneMac = info.getMacAddress();
            mLocalIp = String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
        }
        return getArgsSetup();
    }

    protected Bundle getArgsSetup() {
        Bundle args = new Bundle();
        args.putString(EXTRA_USER, mUser);
        args.putString(EXTRA_P2P_UID, mP2PUid);
        args.putString(EXTRA_DEVICE_NAME, mDevName);
        args.putString(EXTRA_WIFI_NAME, mSSID);
        args.putString(EXTRA_PASSWORD, mPassword);
        args.putString(EXTRA_WIFI_BSSID, mBSSID);
        args.putString(EXTRA_MAC_ADDR, mPhoneMac);
        args.putString(EXTRA_LOCAL_IP, mLocalIp);
        args.putInt(EXTRA_PAGE, mPage);
        args.putInt(EXTRA_INTENT_PAGE, mIntentFromPage);
        args.putInt(EXTRA_SMART_MODULE, mSmartCfgModule);
        args.putBoolean(EXTRA_HAS_ETHERNET_SLOT, mHasEthernetSlot);
        args.putBoolean(EXTRA_HAS_SMART_CONFIG, mHasSmartConfig);
        args.putBoolean(EXTRA_FOR_SETUP_WIFI, mForSetupWifiPurpose);
        return args;
    }

    /**
     * Dismisses after a short post, so the next step is already on screen.
     */
    protected void dismissDelayed() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Allowing state loss lets the dismiss go through even after the state has been
                // saved.
                dismissAllowingStateLoss();
            }
        }, 100);
    }

    protected void toast(@StringRes int strRes) {
        toast(mAppLocal.getString(strRes));
    }

    protected void toast(String text) {
        Toast.makeText(mAppLocal, text, Toast.LENGTH_SHORT).show();
    }

    protected String formatString(@StringRes int strRes, Object... args) {
        return mAppLocal.getString(strRes, args);
    }

    protected void send(Runnable r) {
        // Runs on the main thread and is cancelled by onDestroy if still pending.
        mHandler.post(r);
    }

    /**
     * Hands resultCode to the fragment that opened this dialog for a result, if any.
     */
    protected void send(int resultCode) {
        Fragment target = getTargetFragment();
        if (target != null) {
            // Reuses the request code given to setTargetFragment and passes no data Intent.
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }

    protected void sendDelayed(Runnable r, long delayMillis) {
        mHandler.postDelayed(r, delayMillis);
    }

    protected void removeDelayed(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    protected boolean isFinishing() {
        FragmentActivity activity = getActivity();
        // Having no activity counts as finishing.
        return activity == null || activity.isFinishing();
    }
}
