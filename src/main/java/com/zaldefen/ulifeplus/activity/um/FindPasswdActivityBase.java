/*
 * Runs the password reset screen: the user enters a user name, a new password twice and a
 * six-digit check code, then asks for a code or submits the reset. Each edit passes through
 * updateButtonState, which enables the reset button only when all fields are filled and the code
 * has exactly six characters. The code and reset requests go through UlifeplusApi and map result
 * codes to messages. onAncApiCallback maps raw return codes for the same two operations the same
 * way. A successful reset closes the screen after two seconds.
 */
package com.zaldefen.ulifeplus.activity.um;

import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.goscam.utils.StringUtils;
import android.goscam.view.NonSpecCharEditText;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;
import com.zaldefen.ulifeplus.ulifeplusmanage.UlifeplusApi;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.BaseResp;

public class FindPasswdActivityBase extends UMActivityBase implements TextWatcher {
    private NonSpecCharEditText mEtUsrName;
    private EditText mEtNewPasswd;
    private EditText mEtCfmPasswd;
    private EditText mEtChkCode;
    private Button mBtnResetPasswd;
    private Button mBtnGetChkCode;

    @Override
    public UMActivityBaseImpl.EUMTag getUMTag() {
        return UMActivityBaseImpl.EUMTag.FindPasswd;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_um_findpasswd;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEtUsrName = (NonSpecCharEditText) findViewById(R.id.ed_username);
        mEtNewPasswd = (EditText) findViewById(R.id.ed_password);
        mEtCfmPasswd = (EditText) findViewById(R.id.ed_confirmpassword);
        mEtChkCode = (EditText) findViewById(R.id.ed_checkcode);
        mBtnResetPasswd = (Button) findViewById(R.id.btn_go_resetpasswd);
        mBtnGetChkCode = (Button) findViewById(R.id.btn_get_checkcode);
        // All four fields share this activity as watcher, so any edit re-runs updateButtonState.
        mEtUsrName.addTextChangedListener(this);
        mEtNewPasswd.addTextChangedListener(this);
        mEtCfmPasswd.addTextChangedListener(this);
        mEtChkCode.addTextChangedListener(this);
        mBtnResetPasswd.setOnClickListener(this);
        mBtnGetChkCode.setOnClickListener(this);
        // Called once after setup so the button starts disabled while the fields are empty.
        updateButtonState();
    }

