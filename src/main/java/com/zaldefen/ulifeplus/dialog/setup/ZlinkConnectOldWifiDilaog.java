/*
 * Asks the user to leave the device's hotspot and rejoin their usual Wi-Fi. onViewCreated stores
 * the setup arguments with the page set to 5, and the button opens the system Wi-Fi settings. On
 * every resume, any SSID other than the quoted ZMD_SAP, including none, opens
 * SetupStep4SmartCfgDialog with those arguments and closes this dialog.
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
 * zlink设备联网成功，退出热点设置，需要连接回原来的wifi
 */
public class ZlinkConnectOldWifiDilaog<T extends ActivityBase> extends SetupDialogBase<T> {
    /**
     * Filled in onViewCreated and passed to the smart-config step.
     */
    private Bundle mArgs;

    /**
     * Shows the dialog with the given arguments, tagged by the class simple name.
     */
    public static <T extends ActivityBase> ZlinkConnectOldWifiDilaog<T> show(T t, Bundle args) {
        ZlinkConnectOldWifiDilaog<T> dlg = new ZlinkConnectOldWifiDilaog<>();
        dlg.setArguments(args);
        dlg.show(t.getSupportFragmentManager(), ZlinkConnectOldWifiDilaog.class.getSimpleName());
        return dlg;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_zlink_old_wifi_tips;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backspace:
                dismiss();
                break;
            case R.id.bt_to_set_wifi:
                //点击进入设置wifi界面
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // These extras are passed as they are to the system settings screen.
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("wifi_enable_next_on_connect", true);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mArgs = getArgsAndUpdatePage(5);
        view.findViewById(R.id.btn_backspace).setOnClickListener(this);
        view.findViewById(R.id.bt_to_set_wifi).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        WifiManager wifi = (WifiManager) getBaseActivity().getSystemService(Context.WIFI_SERVICE);
        // The returned state is not used.
        wifi.getWifiState();
        WifiInfo info = wifi.getConnectionInfo();
        // Null connection info leaves wifiId null, which counts as being off the hotspot.
        String wifiId = info != null ? info.getSSID() : null;
        // This check also runs on the first resume, so a phone already off the hotspot moves on at
        // once.
        if (!"\"ZMD_SAP\"".equals(wifiId)) {
            //连上原来的wifi
            SetupStep4SmartCfgDialog.show(getBaseActivity(), mArgs);
            dismissDelayed();
        }
    }
}
