package com.zaldefen.ulifeplus.activity.um;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

/**
 * The screen the start screen opens when no one is logged in; its button opens the login screen.
 */
public class LoginGuiderActivity extends ActivityBase implements View.OnClickListener {

    @Override
    public int getLayoutResource() {
        return R.layout.activity_login_guider;
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
