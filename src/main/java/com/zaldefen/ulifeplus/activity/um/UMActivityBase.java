/*
 * Gives the user-management screens empty defaults for clicks, UI messages and API callbacks. Its
 * form checks show the matching message and return false when a field fails.
 */
package com.zaldefen.ulifeplus.activity.um;

import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.os.Message;
import android.view.View;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

/**
 * Base of the user-management screens (login, forgotten password) with their form checks.
 */
public abstract class UMActivityBase extends ActivityBase implements View.OnClickListener, AncApi.IAncApiCallback {

    public abstract UMActivityBaseImpl.EUMTag getUMTag();

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {
    }

    @Override
    public void onAncApiCallback(AncApi.EAncApi api, CommonRespParser resp) {
    }

    protected boolean checkPasswordMatched(String password, String confirm) {
        // Exact, case-sensitive comparison; password must not be null.
        if (!password.equals(confirm)) {
            showMessage(R.string.um_passwd_not_match);
            return false;
        }
        return true;
    }

    /**
     * A check code has six characters.
     */
    protected boolean checkChkCode(String checkCode) {
        // Null fails as well; e.g. "12345" and "1234567" fail, "123456" passes.
        if (checkCode == null || checkCode.length() != 6) {
            showMessage(R.string.um_checkcode_length);
            return false;
        }
        return true;
    }
}
