/*
 * Runs the second setup step as a dialog: the device UID comes only from a scanned QR code, the
 * user types a device name, and the device is added by the route the install mode needs. A scan
 * starts CaptureActivity, and its result arrives through onActivityResult or the activity's result
 * listener and goes to recognizeQRCode. That method checks the code against mIntentFromPage, may
 * switch mPage, and fills the UID field. Edits to either field re-run updateBtnState, so the add
 * button needs both filled. onClick then opens the next step by mPage, or in mode 3 optionally
 * binds through UlifeplusApi and stores the device in the local database.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.app.Activity;
import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.goscam.qrcode.QRCodec;
import android.goscam.utils.StringUtils;
import android.goscam.view.NonSpecCharEditText;
import android.goscam.view.ViewsUtils;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.CaptureActivity;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;
import com.zaldefen.ulifeplus.ulifeplusmanage.UlifeplusApi;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.BindDevResp;

/**
 * 二部曲
 */
public class SetupStep2Dialog<T extends ActivityBase> extends SetupDialogBase<T> implements View.OnClickListener
        , ActivityBase.OnActivityResultListener, TextWatcher, AncApi.IAncApiCallback {
    /**
     * Request code used when starting CaptureActivity, and matched in both result handlers.
     */
    private static final int REQ_SCAN_QR_CODE = 1;

    private NonSpecCharEditText mEdDevUid;
    private NonSpecCharEditText mEdDevName;
    private Button mBtnAddDev;
    private String mDevid;
    private TextView mTvTip02;

    /**
     * Holds the last recognised QR code; it is null until a scan is recognised or when
     * newRecognizedQRC rejects the text, and onDestroy clears it.
     */
    private QRCodec mQrCodec;

    /**
     * Capability of the last accepted code, sent onward as "extra_ability". It stays 0 until a
     * code passes every check, and a later rejected scan leaves the earlier value in place.
     */
    private int mAbility = 0;

    /**
     * Arguments default to page 1 when the caller passes none or leaves "extra_page" unset.
     */
    public static <T extends ActivityBase> SetupStep2Dialog<T> show(T activity, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        if (!args.containsKey("extra_page")) {
            args.putInt("extra_page", 1);
        }
        SetupStep2Dialog<T> dlg = new SetupStep2Dialog<>();
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), SetupStep2Dialog.class.getSimpleName());
        return dlg;
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.dialog_setup02;
    }


    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        TextView txtTitle = root.findViewById(R.id.txt_device_info);
        txtTitle.setText(getString(R.string.add_device));
        Point p = ViewsUtils.getRealSize(getContext());
        int w = p.x;
        int h = p.y;
        int smallWidth = Math.min(w, h);
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) root.findViewById(R.id.img_setup04).getLayoutParams();
        // 图片宽600,高347
        imgParams.width = smallWidth * 2 / 3;
        imgParams.height = imgParams.width * 347 / 600;

        mEdDevUid = root.findViewById(R.id.ed_devuid);
        mEdDevName = root.findViewById(R.id.ed_devname);
        mTvTip02 = root.findViewById(R.id.tv_tip02);

        // The UID cannot be typed; it changes only through setText, from saved state or a
        // recognised code.
        mEdDevUid.setEnabled(false);

        mEdDevUid.addTextChangedListener(this);
        mEdDevName.addTextChangedListener(this);

        root.findViewById(R.id.btn_backspace).setOnClickListener(this);
        root.findViewById(R.id.btn_get_qrcode).setOnClickListener(this);
        mBtnAddDev = root.findViewById(R.id.btn_adddevice);
        mBtnAddDev.setOnClickListener(this);
        // Sets the initial button state, since the watchers only react to later edits.
        updateBtnState();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Receives results forwarded by the activity; onDestroy unregisters this.
        getBaseActivity().setOnActivityResultListener(this);
        TextView txtTitle = getView().findViewById(R.id.txt_device_info);
        // Replaces the generic title set in onViewCreated with the title for the current mode.
        txtTitle.setText(getString(getTitleResource()));

        // Restores the values that onSaveInstanceState copied out of the fields; setText also
        // fires the watchers and updates the button.
        mEdDevUid.setText(mP2PUid);
        mEdDevName.setText(mDevName);
        // Mode 3 shows no tip; every other mode joins two tip strings and renders the second in
        // red through HTML.
        if (mPage == 3) {
            mTvTip02.setText("");
        } else {
            mTvTip02.setText(Html.fromHtml(getResources().getString(R.string.step02_tv_tip1) + " " + "<font color=\"#df1235\">" + getString(R.string.step02_tv_tip2) + "</font>"));
        }

    }

    @Override
    public void onDestroy() {
        // Detaches the text watchers and the activity result hook so neither calls into this
        // dialog after it is destroyed.
        mEdDevUid.removeTextChangedListener(this);
        mEdDevName.removeTextChangedListener(this);
        mQrCodec = null;
        getBaseActivity().setOnActivityResultListener(null);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the current field text into the shared fields before the base class saves state.
        mP2PUid = mEdDevUid.getText().toString();
        mDevName = mEdDevName.getText().toString();
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dbg.i("resultCode=" + resultCode, "requestCode=" + requestCode);
        // Only a successful result for REQ_SCAN_QR_CODE is handled, and everything else is
        // ignored. An empty "codedContent" extra shows the scan error instead of being parsed.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQ_SCAN_QR_CODE:
                        String content = data.getStringExtra("codedContent");
                        if (TextUtils.isEmpty(content)) {
                            toast(R.string.setup_qrcscan_error);
                        } else {
                            Log.d("devtag", "content=" + content);
                            if (mEdDevUid != null) {
                                recognizeQRCode(content);
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies the same handling as onActivityResult, for results the activity forwards to the
        // listener registered in onActivityCreated.
        dbg.i("resultCode=" + resultCode, "requestCode=" + requestCode);
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQ_SCAN_QR_CODE:
                        String content = data.getStringExtra("codedContent");
                        if (TextUtils.isEmpty(content)) {
                            toast(R.string.setup_qrcscan_error);
                        } else {
                            // 扫描二维码结果
                            if (mEdDevUid != null) {
                                recognizeQRCode(content);
                            }
                        }
                        break;
                }
                break;
        }

    }

    /**
     * 识别扫描的二维码, 并根据安装方式检查其是否可用
     */
    private void recognizeQRCode(String qrtext) {
        boolean errorQRCode = false;    // 二维码错误
        int errorTip = R.string.setup_qrcscan_error;   // 错误提示
        int pageToChange = mPage;    // 进入顺序
        dbg.i("qrtext=" + qrtext);
        if (qrtext == null) {
            return;
        }
        // The target page restarts from the entry mode, not the current mPage, so an earlier
        // switch to page 4 does not carry over to a rescan.
        pageToChange = mIntentFromPage;
        // newRecognizedQRC returns null for unrecognised text, which skips the checks and ends in
        // the default scan error toast.
        mQrCodec = QRCodec.newRecognizedQRC(qrtext);
        if (mQrCodec != null) {
            // A raw UID code is one whose whole text equals the device ID.
            boolean isRawUid = mQrCodec.szDevID.equals(qrtext);
            // These capability fields are written before any check, so they hold the last
            // recognised code's values even when that code is rejected.
            mHasEthernetSlot = mQrCodec.hasEthernetSlot();
            mHasSmartConfig = mQrCodec.hasSmartWifi();
            mSmartCfgModule = mQrCodec.getSmartWifiModule();
            // Each mode accepts different kinds of code. For example, in mode 1 a factory code
            // without smart WiFi passes but moves pageToChange to 4, so the add button later opens
            // SetupStep3Dialog through the QR-config branch.
            switch (mIntentFromPage) {
                // 无线(智能安装)
                case 1:
                    if (isRawUid) {
                        // Converts a raw UID to a WiFi config and forces smart config on.
                        mQrCodec.rawIDToWiFiConfig();
                        // 强制智能安装
                        mHasSmartConfig = true;
                        dbg.i("裸UID直接允许直接安装");
                    } else {
                        if (!mQrCodec.isFactoryProduction()) {
                            // 非出厂二维码, 不能用于无线
                            errorQRCode = true;
                            dbg.i("普通安装不能使用非出厂二维码:");
                        } else {
                            if (!mHasSmartConfig) {
                                // 跳转到下一界面中, 使用WiFi扫描方式
                                pageToChange = 4;
                                dbg.i("无线安装, 且不支持Smart, 使用二维码进行WiFi配置");
                            }
                        }
                    }
                    break;
                // 无线(非智能安装1)
                case 4:
                    // Mode 4 needs a factory code and refuses raw UIDs; a factory code is
                    // converted to QR config only when hasScanQrConWifi() is true.
                    if (isRawUid) {
                        errorQRCode = true;
                    } else {
                        if (!mQrCodec.isFactoryProduction()) {
                            // 非出厂二维码, 不能用于无线
                            errorQRCode = true;
                            dbg.i("普通安装不能使用非出厂二维码:");
                        } else {
                            // 出厂二维码, 可以用于WiFi安装
                            if (mQrCodec.hasScanQrConWifi()) {
                                mQrCodec.rawIDToQRConfig();
                            }
                        }
                    }
                    break;
                // 局域网安装
                case 2:
                    // LAN mode accepts a raw UID after converting it to LAN config, or a factory
                    // code whose device has an Ethernet slot.
                    if (isRawUid) {
                        mQrCodec.rawIDToLanConfig();
                        dbg.i("裸UID直接允许直接安装");
                    } else {
                        if (!mQrCodec.isFactoryProduction()) {
                            // 非出厂二维码, 不能用于局域网
                            errorQRCode = true;
                            dbg.i("局域网安装不能使用非出厂二维码:");
                        } else {
                            if (!mHasEthernetSlot) {
                                errorQRCode = true;
                                dbg.i("不支持有线, 且使用有线安装");
                            }
                        }
                    }
                    break;
                // 分享
                case 3:
                    // Mode 3 accepts only a sharing code and refuses raw UIDs.
                    if (isRawUid) {
                        errorQRCode = true;
                        dbg.i("裸UID不直接允许直接安装");
                    } else {
                        if (!mQrCodec.isIPCSharing()) {
                            errorQRCode = true;
                            dbg.i("分享功能必须使用分享的二维码");
                        }
                    }
                    break;
                default:
                    errorQRCode = true;
                    break;
                case 5:
                    // Mode 5 skips every check and forces smart config module 4.
                    mSmartCfgModule = 4;
                    break;
            }

            // isFromElife() and the code's isElife() must agree, and a mismatch either way rejects
            // the code. Only the second case replaces the tip with elife_start_error.
            if (mAppLocal.isFromElife() && !mQrCodec.isElife()) {
                errorQRCode = true;
                dbg.i("彩易生活跳转, 不支持非彩易二维码");
            }
            if (!mAppLocal.isFromElife() && mQrCodec.isElife()) {
                errorQRCode = true;
                errorTip = R.string.elife_start_error;
                dbg.i("公版二维码, 不支持彩易二维码");
            }
            dbg.i(mQrCodec, "qrc: smartwifi=" + mHasSmartConfig, "eth=" + mHasEthernetSlot
                    , "cap=" + mQrCodec.capability, "mIntentFromPage=" + mIntentFromPage
                    , "mSmartCfgModule=" + mSmartCfgModule, "errorQRCode" + errorQRCode);
            if (!errorQRCode) {
                mAbility = mQrCodec.capability;
            }
        }
        // A rejection changes nothing but shows the toast. On success, the page switch takes
        // effect and the UID is shown, which re-runs updateBtnState through the watcher.
        if (errorQRCode || mQrCodec == null) {
            toast(errorTip);
        } else {
            mPage = pageToChange;
            mEdDevUid.setText(mQrCodec.szDevID);
        }
    }

    @Override
    public void onClick(View v) {
        getBaseActivity().hideSoftInput();
        // Field text is gathered into the arguments on every click, including back and scan.
        Bundle args = getArgumentsAndUpdateDevInfo(String.valueOf(mEdDevUid.getText()), String.valueOf(mEdDevName.getText()));
        switch (v.getId()) {
            // 返回键
            case R.id.btn_backspace:
                // Back reopens step one for the same user and closes this dialog.
                SetupStep1Dialog.show(getBaseActivity(), mUser);
                dismissDelayed();
                break;
            // 二维码标签
            case R.id.btn_get_qrcode:
                if (mEdDevUid != null) {
                    // Clearing the UID first disables the add button until a new scan is accepted.
                    mEdDevUid.setText(null);
                }
                Intent intent = new Intent(getBaseActivity(), CaptureActivity.class);
                // Uses the fragment's startActivityForResult, so the result reaches
                // onActivityResult here.
                startActivityForResult(intent, REQ_SCAN_QR_CODE);
                break;
            // 添加设备
            case R.id.btn_adddevice:
                args.putInt("extra_ability", mAbility);
                // Routes by the page that recognizeQRCode may have changed: 2 goes to
                // SetupStep4SmartCfgDialog, 5 to ZlinkConnectApWifiDialog, and 4 or any unlisted
                // page to SetupStep3Dialog. Page 3 stays here and adds the device; this dialog is
                // dismissed only once the add runs.
                switch (mPage) {
                    // 局域网
                    case 2:
                        SetupStep4SmartCfgDialog.show(getBaseActivity(), args);
                        dismissDelayed();
                        break;
                    // 快速安装
                    case 3:
                        // 是否有用户管理系统
                        boolean hasUserManager = getResources().getBoolean(R.bool.hasUserManager);
                        // When the hasUserManager resource is false, the device goes straight to
                        // the local database; when it is true, the server bind must succeed first.
                        if (!hasUserManager) {
                            // 不需要再进行绑定, 直接添加设备
                            addCameraImpl();
                        } else {
                            callAncBind();
                        }
                        break;
                    // 使用二维码
                    case 4:
                        SetupStep3Dialog.show(getBaseActivity(), args);
                        dismissDelayed();
                        break;
                    case 5:
                        ZlinkConnectApWifiDialog.show(getBaseActivity(), args);
                        dismissDelayed();
                        break;
                    // 智能无线
                    default:
                        SetupStep3Dialog.show(getBaseActivity(), args);
                        dismissDelayed();
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 绑定界面
     */
    private void callAncBind() {
        getBaseActivity().showLoadingAWhile();
        try {
            // Binds mP2PUid and mDevName through the server. An exception thrown while issuing the
            // call is only printed, and the dialog stays open.
            UlifeplusApi.getInstance().addDev(mP2PUid, false, mDevName, new RequestCallBack() {
                @Override
                public void onSuccess(Object obj) {
                    if (obj != null) {
                        BindDevResp resp = (BindDevResp) obj;
                        if (resp != null) {
                            int resultCode = resp.getResultCode();
                            // Success stops loading and adds the device locally; no-owner and
                            // not-found share one message, and any other code reports a bind
                            // failure.
                            if (resultCode == DevAndUserManager.ULIFE20_SUCCESS) {
                                getBaseActivity().stopLoading();
                                addCameraImpl();
                            } else if (resultCode == DevAndUserManager.ULIFE20_DEVICE_NO_OWNER || resultCode == DevAndUserManager.ULIFE20_DEVICE_NOT_FOND) {
                                getBaseActivity().showMessage(R.string.um_device_not_found);
                            } else {
                                getBaseActivity().showMessage(R.string.um_device_bind_failed);
                            }
                        }
                    }
                }

                @Override
                public void onFailed(String msg) {
                    getBaseActivity().showMessage(R.string.msg_error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAncApiCallback(final AncApi.EAncApi api, final CommonRespParser resp) {
        // Null inputs map to fallback codes, Unknown for the API and -101 for the response, so the
        // handler always gets two ints.
        final int ancApiCode = api == null ? AncApi.EAncApi.Unknown.CODE : api.CODE;
        final int ancRetCode = resp == null ? -101 : resp.getDataType();
        dbg.d(api, resp);
        // Handling is posted to the UI thread because it shows messages and changes dialogs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleAncBindResult(ancApiCode, ancRetCode);
            }
        });
    }

    private void handleAncBindResult(int ancApiCode, int ancRetCode) {
        // Only Bind results are handled. Codes 0 and -260 both count as success and add the
        // device, each listed error code shows its message, and any other code shows nothing.
        if (ancApiCode == AncApi.EAncApi.Bind.CODE) {
            switch (ancRetCode) {
                case -261:
                    getBaseActivity().showMessage(R.string.um_device_inused);
                    break;
                case -263:
                    getBaseActivity().showMessage(R.string.um_device_bind_failed);
                    break;
                case -265:
                    getBaseActivity().showMessage(R.string.um_device_not_found);
                    break;
                case -102:
                    getBaseActivity().showMessage(R.string.um_connect_timeout);
                    break;
                case 0:
                case -260:
                    getBaseActivity().stopLoading();
                    addCameraImpl();
                    break;
            }
        }
    }

    private void addCameraImpl() {
            /* 添加设备 */
        DbHelper dbHelper = getBaseActivity().getDbHelper();
        // A missing user, UID or name stops the add with a toast.
        if (StringUtils.hasEmptyArgs(mUser, mP2PUid, mDevName)) {
            toast(R.string.add_device_null);
        } else {
            // A UID this user already has is not stored again, but the list-changed broadcast is
            // still sent and the dialog closes; the only difference between the two outcomes is
            // the toast.
            if (dbHelper.hasUid(mUser, mP2PUid)) {
                getContext().sendBroadcast(new Intent("action_devlist_changed"));
                toast(formatString(R.string.add_device_exist, mP2PUid));
                dismiss();
            } else {
                dbHelper.addDevice(mUser, mP2PUid, mDevName, null);
                getContext().sendBroadcast(new Intent("action_devlist_changed"));
                dismiss();
            }
        }
    }

    /**
     * 文本变化时使用, 更新按钮
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit to either field re-checks the add button.
        updateBtnState();
    }

    /**
     * 更新按钮状态
     */
    private void updateBtnState() {
        if (mBtnAddDev != null) {
            String uid = mEdDevUid.getText().toString();
            String name = mEdDevName.getText().toString();
            // The button is enabled only when both the UID and the name are non-empty.
            if (StringUtils.hasEmptyArgs(uid, name)) {
                mBtnAddDev.setEnabled(false);
            } else {
                mBtnAddDev.setEnabled(true);
            }
        }
    }
}
