/*
 * A dialog step where the user enters the Wi‑Fi SSID and password that a device should join. On
 * resume, the SSID box is filled from the phone's current Wi‑Fi connection. A text watcher caps
 * the password at 20 characters and enables the next button only when the SSID is non-empty and
 * the password has at least 8 characters. On a confirmed next step, the credentials go to the
 * device over an HTTP GET, or to a camera over P2P with the reply handled in onP2PMediaEvent, or
 * into the next setup dialog. In Wi‑Fi setup mode the dialog registers as the camera's media event
 * callback in onResume and unregisters in onDestroy.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.app.Activity;
import android.content.Intent;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.utils.WifiAdmin;
import android.goscam.utils.WifiUtils;
import android.goscam.view.CoverView;
import android.goscam.view.ViewsUtils;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.net.HttpRet;
import com.zaldefen.ulifeplus.net.HttpUtils;
import com.zaldefen.ulifeplus.net.cyulife.NetCallback;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * 配网第3步：输入wifi的SSID和密码
 */
public class SetupStep3Dialog<T extends ActivityBase> extends SetupDialogBase<T> implements View.OnClickListener,
        TextWatcher, OnMediaEventCallback {

    public static final int ADD_TYPE_AMBARELLA = 1;

    public static final int ADD_TYPE_HISILICON = 0;
    /**
     * Holds one of the two ADD_TYPE constants above.
     */
    protected int mAddType = ADD_TYPE_HISILICON;//默认为海思
    protected Button mBtnNext;
    protected EditText mEtSSID;
    protected EditText mEtPassword;
    protected ImageButton mBtnPickWifi;
    protected ImageButton mBtnTogglePassword;
    protected TextView mTxtPasswdLen;

    /**
     * Creates the dialog, attaches the caller's bundle as fragment arguments and shows it tagged
     * with the class's simple name.
     */
    public static <T extends ActivityBase> SetupStep3Dialog<T> show(T activity, Bundle args) {

        SetupStep3Dialog<T> dlg = new SetupStep3Dialog<>();
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), SetupStep3Dialog.class.getSimpleName());
        return dlg;
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.dialog_setup03;
    }

    protected TextView mTxtTitle;
    protected TextView mTxtTips;
    protected CoverView mCoverView;
    protected ImageView mImgGuide;
    /**
     * Bundle rebuilt on every click from the typed SSID and password; the confirm dialog and HTTP
     * callbacks read it later and hand it to whichever dialog opens next.
     */
    public Bundle mArgs;
    /**
     * Set only in Wi‑Fi setup mode, from the camera registry keyed by the inherited P2P uid;
     * setup3to4 treats null as the device being offline.
     */
    protected TutkCamera mIpCamera;

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        Point screenSize = ViewsUtils.getRealSize(getContext());
        int shortOneline = Math.min(screenSize.x, screenSize.y);

        //动态设置图片尺寸
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams)
                root.findViewById(R.id.img_setup02).getLayoutParams();

        // The guide image is sized from two fixed dimension resources, not from the screen size
        // computed above.
        imgParams.width = getResources().getDimensionPixelSize(R.dimen._285dip);
        imgParams.height = getResources().getDimensionPixelSize(R.dimen._100dip);

        root.findViewById(R.id.btn_backspace).setOnClickListener(this);

        mTxtTitle = (TextView) root.findViewById(R.id.txt_device_info);
        mTxtTitle.setText(getString(R.string.setup02_title));
        mImgGuide = (ImageView) root.findViewById(R.id.img_setup02);

        mBtnPickWifi = (ImageButton) root.findViewById(R.id.btn_pickwifi);
        mEtSSID = (EditText) root.findViewById(R.id.ed_ssid);
        mEtPassword = (EditText) root.findViewById(R.id.ed_password);
        mCoverView = (CoverView) root.findViewById(R.id.coverview);

        mEtSSID.setEnabled(true);

        mTxtPasswdLen = (TextView) root.findViewById(R.id.txt_password_length);
        // Starts at 0 in gray; afterTextChanged keeps the count and color current after that.
        mTxtPasswdLen.setText("0");//默认是0个的
        mTxtPasswdLen.setTextColor(Color.GRAY);

        mBtnTogglePassword = (ImageButton) root.findViewById(R.id.btn_toggle_password);

        // Both fields share this dialog as their watcher, so a change in either one re-checks the
        // whole form in afterTextChanged.
        mEtSSID.addTextChangedListener(this);
        mEtPassword.addTextChangedListener(this);

        mBtnTogglePassword.setOnClickListener(this);

        root.findViewById(R.id.btn_pickwifi).setOnClickListener(this);

        mBtnNext = (Button) root.findViewById(R.id.btn_next_step);
        mBtnNext.setOnClickListener(this);

        mTxtTips = (TextView) root.findViewById(R.id.tv_tip03);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the values kept in the inherited fields. onResume runs afterwards and replaces
        // the SSID with the connected network's name.
        mEtSSID.setText(mSSID);
        mEtPassword.setText(mPassword);
    }

    @Override
    public void onResume() {
        super.onResume();

        //用当前连接的wifi名称填充SSID输入框
        WifiAdmin wifiAdmin = new WifiAdmin(getContext());


        // If there is no Wi‑Fi info, null is passed to setText and the SSID field ends up empty;
        // the surrounding quotes Android puts on the SSID are stripped.
        String wifiSSID = null;
        if (wifiAdmin.getWifiInfo() != null) {
            wifiSSID = WifiUtils.removeDoubleQuotes(wifiAdmin.getWifiInfo().getSSID());
        }
        mEtSSID.setText(wifiSSID);

        if (mForSetupWifiPurpose) {//如果是设置wifi时，才需要监听media事件
            // The callback is added on every resume and removed only in onDestroy.
            mIpCamera = AppLocal.getIpCamera(mP2PUid);//获取tutkcamera

            if (mIpCamera != null) {
                mIpCamera.addEventCallback(this);
            }
        }

        // In Wi‑Fi setup mode the guide image is hidden, so the SSID box and pick button lose
        // their BELOW rule and are centered vertically instead.
        if (mForSetupWifiPurpose) {
            mImgGuide.setVisibility(View.GONE);
            mTxtTitle.setText(getString(R.string.device_wifi_set));

            // 设置SSID输入框垂直居中
            RelativeLayout.LayoutParams paramsEt = (RelativeLayout.LayoutParams) mEtSSID.getLayoutParams();
            ViewsUtils.removeRule(paramsEt, RelativeLayout.BELOW);
            paramsEt.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            mEtSSID.setLayoutParams(paramsEt);

            RelativeLayout.LayoutParams paramsImg = (RelativeLayout.LayoutParams) mBtnPickWifi.getLayoutParams();
            ViewsUtils.removeRule(paramsImg, RelativeLayout.BELOW);
            paramsImg.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            paramsImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            mBtnPickWifi.setLayoutParams(paramsImg);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The field text is copied into the inherited fields before super runs, so they are
        // current when state is saved.
        mSSID = mEtSSID.getText().toString();
        mPassword = mEtPassword.getText().toString();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the dialog is finishing are ignored.
        if (isFinishing()) {
            return;
        }

        getBaseActivity().hideSoftInput();

        mSSID = mEtSSID.getText().toString();
        mPassword = mEtPassword.getText().toString();

        // The bundle is rebuilt before the switch, so every branch passes on the SSID and password
        // as they are now.
        mArgs = getArgsAndUpdateWifiInfo(mSSID, mPassword);
        switch (v.getId()) {
            case R.id.btn_backspace:
                // Outside Wi‑Fi setup mode, going back reopens step 2. In either mode this dialog
                // is dismissed.
                if (!mForSetupWifiPurpose) {
                    SetupStep2Dialog.show(getBaseActivity(),
                            mArgs);
                }
                dismissDelayed();
                break;

            case R.id.btn_next_step:
                // On page 4 the next button opens the QR code step directly. On any other page the
                // user must first accept a confirm dialog.
                if (mPage != 4) {

                    SelfDialog confirmDialog = new SelfDialog(getContext(), R.style.MyDialog);

                    confirmDialog.setOnYesClickCallback(new SelfDialog.OnYesClickCallback() {
                        @Override
                        public void onYes() {


                            // Page 5 sends the credentials to the device's CGI endpoint. Every
                            // other page goes through setup3to4.
                            if (mPage == 5) {

                                // 通过设备的cgi接口下发wifi信息
                                String url = "http://" + System.getProperty("zlink.ap", "192.168.10.1:8087") + "/cgi-bin/output.cgi?Username=" + Uri.encode(mSSID) + "&Password=" + Uri.encode(mPassword) + "&Userid=12&Client_count=";

                                HttpUtils.doGetAsync(url, new NetCallback() {
                                    @Override
                                    public void onResult(HttpRet ret) {
                                        // Success needs three things: an OK HTTP result, a
                                        // non-empty body, and a body containing "OK". Only then
                                        // does the next dialog open. Any other outcome, including
                                        // a network failure, falls through to the failure toast.
                                        if (ret.isOk()) {
                                            if (!TextUtils.isEmpty(ret.content)) {
                                                if (ret.content.contains("OK")) {
                                                    ZlinkConnectOldWifiDilaog.show(getBaseActivity(), mArgs);
                                                    dismissDelayed();
                                                    return;
                                                }
                                            }
                                        }
                                        toast(R.string.set_fail);
                                    }
                                });


                            } else {
                                setup3to4(mArgs);
                            }

                        }
                    });

                    confirmDialog.show();
                } else {
                    SetupStep4ScanQRCodeDialog.show(getBaseActivity(), mArgs);
                    dismissDelayed();
                }
                break;

            // wifi选择按钮
            case R.id.btn_pickwifi:
                // Opens the system Wi‑Fi settings. When the user returns, onResume refills the
                // SSID from whatever network is then connected.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("wifi_enable_next_on_connect", true);
                startActivity(intent);
                break;

            case R.id.btn_toggle_password:
                mPasswordVisible = !mPasswordVisible;
                mBtnTogglePassword.setBackgroundResource(
                        mPasswordVisible ? R.drawable.slt_password_visible : R.drawable.slt_password_invisible
                );
                if (mPasswordVisible){
                    // Switching the input type swaps the field between showing and masking the
                    // password.
                    mEtPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mBtnTogglePassword.setBackgroundResource(R.drawable.slt_password_visible);

                }else {
                    mEtPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                    mBtnTogglePassword.setBackgroundResource(R.drawable.slt_password_invisible);
                }
                // Moves the cursor back to the end of the text after the input type changes.
                mEtPassword.setSelection(mEtPassword.getText().length());

                break;
        }
    }

    private boolean mPasswordVisible = false;

    /**
     * In Wi‑Fi setup mode this sends the credentials to the camera and shows a loading cover; the
     * reply arrives in onP2PMediaEvent. Otherwise it opens the smart-config step when
     * mHasSmartConfig is set and the QR code step when it is not, then dismisses this dialog.
     */
    public void setup3to4(Bundle args) {

        if (mForSetupWifiPurpose) {

            if (mIpCamera == null) {
                toast(getString(R.string.device_offline));
            } else {
                mCoverView.showLoading();
                // Uses the inherited fields that onClick refreshed from the inputs just before the
                // confirm dialog.
                mIpCamera.setWifiParams(mSSID, mPassword);
            }

        } else {
            if (!mHasSmartConfig) {
                SetupStep4ScanQRCodeDialog.show(getBaseActivity(), args);
                dismissDelayed();
            } else {
                SetupStep4SmartCfgDialog.show(getBaseActivity(), args);
                dismissDelayed();
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Called when the text is changing.
     * <p/>
     * <p>The value that {@code start} and {@code before} in the
     * {@link TextWatcher#onTextChanged} method describes the previous text sequence of characters in
     * which a change has occurred. {@code start} and {@code count} that
     * are passed in {@link TextWatcher#onTextChanged} method
     * describes the range of characters that are newly replacing some old
     * characters in {@link TextWatcher#onTextChanged} method.
     * <p/>
     * <p>For example, if the cursor was placed in <i>zxc</i><b>ab</b>g, and
     * <i>fe</i> is added between <b>b</b> and <b>g</b>, <code>onTextChanged</code>
     * method is called with <i>text</i> <i><b>fe</b></i>,
     * <code>start</code> <i><b>5</b></i>, <code>before</code> <i><b>0</b></i>, and
     * <code>count</code> <i><b>2</b></i> in <code>onTextChanged</code> method.
     *
     * @param s      the current text
     * @param start  The position in the text that is starting to change
     * @param before The number of characters that were replaced by the new text.
     * @param count  The length of the new text that has been added.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * This method is called to notify you that, somewhere within
     * {@code s}, the text has been changed.
     * It is legitimate to make further changes to {@code s} from
     * this callback, but be careful not to get yourself into an infinite
     * loop, because any changes you make will cause this method to be
     * called again recursively.
     *
     * @param s the text changed
     */
    @Override
    public void afterTextChanged(Editable s) {
        String ssid;
        String password;

        // Both fields are read on each call, whichever one changed.
        password = mEtPassword.getText().toString();
        ssid = mEtSSID.getText().toString();

        // 更新密码长度状态
        mTxtPasswdLen.setText(String.valueOf(password.length()));
        int passwordLen = password.length();
        // Example: typing a 21st character shows a toast and trims the text to 20. That setText
        // calls this method again with length 20, which takes the next branch and shows 20 in red.
        if (passwordLen > 20) {
            mTxtPasswdLen.setTextColor(Color.RED);
            toast(R.string.wifi_password_too_long);
            //限制到20个字符
            mEtPassword.setText(password.substring(0, 20));
            // After the trim, the cursor is placed at the end of the text.
            mEtPassword.setSelection(mEtPassword.getText().length());
        } else if (passwordLen == 20) {
            mTxtPasswdLen.setText(String.valueOf(20));
            mTxtPasswdLen.setTextColor(Color.RED);
        } else {
            mTxtPasswdLen.setText(String.valueOf(password.length()));
            mTxtPasswdLen.setTextColor(Color.GRAY);
        }

        //判断SSID和密码是否可用
        if (!TextUtils.isEmpty(ssid) && password.length() >= 8) {
            //密码至少8位
            mBtnNext.setEnabled(true);
        } else {
            mBtnNext.setEnabled(false);
        }
    }


    //////////////////////// ipc 回调  Start /////////////////////
    @Override
    public void onNewVideoFrame(String ip, AVFrame frame) {

    }

    @Override
    public void onNewAudioFrame(String ip, AVFrame frame) {

    }


    @Override
    public void onP2PMediaEvent(String ip, int event, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp base, Object... args) {
        switch (event) {
            // The cast assumes this event always carries a Wi‑Fi set response. The UI work runs
            // through send(Runnable), not directly in this callback.
            case 835: // 设置wifi参数的响应
                final AVIOCTRLDEFs.SMsgAVIoctrlSetWifiResp wifiResp = (AVIOCTRLDEFs.SMsgAVIoctrlSetWifiResp) base;
                send(new Runnable() {
                    @Override
                    public void run() {
                        // The loading cover from setup3to4 is hidden whatever the result.
                        mCoverView.hide();
                        // A result of 0 counts as success: it reports RESULT_OK through send and
                        // closes the dialog. Any other value shows a failure toast and leaves the
                        // dialog open, so the user can edit and try again.
                        if (wifiResp.result == 0) {
                            toast(getString(R.string.set_success));
                            SetupStep3Dialog.this.send(Activity.RESULT_OK);
                            dismissDelayed();
                        } else {
                            toast(getString(R.string.set_fail));
                        }
                    }
                });
                break;
        }
    }
    //////////////////////// ipc 回调  End /////////////////////

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters from the camera so no more media events reach this destroyed dialog.
        if (mIpCamera != null) {
            mIpCamera.removeEventCallback(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The views outlive neither this call nor the watchers, so this dialog is detached from
        // both fields when its view is torn down.
        mEtSSID.removeTextChangedListener(this);
        mEtPassword.removeTextChangedListener(this);
    }

}
