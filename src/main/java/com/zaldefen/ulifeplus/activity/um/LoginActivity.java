/*
 * Adds a remember-password toggle and a forgot-password link to the login screen from
 * LoginActivityBase. The inherited mIsSavePwd flag holds the toggle state, and clicks on other
 * views go to the base class.
 */
package com.zaldefen.ulifeplus.activity.um;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;

public class LoginActivity extends LoginActivityBase {

    private TextView forgot_pwd_tv;
    private ImageView remember_pwd_iv;
    private LinearLayout remember_pwd_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remember_pwd_iv = (ImageView) findViewById(R.id.remember_pwd_iv);
        remember_pwd_ll = (LinearLayout) findViewById(R.id.remember_pwd_ll);
        forgot_pwd_tv = (TextView) findViewById(R.id.forgot_pwd_tv);
        remember_pwd_ll.setOnClickListener(this);
        forgot_pwd_tv.setOnClickListener(this);
        // The checked icon is shown at start only when the inherited flag is already set.
        if (mIsSavePwd) {
            remember_pwd_iv.setImageResource(R.drawable.remember_pwd_checked);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remember_pwd_ll:
                if (mIsSavePwd) {
                    remember_pwd_iv.setImageResource(R.drawable.remember_pwd_un_check);
                    // Unchecking also clears the password field, so a remembered password does not
                    // stay on screen.
                    mEdPasswd.setText("");
                } else {
                    remember_pwd_iv.setImageResource(R.drawable.remember_pwd_checked);
                }
                // The flag flips after the icon change, so each branch above tests the state
                // before the click.
                mIsSavePwd = !mIsSavePwd;
                break;
            case R.id.forgot_pwd_tv:
                startActivity(new Intent(this, FindPasswdActivity.class));
                break;
            default:
                // Any other view, including the login controls, goes to LoginActivityBase.
                super.onClick(v);
                break;
        }
    }
}
