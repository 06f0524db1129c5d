/*
 * Settings page for one camera. It reads the uid from its arguments, so newInstance must be given
 * a bundle holding "extra_p2p_uid". The Wi-Fi item passes the user and the uid to
 * SetupStep3Dialog, with the Wi-Fi flag set to true.
 */
package com.zaldefen.ulifeplus.fragment;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.dialog.setup.SetupStep3Dialog;

/**
 * The player's device settings page (tag 4). Its Wi-Fi item opens step 3 of the setup flow in its
 * device Wi-Fi mode for this device.
 */
public class DeviceSettingsFragment extends MediaBaseFragment {

    public static DeviceSettingsFragment newInstance(Bundle args) {
        DeviceSettingsFragment fragment = new DeviceSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.fragment_device_settings;
    }

    @Override
    public int getFragmentTag() {
        return 4;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        mP2PUid = getArguments().getString("extra_p2p_uid");
        root.findViewById(R.id.item_device_wifi).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_device_wifi) {
            Bundle args = new Bundle();
            // The keys match SetupDialogBase's user, uid and Wi-Fi flag keys. No page is passed,
            // so that step reads page 0.
            args.putString("extra_user", getBaseActivity().getUser_2());
            args.putString("extra_p2p_uid", mP2PUid);
            args.putBoolean("extra_for_setup_wifi", true);
            SetupStep3Dialog.show(getBaseActivity(), args);
        }
    }
}
