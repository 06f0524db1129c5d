/*
 * Asks the user to join the device's hotspot. onViewCreated saves the setup arguments with the
 * page set to 5, and the button opens the system Wi-Fi settings. Each resume checks the current
 * network: once it is the ZMD_SAP hotspot, SetupStep3Dialog opens with the saved arguments and
 * this dialog closes itself.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

/**
 * zlink设备连接上ap热点弹框
 */

public class ZlinkConnectApWifiDialog<T extends ActivityBase> extends SetupDialogBase<T> {
    /**
     * Read in onViewCreated, which runs before onResume, and handed on to the next step.
     */
    private Bundle mArgs;

    /**
     * Shows the dialog with the given arguments, tagged by the class simple name.
     */
    public static <T extends ActivityBase> ZlinkConnectApWifiDialog<T> show(T t, Bundle args) {
        ZlinkConnectApWifiDialog<T> dlg = new ZlinkConnectApWifiDialog<>();
        dlg.setArguments(args);
        dlg.show(t.getSupportFragmentManager(), ZlinkConnectApWifiDialog.class.getSimpleName());
        return dlg;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mArgs = getArgsAndUpdatePage(5);
        view.findViewById(R.id.btn_backspace).setOnClickListener(this);
        view.findViewById(R.id.bt_to_set_wifi).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backspace:
                dismiss();
                break;
            case R.id.bt_to_set_wifi:
                //进入系统wifi界面
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // These extras are passed as they are to the system settings screen.
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("wifi_enable_next_on_connect", true);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WifiManager wifi = (WifiManager) getBaseActivity().getSystemService(Context.WIFI_SERVICE);
        // The returned state is not used.
        wifi.getWifiState();
        WifiInfo info = wifi.getConnectionInfo();
        // A missing connection info gives null, which never matches the hotspot name.
        String wifiId = info != null ? info.getSSID() : null;
        // The literal includes double quotes because getSSID reports UTF-8 names wrapped in
        // quotes; returning from settings resumes the dialog and runs this check.
        if ("\"ZMD_SAP\"".equals(wifiId)) {
            //连上热点
            SetupStep3Dialog.show(getBaseActivity(), mArgs);
            dismissDelayed();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_zlink_tips;
    }

}
