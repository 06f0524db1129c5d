/*
 * Drives the smart Wi-Fi configuration step of camera setup. When the activity is created, the
 * inherited setup fields (user, camera UID, SSID, password, BSSID, phone MAC, local IP) are copied
 * into a SmartConfig and handed to the SmartConnection chosen by mSmartCfgModule. onResume starts
 * the LAN search and onPause stops it. A match leads to adding the camera by one of three routes:
 * an Elife cloud add, a user-manager bind, or a direct database insert. Timeouts either re-enable
 * a retry button (mPage 2) or show a failure panel with ways back to earlier steps.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.goscam.smartconn.SmartConfig;
import android.goscam.smartconn.SmartConnection;
import android.goscam.utils.StringUtils;
import android.goscam.utils.WifiAdmin;
import android.goscam.utils.WifiUtils;
import android.goscam.view.ViewsUtils;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.net.cyulife.CyuLifeApi;
import com.zaldefen.ulifeplus.net.cyulife.GosgamCallBack;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeBaseResponse;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;
import com.zaldefen.ulifeplus.ulifeplusmanage.UlifeplusApi;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.BindDevResp;

import java.util.List;

/**
 * 正在配置WIFI
 */

public class SetupStep4SmartCfgDialog<T extends ActivityBase> extends SetupDialogBase<T>
		implements View.OnClickListener, SmartConnection.SmartConnectionCallback, AncApi.IAncApiCallback {

	/**
	 * Builds the dialog with the given arguments and shows it under the class's simple name as its
	 * fragment tag, so the caller keeps a handle to it.
	 */
	public static <T extends ActivityBase> SetupStep4SmartCfgDialog<T> show(T fragActivity, Bundle args) {
		SetupStep4SmartCfgDialog<T> dlg = new SetupStep4SmartCfgDialog<T>();
		dlg.setArguments(args);
		dlg.show(fragActivity.getSupportFragmentManager(), SetupStep4SmartCfgDialog.class.getSimpleName());
		return dlg;
	}

	private ImageView mImgPic;
	private boolean mDeviceFound = false;

	private SmartConfig mSmartConfig;
	private SmartConnection mSmartConnection;

	@Override
	@LayoutRes
	protected int getLayoutResource() {
		return R.layout.dialog_setup04;
	}

	private TextView mTvTip;
	private RelativeLayout mRlayMessage;
	private TextView mTxtTitle;

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);

		mImgPic = (ImageView) root.findViewById(R.id.img_setup03);
		mTvTip = (TextView) root.findViewById(R.id.tv_tip);
		mRlayMessage = (RelativeLayout) root.findViewById(R.id.rlay_fial_message);
		mRlayMessage.findViewById(R.id.btn_return_wifi_setup).setOnClickListener(this);
		mRlayMessage.findViewById(R.id.btn_return_add_camera).setOnClickListener(this);

		mTxtTitle = (TextView) root.findViewById(R.id.txt_device_info);
		mTxtTitle.setText(getString(R.string.setup02_title));

		root.findViewById(R.id.btn_backspace).setOnClickListener(this);

		nextBtn = (Button) root.findViewById(R.id.btn_next_step);
		nextBtn.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// The connection is chosen by the module set in the base dialog. Any config it already
		// holds is reused and then overwritten below, so the current setup fields always win.
		mSmartConnection = SmartConnection.select(mSmartCfgModule);
		mSmartConfig = mSmartConnection.getConfig();
		if (mSmartConfig == null) {
			mSmartConfig = new SmartConfig();
		}

		if (savedInstanceState != null) {
			// mPage == 2 is logged as the Ethernet install path, the same flag that later picks
			// the LAN image, the retry button and the step-2 back target.
			dbg.i("recover:", mUser, mP2PUid, mDevName, mSSID,
					"mIsEthInstalling=" + (mPage == 2));
		}

		if (getArguments() != null) {
			dbg.i("args:", mUser, mP2PUid, mDevName, mSSID,
					"mIsEthInstalling=" + (mPage == 2));
		}

		mSmartConfig.usr = mUser;
		mSmartConfig.matchUid = mP2PUid;
		mSmartConfig.ssid = mSSID;
		mSmartConfig.pwd = mPassword;
		mSmartConfig.bssid = mBSSID;
		mSmartConfig.phoneMac = mPhoneMac;
		mSmartConfig.localIp = mLocalIp;
		// build() runs after every field is set and before config(), so the connection receives
		// the finished config.
		mSmartConfig.build();

		mSmartConnection.config(mSmartConfig);
		mWifiAdmin = new WifiAdmin(getBaseActivity());
	}

	/**
	 * Timeout passed to every SmartConnection.start call, from onResume and from the retry button
	 * alike.
	 */
	private final int SMART_CONNECTION_TIME_OUT = 120;// 配网超时时长

	// 正在配网 回调成功
	@Override
	public void onSmartConnnectionMatched(String uid, boolean matched, long ms) {
		dbg.w("check device in lan", uid, "matched=" + matched, "cost=" + ms);

		// A false match is only logged. Only a true match stops the search, clears the timeout
		// counter and starts adding the camera.
		if (matched) {
			if (mSmartConnection != null) {
				mSmartConnection.stop();
			}
			mDeviceFound = true;
			connectCount = 0;
			// 配网成功
			addSuccessToDo();
		}
	}

	/**
	 * Consecutive timeouts since the last match. It is reset only in onSmartConnnectionMatched, so
	 * retries keep adding to it.
	 */
	private volatile int connectCount;

	@Override
	// 配网超时
	public void onSmartConnnectionTimeout(String uid) {

		// 超时重试计数, 失败显示状态
		mDeviceFound = false;
		connectCount++;

		if (mSmartConnection != null) {
			mSmartConnection.stop();
		}

		// The count decides which toast the mPage 2 path shows. The first and second timeouts give
		// the timeout toast; the third and later ones (connectCount 3, 4…) give the fail toast.
		final boolean tooManyTimeouts = connectCount >= 3;
		send(new Runnable() {
			public void run() {
				if (mPage == 2) {
					// On the Ethernet path the next button becomes a retry button instead of
					// opening the failure panel.
					setButtonState(true);
					toast(formatString(tooManyTimeouts ? R.string.setup04_toast_setwifi_fail
							: R.string.setup04_toast_setwifi_timeout));
				} else {

					// When the device has no Ethernet slot, this brand flag hides the
					// return-to-add-camera option and its text.
					if (!mHasEthernetSlot && getResources().getBoolean(R.bool.is_uplus_eye)) {
						mRlayMessage.findViewById(R.id.txt_item6).setVisibility(View.GONE);
						mRlayMessage.findViewById(R.id.btn_return_add_camera).setVisibility(View.GONE);
					}
					mRlayMessage.setVisibility(View.VISIBLE);
					nextBtn.setVisibility(View.GONE);
					mImgPic.setBackgroundResource(R.drawable.install_setup4_smartconn_fail);
					if (getResources().getBoolean(R.bool.is_voox)) {
						mTxtTitle.setText(R.string.setup02_title_fail);
						mRlayMessage.findViewById(R.id.txt_item6).setVisibility(View.GONE);
					}
					mTvTip.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Values come from mSmartConfig rather than the plain fields, because onActivityCreated
		// copied them there. mLocalIp is not saved.
		if (mSmartConfig != null) {
			outState.putString("extra_user", mSmartConfig.usr);
			outState.putString("extra_p2p_uid", mSmartConfig.matchUid);
			outState.putString("extra_device_name", mDevName);
			outState.putString("extra_wifi_name", mSmartConfig.ssid);
			outState.putString("extra_mac_addr", mSmartConfig.phoneMac);
			outState.putString("extra_wifi_bssid", mSmartConfig.bssid);
			outState.putString("extra_password", mSmartConfig.pwd);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImgPic.getLayoutParams();
		ViewsUtils.getRealSize(getContext());

		int imgId = R.drawable.install_setup4_smartconn;
		// mPage 2 shows the LAN image and the alternate tip. The Wi-Fi path uses the alternate tip
		// only for the voox brand.
		if (mPage == 2) {
			imgId = R.drawable.install_setup4_lan_smartconn;
			mTvTip.setText(getResources().getString(R.string.step04_tv_tip_));
		} else {
			imgId = R.drawable.install_setup4_smartconn;

			if (getResources().getBoolean(R.bool.is_voox)) {
				mTvTip.setText(getResources().getString(R.string.step04_tv_tip_));
			} else {
				mTvTip.setText(getResources().getString(R.string.step04_tv_tip));

			}
		}
		mImgPic.setImageResource(imgId);

		// Unless one of these three brand flags is set, the tip chosen above is cleared.
		if (!getResources().getBoolean(R.bool.is_ideanext) && !getResources().getBoolean(R.bool.is_zaldefen_app)
				&& !getResources().getBoolean(R.bool.is_voox)) {
			mTvTip.setText("");
		}

		if (mSmartConfig == null) {
			mSmartConfig = new SmartConfig();
		}
		dbg.w("smart config: tomatch uid =" + mSmartConfig.matchUid, mSmartConfig.usr, mSmartConfig.ssid,
				mDevName);

		// The search restarts on each resume and onPause stops it, so returning to the dialog
		// begins a fresh timeout window.
		mSmartConnection.start(getContext(), mSmartConfig.matchUid, SMART_CONNECTION_TIME_OUT, this);

	}

	@Override
	public void onPause() {
		super.onPause();
		if (mSmartConnection != null)
			mSmartConnection.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSmartConnection != null)
			mSmartConnection.release();
	}

	private Button btn_return_scan_qr_code;
	private Button nextBtn;
	private WifiAdmin mWifiAdmin;

	@Override
	public void onClick(View view) {
		// The soft keyboard is hidden before any button acts.
		getBaseActivity().hideSoftInput();
		int viewId = view.getId();
		switch (viewId) {

		case R.id.btn_backspace:
		case R.id.btn_return_wifi_setup:
			// The back target depends on the path: step 2 for Ethernet (mPage 2), step 3 for
			// Wi-Fi.
			if (mPage == 2) {
				SetupStep2Dialog.show(getBaseActivity(), getArgsSetup());
			} else {
				SetupStep3Dialog.show(getBaseActivity(), getArgsSetup());
			}
			dismissDelayed();
			break;
		case R.id.btn_next_step:
			//选择连接扫描到的WiFi
			String currentSSID = mWifiAdmin.getCurrentSSID();
			// Only on the Wi-Fi path, and only when the phone is not on the target SSID, the saved
			// network of the target SSID (WifiConfiguration.SSID is normally quoted) is connected.
			if(mPage != 2 && (mSSID == null || !mSSID.equals(currentSSID))){
				List<WifiConfiguration> configuration = mWifiAdmin.getConfiguration();
				for (int i = 0; i < configuration.size(); i++) {
					WifiConfiguration wifiConfiguration = configuration.get(i);
					if(WifiUtils.removeDoubleQuotes(wifiConfiguration.SSID).equals(mSSID)){
						mWifiAdmin.connectConfiguration(wifiConfiguration.networkId);
						break;
					}
				}
			}
			// The retry restarts the search with the same UID and disables the button until the
			// next timeout calls setButtonState(true).
			mSmartConnection.start(getContext(), mSmartConfig.matchUid, SMART_CONNECTION_TIME_OUT, this);
			setButtonState(false);
			break;
		case R.id.btn_return_add_camera:
			// Setup restarts from step 1 with only the user passed along.
			SetupStep1Dialog.show(getBaseActivity(), mUser);
			dismissDelayed();
			break;
		default:
			break;
		}
	}

	private void addSuccessToDo() {
		final DbHelper dbHelper = getBaseActivity().getDbHelper();

		// The user, UID and device name must all be non-empty. Otherwise only a toast is shown and
		// nothing is added.
		if (StringUtils.hasEmptyArgs(mSmartConfig.usr, mSmartConfig.matchUid, mDevName)) {
			toast(R.string.add_device_null);
		} else {
			AppLocal app = (AppLocal) getBaseActivity().getApplication();

			// Elife-hosted apps register the camera with the Elife API first and add it locally
			// only after that succeeds.
			if (app.isFromElife()) {
				CyuLifeApi.addCamera(mSmartConfig.matchUid, mDevName, new GosgamCallBack<CyuLifeBaseResponse>() {
					@Override
					public void onFail(String error) {
						if (getBaseActivity() != null) {
							getBaseActivity().showMessage(R.string.msg_error);
						}
					}

					@Override
					public void onSuccess(CyuLifeBaseResponse responseObject) {
						// Only ret 0 adds the camera locally; another ret, like onFail, shows a message.
						if (responseObject.getRet() == 0) {
							addCameraImpl(mSmartConfig, dbHelper);
						} else if (getBaseActivity() != null) {
							getBaseActivity().showMessage(R.string.um_device_bind_failed);
						}
					}
				});

			} else {
				boolean hasUserManager = getResources().getBoolean(R.bool.hasUserManager);
				// With a user manager (and not a single CyuLife build) the camera is bound on the
				// server and the button shows the binding text. Otherwise it goes straight into
				// the local database.
				if (hasUserManager && !AppLocal.isCyuLifeSingle()) {
					callAncBind(mSmartConfig);
					getBaseActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							nextBtn.setText(getResources().getString(R.string.binding));
						}
					});

				} else {
					addCameraImpl(mSmartConfig, dbHelper);
				}
			}
		}
	}

	private void callAncBind(final SmartConfig config) {
		try {
			// Result codes map to outcomes. Success stops loading and adds the camera locally.
			// No-owner or not-found reports not found. Owned by another or already bound by self
			// reports in use and closes the dialog. Any other code reports a bind failure.
			UlifeplusApi.getInstance().addDev(config.matchUid, true, mDevName, new RequestCallBack() {

				@Override
				public void onSuccess(Object obj) {

					if (obj != null) {
						BindDevResp resp = (BindDevResp) obj;
						if (resp != null) {
							int resultCode = resp.getResultCode();
							if (resultCode == DevAndUserManager.ULIFE20_SUCCESS) {
								if (getBaseActivity() != null) {
									getBaseActivity().stopLoading();
									addCameraImpl(mSmartConfig, getBaseActivity().getDbHelper());
								}
							} else if (resultCode == DevAndUserManager.ULIFE20_DEVICE_NO_OWNER || resultCode == DevAndUserManager.ULIFE20_DEVICE_NOT_FOND) {
								if (getBaseActivity() != null) {
									getBaseActivity().showMessage(R.string.um_device_not_found);
								}
							} else if (resultCode == DevAndUserManager.ULIFE20_DEVICE_OWNER_OTHER || resultCode == DevAndUserManager.ULIFE20_DEVICE_BINDED_BY_SELF) {
								if (getBaseActivity() != null) {
									getBaseActivity().showMessage(R.string.um_device_inused);
								}
								dismiss();
							} else {
								if (getBaseActivity() != null) {
									getBaseActivity().showMessage(R.string.um_device_bind_failed);
								}
							}
						}
					}
				}

				@Override
				public void onFailed(String msg) {
					if (getBaseActivity() != null) {
						getBaseActivity().showMessage(R.string.msg_error);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAncApiCallback(final AncApi.EAncApi api, CommonRespParser respParser) {
		// A null api becomes the Unknown code and a null parser becomes -101. -101 matches no case
		// in handleAncBindResult, so nothing is shown.
		final int ancApiCode = api == null ? AncApi.EAncApi.Unknown.CODE : api.CODE;
		final int ancRetCode = respParser == null ? -101 : respParser.getDataType();
		dbg.d(api, respParser);

		// Handling is moved to the UI thread because it shows messages and may dismiss the dialog.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleAncBindResult(ancApiCode, ancRetCode);
			}
		});

	}

	private void handleAncBindResult(int ancApiCode, int ancRetCode) {
		// 绑定设备
		if (ancApiCode == AncApi.EAncApi.Bind.CODE) {
			switch (ancRetCode) {
			case -265:
				getBaseActivity().showMessage(R.string.um_device_not_found);
				dismiss();
				break;
			case -263:
				getBaseActivity().showMessage(R.string.um_device_bind_failed);
				dismiss();
				break;
			case -261:
				getBaseActivity().showMessage(R.string.um_device_inused);
				dismiss();
				break;
			case -260:
				if (getBaseActivity() != null) {
					getBaseActivity().stopLoading();
					addCameraImpl(mSmartConfig, getBaseActivity().getDbHelper());
				}
				break;
			case -102:
				getBaseActivity().showMessage(R.string.um_connect_timeout);
				break;
			case 0:
				if (getBaseActivity() != null) {
					getBaseActivity().stopLoading();
					addCameraImpl(mSmartConfig, getBaseActivity().getDbHelper());
				}
				break;
			default:
				break;
			}
		}

	}

	private void addCameraImpl(final SmartConfig config, final DbHelper dbHelper) {

		// A duplicate is keyed on user plus UID. The list-changed broadcast is sent in both
		// branches, so device lists refresh either way.
		if (dbHelper.hasUid(config.usr, config.matchUid)) {
			getContext().sendBroadcast(new Intent("action_devlist_changed"));
			toast(formatString(R.string.add_device_exist, config.matchUid));
			dismiss();
		} else {
			// The user is passed for both the first and last arguments.
			dbHelper.addDevice(config.usr, config.matchUid, mDevName, config.usr);
			getContext().sendBroadcast(new Intent("action_devlist_changed"));
			send(new Runnable() {
				@Override
				public void run() {
					// The confirmation toast is skipped if the host is finishing by the time the
					// posted runnable runs.
					if (!isFinishing())
						toast(formatString(R.string.add_device_added, config.matchUid));
				}
			});

			dismiss();
		}
	}

	/**
	 * Enabled means retry: normal background and fail/retry label. Disabled means searching: gray
	 * background and connecting label.
	 */
	private void setButtonState(boolean flag) {
		nextBtn.setEnabled(flag);
		nextBtn.setBackgroundResource(flag ? R.drawable.slt_common_btn : R.drawable.slt_common_gray_btn);
		nextBtn.setText(flag ? formatString(R.string.setup04_button_fail)
				: formatString(R.string.setup04_button_connecting));
	}

}
