/*
 * Builds the main screen from two fragments kept in one container: both are added at start, and
 * the tab clicks only swap which one is hidden, so each keeps its state. Clicks inside either
 * fragment come back through onViewClick. A broadcast receiver registered for the screen's
 * lifetime reloads the device list when a setup step announces a change.
 */
package com.zaldefen.ulifeplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.um.FindPasswdActivity;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.dialog.setup.SetupStep1Dialog;
import com.zaldefen.ulifeplus.fragment.DeviceListFragment;
import com.zaldefen.ulifeplus.fragment.UserSettingsFragment;
import com.zaldefen.ulifeplus.listener.MainPageViewClickListener;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;
import com.zaldefen.ulifeplus.utils.SPUtils;

/**
 * The main screen: the device list and the settings page, one shown at a time. It handles their
 * item clicks and reloads the list when a setup step reports a change.
 */
public class MainActivity extends ActivityBase implements MainPageViewClickListener, View.OnClickListener {
    private DeviceListFragment mDeviceListFragment;
    private UserSettingsFragment mUserSettingsFragment;

    /**
     * Runs on the main thread and uses mDeviceListFragment, which onCreate sets before registering
     * this receiver.
     */
    private final BroadcastReceiver mDevListChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDeviceListFragment.reloadDeviceList(true);
        }
    };

    @Override
    public int getLayoutResource() {
        return R.layout.activity_main;
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceListFragment = DeviceListFragment.newInstance(null);
        mUserSettingsFragment = UserSettingsFragment.newInstance(null);
        mDeviceListFragment.setViewClickListener(this);
        mUserSettingsFragment.setViewClickListener(this);
        // The settings fragment is added too but hidden, so the device list shows first.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, mDeviceListFragment)
                .add(R.id.main_container, mUserSettingsFragment)
                .hide(mUserSettingsFragment)
                .commit();
        findViewById(R.id.btn_tab_devices).setOnClickListener(this);
        findViewById(R.id.btn_tab_settings).setOnClickListener(this);
        // Senders must use this exact action string; on API 33 and up the receiver is registered
        // as not exported, so only this app's broadcasts reach it.
        IntentFilter filter = new IntentFilter("action_devlist_changed");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mDevListChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDevListChangedReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in onCreate; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mDevListChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the two tab buttons use this listener, so any id other than the devices tab means
        // the settings tab.
        boolean devices = v.getId() == R.id.btn_tab_devices;
        getSupportFragmentManager().beginTransaction()
                .show(devices ? mDeviceListFragment : mUserSettingsFragment)
                .hide(devices ? mUserSettingsFragment : mDeviceListFragment)
                .commit();
    }

    @Override
    public void onViewClick(int viewId, Object arg) {
        switch (viewId) {
            case R.id.btn_float_adddev:
                SetupStep1Dialog.show(this, getUser_2());
                break;
            case R.id.item_find_pwd:
                startActivity(new Intent(this, FindPasswdActivity.class));
                break;
            case R.id.btn_logout:
                logout();
                break;
            default:
                break;
        }
    }

    /**
     * Forgets the session and the saved password, then goes back to the login guide.
     */
    private void logout() {
        DevAndUserManager.getInstance().clearConfig();
        // An empty saved password turns remember-password off at the next login screen, which
        // treats an empty value as not saved.
        SPUtils.setValue("last_auth_pwd", "");
        AppLocal.isLogined = false;
        mAppLocal.mLoginedUser = null;
        Intent intent = new Intent();
        // Named by a string rather than by class, so it must match LoginGuiderActivity's full
        // name.
        intent.setClassName(getPackageName(), "com.zaldefen.ulifeplus.activity.um.LoginGuiderActivity");
        startActivity(intent);
        // Finishing keeps Back on the login guide from returning to a logged-out main screen.
        finish();
    }
}