    @Override
    public void onClick(View v) {
        // The base click handling runs first for every view, then this screen's own two buttons.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_get_checkcode:
                callAncGetChkCode(mEtUsrName.getText().toString());
                break;
            case R.id.btn_go_resetpasswd: {
                String usrName = mEtUsrName.getText().toString();
                String newPasswd = mEtNewPasswd.getText().toString();
                String cfmPasswd = mEtCfmPasswd.getText().toString();
                String chkCode = mEtChkCode.getText().toString();
                callAncForgetPasswd(usrName, newPasswd, cfmPasswd, chkCode);
                break;
            }
            default:
                break;
        }
    }

    private void callAncGetChkCode(String usrName) {
        // Only the user name is checked; an invalid name sends no request.
        if (!checkUserName(usrName)) {
            return;
        }
        showLoadingAWhile();
        try {
            UlifeplusApi.getInstance().getForgetPwdCheckCode(usrName, 1, 300, new RequestCallBack() {
                @Override
                public void onSuccess(Object response) {
                    if (null != response) {
                        BaseResp baseResp = (BaseResp) response;
                        if (null != baseResp) {
                            int retCode = baseResp.getResultCode();
                            // Success shows an info notice. An unknown user gets its own message,
                            // and every other code reports that the code was not sent.
                            if (retCode == DevAndUserManager.ULIFE20_SUCCESS){
                                showInfo(R.string.um_checkcode_sent);
                            } else if (retCode == DevAndUserManager.ULIFE20_USER_NOT_EXIST) {
                                showMessage(R.string.um_username_not_found);
                            } else {
                                showMessage(R.string.um_checkcode_not_sent);
                            }
                        }
                    }
                }

                @Override
                public void onFailed(String result) {
                    // Transport failure shows the generic error for both the code request and the
                    // reset.
                    showMessage(R.string.msg_error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callAncForgetPasswd(final String userName, String newPasswd, String cfmPasswd, String chkCode) {
        // The checks short-circuit in order (name, password, match, check code), so only the first
        // failing one runs and no request is sent.
        if (!(checkUserName(userName) && checkPassword(newPasswd)
                && checkPasswordMatched(newPasswd, cfmPasswd) && checkChkCode(chkCode))) {
            return;
        }
        showLoadingAWhile();
        try {
            UlifeplusApi.getInstance().updatePwdByCheckCode(userName, newPasswd, chkCode, new RequestCallBack() {
                @Override
                public void onSuccess(Object response) {
                    if (null != response) {
                        BaseResp baseResp = (BaseResp) response;
                        if (null != baseResp) {
                            int retCode = baseResp.getResultCode();
                            if (retCode == DevAndUserManager.ULIFE20_SUCCESS){
                                showInfo(R.string.um_passwd_reset_ok);
                                // The two-second delay lets the success notice show before the
                                // screen closes.
                                sendDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 2000);
                            } else if (retCode == DevAndUserManager.ULIFE20_CHECKCODE_ERR || retCode == DevAndUserManager.ULIFE20_CHECKCODE_TIMEOUT) {
                                showMessage(R.string.um_checkcode_invalid);
                            } else {
                                showMessage(R.string.um_connect_timeout);
                            }
                        }
                    }
                }

                @Override
                public void onFailed(String result) {
                    showMessage(R.string.msg_error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAncApiCallback(final AncApi.EAncApi ancApi, final CommonRespParser respParser) {
        final int apiCode = (null == ancApi) ? AncApi.EAncApi.Unknown.CODE : ancApi.CODE;
        // A null parser maps to -101, which the handler reads differently for the two requests.
        final int retCode = (null == respParser) ? -101 : respParser.getDataType();
        final boolean isGetChkCodeResp = (apiCode == AncApi.EAncApi.ForgetGetCode.CODE);
        // Only ForgetGetCode and ForgetPasswd responses are handled; the flag tells the handler
        // which of the two this was.
        if (isGetChkCodeResp || apiCode == AncApi.EAncApi.ForgetPasswd.CODE) {
            dbg.d(ancApi, respParser);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleAncForgetPasswdResult(apiCode, retCode, isGetChkCodeResp);
                }
            });
        }
    }

    /**
     * For example, -271 or -104 means an invalid check code. 0 after a code request shows the sent
     * notice, and 0 after a reset closes the screen after two seconds. Codes not listed show
     * nothing.
     */
    private void handleAncForgetPasswdResult(int code, int retCode, boolean isGetChkCodeResp) {
        switch (retCode) {
            case -102:
                showMessage(R.string.um_connect_timeout);
                break;
            case -247:
                showMessage(R.string.um_username_not_found);
                break;
            case -271:
            case -104:
                showMessage(R.string.um_checkcode_invalid);
                break;
            // For a code request, -101 means the code was not sent; for a reset, it reports an
            // invalid check code.
            case -101:
                if (isGetChkCodeResp) {
                    showMessage(R.string.um_checkcode_not_sent);
                } else {
                    showMessage(R.string.um_checkcode_invalid);
                }
                break;
            case 0:
                if (isGetChkCodeResp) {
                    dbg.d(getString(R.string.um_checkcode_sent));
                    showInfo(R.string.um_checkcode_sent);
                } else {
                    showInfo(R.string.um_passwd_reset_ok);
                    sendDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateButtonState();
    }

    /**
     * For example, with all three text fields filled and the code "12345" (5 chars) the button
     * stays disabled; with "123456" it is enabled and restyled.
     */
    private void updateButtonState() {
        String checkCode = mEtChkCode.getText().toString();
        int checkCodeLen = checkCode.length();
        // 任一项为空则按钮不可用.
        boolean hasNull = StringUtils.checkIfEditTextUnderLength(1, mEtUsrName, mEtNewPasswd, mEtCfmPasswd);
        if (checkCodeLen < 6 || hasNull) {
            // Netciti and Voox builds keep their current background when the button is disabled;
            // only the enabled state is restyled.
            if (!getResources().getBoolean(R.bool.is_netciti) && !getResources().getBoolean(R.bool.is_voox)) {
                mBtnResetPasswd.setBackgroundResource(R.drawable.btn_default_shape);
            }
            mBtnResetPasswd.setEnabled(false);
        } else {
            // A seventh character is cut off: "1234567" becomes "123456". That setText fires
            // afterTextChanged again, and the second pass sees length 6 and enables the button.
            if (checkCodeLen > 6) {
                mEtChkCode.setText(checkCode.substring(0, 6));
            } else {
                mBtnResetPasswd.setEnabled(true);
                mBtnResetPasswd.setBackgroundResource(R.drawable.slt_common_btn);
            }
        }
    }


    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {
        super.onHandleUiMessage(activity, msg);

    }
}
