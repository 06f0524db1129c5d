/*
 * Logs a user in. onCreate fills the form from saved preferences, and the login button validates
 * the fields and calls the account API. The callback either records the session and opens the main
 * screen, or shows an error chosen by the result code. Remember-password has no switch here: it is
 * on only when a non-empty password was saved, and a successful login keeps it that way.
 */
package com.zaldefen.ulifeplus.activity.um;

import android.content.Intent;
import android.goscam.view.NonSpecCharEditText;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.ulifeplusmanage.UlifeplusApi;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.LoginResp;
import com.zaldefen.ulifeplus.utils.SPUtils;

/**
 * Login with user name and password on the account server. The last user name is filled in, and
 * the password too while remember-password is on.
 */
public class LoginActivityBase extends UMActivityBase {
    protected NonSpecCharEditText mEdUserName;
    protected EditText mEdPasswd;
    protected boolean mIsSavePwd;

    @Override
    public UMActivityBaseImpl.EUMTag getUMTag() {
        return UMActivityBaseImpl.EUMTag.Login;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String savedPwd = (String) SPUtils.getValue("last_auth_pwd", "");
        // Remember-password is on exactly when a non-empty password is saved; after logout stores
        // "" it stays off.
        mIsSavePwd = !TextUtils.isEmpty(savedPwd);
        mEdUserName = (NonSpecCharEditText) findViewById(R.id.ed_username);
        mEdPasswd = (EditText) findViewById(R.id.ed_password);
        mEdUserName.setText((String) SPUtils.getValue("latest_logined_user", ""));
        mEdPasswd.setText(savedPwd);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_login) {
            login(mEdUserName.getText().toString(), mEdPasswd.getText().toString());
        }
    }

    private void login(final String userName, final String password) {
        // The user name is checked first; if it is empty only its message shows and the password
        // is not checked.
        if (!checkUserName(userName) || !checkPassword(password)) {
            return;
        }
        // Every message below goes through showMessage, which ends this loading indicator.
        showLoadingAWhile();
        try {
            UlifeplusApi.getInstance().login(userName, password, new RequestCallBack() {
                @Override
                public void onSuccess(Object response) {
                    int resultCode = ((LoginResp) response).getResultCode();
                    // 0 means success, 2 and 7 get their own messages, and every other code is
                    // shown as a timeout.
                    if (resultCode == 0) {
                        stopLoading();
                        mAppLocal.mLoginedUser = userName;
                        SPUtils.setValue("latest_logined_user", userName);
                        // Saves the password again only while remember-password was already on, so
                        // this never turns it on.
                        SPUtils.setValue("last_auth_pwd", mIsSavePwd ? password : "");
                        AppLocal.isLogined = true;
                        startActivity(new Intent(LoginActivityBase.this, MainActivity.class));
                        finish();
                    } else if (resultCode == 2) {
                        showMessage(R.string.um_username_not_found);
                    } else if (resultCode == 7) {
                        showMessage(R.string.um_passwd_incorrect);
                    } else {
                        showMessage(R.string.um_connect_timeout);
                    }
                }

                @Override
                public void onFailed(String error) {
                    showMessage(R.string.msg_error);
                }
            });
        } catch (Exception e) {
            // If the call throws, the loading indicator stays until its 15 s timeout.
            e.printStackTrace();
        }
    }
}
