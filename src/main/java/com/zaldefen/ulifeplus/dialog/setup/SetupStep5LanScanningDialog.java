/*
 * A setup step that waits for the camera whose id is in mP2PUid to show up in a local network
 * scan, and then records it under the current user. onActivityCreated registers this dialog with
 * LanScan, and onResume starts the scan with a two-minute timeout task; onPause stops both. The
 * first scan result whose uid overlaps mP2PUid unregisters the callback. It then either binds the
 * device on the server through UlifeplusApi first, or adds it straight to the local database.
 * Repeated timeouts restart the scan until the third. Button clicks move between the other setup
 * dialogs or open a failure tips dialog.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.goscam.net.LanScan;
import android.goscam.net.LanScanCallback;
import android.goscam.smartconn.SmartConfig;
import android.goscam.smartconn.SmartConnection;
import android.goscam.utils.StringUtils;
import android.goscam.utils.WifiAdmin;
import android.goscam.utils.WifiUtils;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.ZaldefenAlertDialog;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;
import com.zaldefen.ulifeplus.ulifeplusmanage.UlifeplusApi;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.BindDevResp;

import java.util.List;

public class SetupStep5LanScanningDialog<T extends ActivityBase> extends
		SetupDialogBase<T> implements View.OnClickListener,
		SmartConnection.SmartConnectionCallback, LanScanCallback, AncApi.IAncApiCallback {
	/**
	 * Created in onActivityCreated; the next-step click uses it to read the current SSID and the
	 * saved Wi-Fi configurations.
	 */
	private WifiAdmin mWifiAdmin;
	/**
	 * Set when a scanned uid overlaps mP2PUid and cleared on every resume; the timeout task reads
	 * it to decide whether a timeout is reported.
	 */
	private boolean mHasMatched = false;
	private boolean mDeviceFound = false;
	private Button nextBtn;
	private ZaldefenAlertDialog mTipsDlg;
	/**
	 * Counts timeouts since the last match; a match resets it to 0 and a value of 3 or more stops
	 * further scan restarts.
	 */
	private volatile int connectCount;
	private RelativeLayout mRlayMessage;
	/**
	 * Rebuilt on each onResume; the same instance is posted again on timeout and removed in
	 * onPause.
	 */
	private Runnable mTimeoutTask;

	/**
	 * Builds the dialog, attaches the setup arguments and shows it tagged with the class simple
	 * name, returning the instance to the caller.
	 */
	public static <T extends ActivityBase> SetupStep5LanScanningDialog<T> show(
			T t, Bundle args) {
		SetupStep5LanScanningDialog<T> dlg = new SetupStep5LanScanningDialog<>();
		dlg.setArguments(args);
		dlg.show(t.getSupportFragmentManager(), SetupStep5LanScanningDialog.class.getSimpleName());
		return dlg;
	}

	// 超时控制
	private final int SMART_CONNECTION_TIME_OUT = 2 * 60;

	@Override
	@LayoutRes
	protected int getLayoutResource() {
		return R.layout.dialog_setup05_lanscanning;
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		// 获取控件信息
		root.findViewById(R.id.iv_setup05_lanscanning_state);
		nextBtn = (Button) root.findViewById(R.id.btn_setup5_chk_lanscanning);
		nextBtn.setOnClickListener(this);
		root.findViewById(R.id.btn_backspace).setOnClickListener(this);

		// 设置提示消息.
		TextView tipsTxt = ((TextView) root.findViewById(R.id.txt_device_info));
		tipsTxt.setText(R.string.setup05_intent);

		TextView txtTip1 = (TextView) root.findViewById(R.id.tv_ambarella_tip1);
		TextView txtTip2 = (TextView) root.findViewById(R.id.tv_ambarella_tip2);
		// Page 1 uses the standard failure tips, hiding the second one when is_uplus_eye is set;
		// page 4 uses the scan variants; other pages keep the layout text.
		switch (mPage) {
		case 1:
			txtTip1.setText(R.string.ambarella_setup05_fail_txt1);
			txtTip2.setText(R.string.ambarella_setup05_fail_txt2);
			if (getResources().getBoolean(R.bool.is_uplus_eye)) {
				txtTip2.setVisibility(View.GONE);
			}
			break;
		case 4:
			txtTip1.setText(R.string.ambarella_setup05_fail_txt1_scan);
			txtTip2.setText(R.string.ambarella_setup05_fail_txt2_scan);
			break;
		default:
			break;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mWifiAdmin = new WifiAdmin(getBaseActivity());
		// Stays registered until a match or onDestroy removes it.
		LanScan.addCallback(this);
	}

	@Override
	public void onLanScanCallback(String uid, String ip, long costMs) {
		// Reports with no uid, or arriving before a target id is known, are ignored.
		if (uid == null || mP2PUid == null)
			return;
		// Substring either way, so a target "A1B2" matches a scanned "A1B2C" and a scanned "A1B2"
		// matches a target "A1B2C".
		if (uid.contains(mP2PUid) || mP2PUid.contains(uid)) {
			mHasMatched = true;

		}
		// Called for every report; while mHasMatched is still false the callee does nothing.
		onSmartConnnectionMatched(uid, mHasMatched, costMs);
	}

	@Override
	public void onSmartConnnectionMatched(String p2pUid, boolean matched,
			long costInMillsec) {
		// The scan keeps running here; if the timeout task is still pending it later stops the
		// scan and, seeing mHasMatched true, reports no timeout.
		if (matched) {
			mDeviceFound = true;
			connectCount = 0;
			LanScan.removeCallback(this);
			boolean hasUserManager = getResources().getBoolean(
                    R.bool.hasUserManager);
			// Server binding runs only when the hasUserManager resource is true and the app is not
			// in single mode; otherwise the device goes straight into the local database.
			if (hasUserManager && !AppLocal.isCyuLifeSingle()) {
				callAncBind();
			} else {
				addCameraImpl();
			}
		}
	}

	/**
	 * Asks the server to bind mP2PUid with mDevName; any exception thrown while issuing the
	 * request is printed and swallowed, leaving the dialog as it is.
	 */
	private void callAncBind() {
		try {
			UlifeplusApi.getInstance().addDev(mP2PUid, true, mDevName,
					new RequestCallBack() {

						@Override
						public void onSuccess(Object o) {
							// The reply can arrive after the dialog has left its activity, so
							// nothing is shown then.
							if (null != o && getBaseActivity() != null) {
								BindDevResp bindDevResp = (BindDevResp) o;
								if (bindDevResp != null) {
									int resultCode = bindDevResp
                                            .getResultCode();

									// 0表示已添加到用户列表中; 11|12表示已在其他用户列表中; 13|14表示设备未找到;

									switch (resultCode) {
									// Only full success stops the loading indicator and continues
									// to the local add.
									case DevAndUserManager.ULIFE20_SUCCESS:
										getBaseActivity().stopLoading();
										addCameraImpl();
										break;
									// Not-found results show a message but keep the dialog open.
									case DevAndUserManager.ULIFE20_DEVICE_NO_OWNER:
									case DevAndUserManager.ULIFE20_DEVICE_NOT_FOND:
										getBaseActivity().showMessage(
												R.string.um_device_not_found);
										break;
									// Already-bound results show the in-use message and close the
									// dialog.
									case DevAndUserManager.ULIFE20_DEVICE_BINDED_BY_SELF:
									case DevAndUserManager.ULIFE20_DEVICE_OWNER_OTHER:
										getBaseActivity().showMessage(
												R.string.um_device_inused);
										dismiss();
										break;
									// Any other code shows the bind-failed message and keeps the
									// dialog open.
									default:
										getBaseActivity().showMessage(
												R.string.um_device_bind_failed);
										break;
									}
								}
							}
						}

						@Override
						public void onFailed(String error) {

							// Transport failures show a generic error and keep the dialog open.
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
	public void onAncApiCallback(AncApi.EAncApi api, CommonRespParser resp) {
		// A null api maps to the Unknown code, which handleAncBindResult ignores; a null response
		// becomes -101, which has no case there and so does nothing.
		final int apiCode = api == null ? AncApi.EAncApi.Unknown.CODE : api.CODE;
		// 无响应时按 -101 处理
		final int ancRetCode = resp == null ? -101
				: resp.getDataType();
		dbg.d(api, resp);
		// The callback may come on another thread, so the result is handled on the UI thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				handleAncBindResult(apiCode, ancRetCode);
			}
		});
	}

	/**
	 * Only Bind results are handled: 0 and -260 add locally (-260 also stops loading if the
	 * activity exists), -102 shows a timeout and keeps the dialog, -261, -263 and -265 show a
	 * message and dismiss, and other codes are ignored.
	 */
	private void handleAncBindResult(int ancApiCode, int ancRetCode) {
		if (ancApiCode == AncApi.EAncApi.Bind.CODE) {
			switch (ancRetCode) {
			case 0:
				addCameraImpl();
				break;
			case -102:
				getBaseActivity().showMessage(R.string.um_connect_timeout);
				break;
			case -261:
				getBaseActivity().showMessage(R.string.um_device_inused);
				dismiss();
				break;
			case -263:
				getBaseActivity().showMessage(R.string.um_device_bind_failed);
				dismiss();
				break;
			case -265:
				getBaseActivity().showMessage(R.string.um_device_not_found);
				dismiss();
				break;
			case -260:
				if (getBaseActivity() != null) {
					getBaseActivity().stopLoading();
					addCameraImpl();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Three outcomes: empty user, uid or name only toasts and keeps the dialog; an already stored
	 * uid refreshes lists, toasts and dismisses; otherwise it inserts the device with mUser as
	 * both user arguments, refreshes, then dismisses.
	 */
	private void addCameraImpl() {
		DbHelper helper = getBaseActivity()
				.getDbHelper();
		if (StringUtils.hasEmptyArgs(mUser, mP2PUid, mDevName)) {
			toast(R.string.add_device_null);
		} else if (helper.hasUid(mUser, mP2PUid)) {
			// Broadcast even for an existing device, so device lists still get the change event.
			getContext().sendBroadcast(
					new Intent(
							"action_devlist_changed"));
			toast(formatString(R.string.add_device_exist, mP2PUid));
			dismiss();
		} else {
			// 账号下添加设备.
			helper.addDevice(mUser, mP2PUid, mDevName, mUser);
			getContext().sendBroadcast(
					new Intent(
							"action_devlist_changed"));
			// The toast is posted and appears only if the activity is not finishing when it runs.
			send(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						toast(formatString(R.string.add_device_added,
								mP2PUid));
				}
			});
			// The success toast was only posted; it runs later and is skipped if the activity is
			// finishing.
			dismiss();
		}
	}

	@Override
	public void onSmartConnnectionTimeout(String p2pUid) {
		// Scanning was already stopped by the timeout task before this runs.
		mDeviceFound = false;
		// Each timeout counts one attempt. For example, counts 1 and 2 restart the scan with a new
		// timer and show the timeout toast. From 3 on the scan stays stopped and the fail toast is
		// shown instead.
		connectCount++;
		final boolean tooManyTimeouts = (connectCount >= 3);
		if (!tooManyTimeouts) {
			LanScan.getInstance().start();
			// Reposts the same timeout task, which stops the scan again and comes back here if
			// still unmatched.
			sendDelayed(mTimeoutTask, SMART_CONNECTION_TIME_OUT * 1000);

		}

		// The UI update runs through send; only devices with an Ethernet slot get the next button
		// re-enabled with its fail label and a toast.
		send(new Runnable() {

			@Override
			public void run() {
				if (mHasEthernetSlot) {
					setButtonState(true);
					toast(formatString(tooManyTimeouts ? R.string.setup04_toast_setwifi_fail
							: R.string.setup04_toast_setwifi_timeout));
				} else if (!mHasEthernetSlot) {
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts a fresh search, so a match from before a pause does not count.
		mHasMatched = false;
		LanScan.getInstance().start();
		// 定时跳过
		mTimeoutTask = new Runnable() {
			@Override
			public void run() {
				// Stops the scan first, so the timeout handler decides from a stopped state
				// whether to restart it.
				LanScan.getInstance().stop();
				if (!mHasMatched) {
					onSmartConnnectionTimeout(mP2PUid);
				}
			}
		};
		sendDelayed(mTimeoutTask, SMART_CONNECTION_TIME_OUT * 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The tips dialog is closed on pause.
		if (mTipsDlg != null) {
			mTipsDlg.dismiss();
		}
		// Scanning and its timer stop while paused. The next onResume starts both again.
		LanScan.getInstance().stop();
		removeDelayed(mTimeoutTask);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters this listener and releases the shared LanScan instance when the dialog is
		// destroyed.
		LanScan.removeCallback(this);
		LanScan.getInstance().release();
	}



	@Override
	public void onClick(View view) {
		// Every click first hides the keyboard and closes any open tips dialog.
		getBaseActivity().hideSoftInput();
		if (mTipsDlg != null) {
			mTipsDlg.dismiss();
		}
		switch (view.getId()) {
		// Both back buttons reopen the QR-code step with the current setup arguments, then close
		// this dialog through dismissDelayed.
		case R.id.btn_backspace:
		case R.id.btn_return_wifi_setup:
			// 返回扫码页面.
			SetupStep4ScanQRCodeDialog.show(getBaseActivity(),
					getArgsSetup());
			dismissDelayed();
			break;
		case R.id.btn_next_step: {
			String currentSSID = mWifiAdmin.getCurrentSSID();
			// Page 2 skips this step. On other pages, if mSSID is null or differs from the current
			// SSID, the saved configuration of the target SSID mSSID is connected.
			if (mPage != 2 && (mSSID == null || !mSSID.equals(currentSSID))) {
				// The first saved configuration whose unquoted SSID equals mSSID is connected; if
				// none matches, nothing is connected.
				List<WifiConfiguration> list = mWifiAdmin.getConfiguration();
				for (int i = 0; i < list.size(); ++i) {
					WifiConfiguration wifiConfig = list.get(i);
					if (WifiUtils.removeDoubleQuotes(wifiConfig.SSID).equals(mSSID)) {
						mWifiAdmin.connectConfiguration(wifiConfig.networkId);
						break;
					}
				}
			}
			{
				// The button turns gray with its connecting label on every path; only the timeout
				// path enables it again.
				setButtonState(false);
			}
		}
			break;
		// This and the next button live in the tips dialog and are routed back here because it
		// sets this dialog as their listener.
		case R.id.btn_ambarella_tosetup_wifi:
			SetupStep3Dialog.show(getBaseActivity(), getArgsSetup());
			dismissDelayed();
			break;
		case R.id.btn_ambarella_return_addcamrea:
			SetupStep1Dialog.show(getBaseActivity(), mUser);
			dismissDelayed();
			break;
		case R.id.btn_setup5_chk_lanscanning:
			// Kept in mTipsDlg so a pause or the next click can dismiss it.
			mTipsDlg = new ZaldefenAlertDialog(getContext(),R.layout.dialog_setup05_ambarella_fail, new ZaldefenAlertDialog.ZaldefenAlertDialogCallback() {

				@Override
				public void onZaldefenAlertDialogViewCreate(ZaldefenAlertDialog dlg,
						View root) {
					root.findViewById(R.id.btn_ambarella_tosetup_wifi)
							.setOnClickListener(
									SetupStep5LanScanningDialog.this);
					root.findViewById(R.id.btn_ambarella_return_addcamrea)
							.setOnClickListener(
									SetupStep5LanScanningDialog.this);
					// With is_uplus_eye set, the return-to-add-camera button is hidden.
					if (getResources().getBoolean(R.bool.is_uplus_eye)) {
						root.findViewById(R.id.btn_ambarella_return_addcamrea)
								.setVisibility(View.GONE);
					}

				}

				@Override
				public void onZaldefenAlertDialogStart(ZaldefenAlertDialog dlg,
						View contentView) {

				}
			});
			mTipsDlg.show();
			break;

		// Goes back to step 2 with the current setup arguments.
		case R.id.btn_return_add_camera:
			SetupStep2Dialog.show(getBaseActivity(), getArgsSetup());
			dismissDelayed();
			break;

		default:
			break;
		}
	}

	/**
	 * 待配网成功后需要做的事情.
	 */
	private void addSuccessToDo() {
		// Same three outcomes as addCameraImpl, but the user and device uid come from the
		// SmartConfig of the module mSmartCfgModule rather than from mUser and mP2PUid.
		final SmartConfig config = SmartConnection.select(mSmartCfgModule)
				.getConfig();
		DbHelper helper = getBaseActivity()
				.getDbHelper();
		if (StringUtils.hasEmptyArgs(config.usr, config.matchUid, mDevName)) {
			toast(R.string.add_device_null);
		} else if (helper.hasUid(config.usr, config.matchUid)) {
			getContext().sendBroadcast(
					new Intent(
							"action_devlist_changed"));
			toast(formatString(R.string.add_device_exist, config.matchUid));
			dismiss();
		} else {
			// 账号下添加设备.
			helper.addDevice(config.usr, config.matchUid, mDevName, config.usr);
			getContext().sendBroadcast(
					new Intent(
							"action_devlist_changed"));
			send(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						toast(formatString(R.string.add_device_added,
								config.matchUid));
				}
			});
			dismiss();
		}
	}

	/**
	 * Enabled means the normal background with the fail label; disabled means gray with the
	 * connecting label. Nothing happens before the view has set nextBtn.
	 */
	private void setButtonState(boolean isEnabled) {
		if (nextBtn != null) {
			nextBtn.setEnabled(isEnabled);
			nextBtn.setBackgroundResource(isEnabled ? R.drawable.slt_common_btn
					: R.drawable.slt_common_gray_btn);
			nextBtn.setText(isEnabled ? formatString(R.string.setup04_button_fail)
					: formatString(R.string.setup04_button_connecting));
		}
	}
}
