/*
 * Runs the splash screen: it picks the startup image and background from the build's flavor flags,
 * then routes the user after a 1.5 second delay. initELifeData reads the CyuLife extras from the
 * launching intent and sets AppLocal's CyuLife flag. The delayed runnable then reads that flag, so
 * onCreate must call initELifeData before toMainActivity. The runnable opens MainActivity or the
 * login guide, or starts an automatic login with saved credentials. Login results come back
 * through the UlifeplusApi callback or through onAncApiCallback, and each path ends by opening
 * MainActivity or the login guide.
 */
package com.zaldefen.ulifeplus.activity;

import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.AncConfigManager;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.goscam.view.StatusBarCompat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.net.cyulife.CyuLifeApi;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;
import com.zaldefen.ulifeplus.ulifeplusmanage.UlifeplusApi;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.LoginResp;
import com.zaldefen.ulifeplus.utils.SPUtils;
import com.zaldefen.ulifeplus.utils.Tools;

import java.util.Locale;

/**
 * 1: 根据App去切换图片
 * 2: 根据当前语言切换图片
 */
public class StartActivityBase extends ActivityBase implements AncApi.IAncApiCallback {
    /**
     * Created in initData and used only for the delayed routing post; onDestroy clears it so the
     * routing runnable cannot fire after the activity is gone.
     */
    private Handler mHandler;


    @Override
    public void preOnCreateContentView() {
        setFullscreen();
    }

    /**
     * Flavor flags are tested in this order, and the first true one picks the image. With none
     * set, the Zaldefen build picks the Chinese or English image by language, and every other build
     * gets ideanext_start.
     */
    private int getStartIconRes() {
        // Example: a build with only is_uplus_eye set passes the first six flags and returns
        // uplus_app_start_bg.
        boolean isQilive = getResources().getBoolean(R.bool.is_qilive_app);
        return isQilive ? R.drawable.qilive_start : getResources().getBoolean(R.bool.is_medion_view) ? R.drawable.medion_view_bg : getResources().getBoolean(R.bool.is_voox)
                ? R.drawable.voox_start : getResources().getBoolean(R.bool.is_netciti) ? R.drawable.netciti_start
                : getResources().getBoolean(R.bool.is_videolight) ? R.drawable.videolight_start
                : getResources().getBoolean(R.bool.is_homecam) ? R.drawable.homecam_start
                : getResources().getBoolean(R.bool.is_uplus_eye) ? R.drawable.uplus_app_start_bg
                : getResources().getBoolean(R.bool.is_maurer) ? R.drawable.maurer_start_bg
                : AppLocal.isZaldefen() ? Tools.isChinese() ? R.drawable.zaldefen_start_ch : R.drawable.zaldefen_start_en
                : R.drawable.ideanext_start;
    }

    /**
     * Returns -1 when the flavor has no background drawable, and initView paints a white
     * background instead. is_uplus_eye is not in the -1 group, so a non-Zaldefen uplus_eye build
     * falls to the last branch and gets ideanext_start_bg.
     */
    private int getStartBgRes() {
        int res = -1;
        boolean isQilive = getResources().getBoolean(R.bool.is_qilive_app);
        if (isQilive) {
            res = R.drawable.qilive_start_bg;
        } else if (getResources().getBoolean(R.bool.is_medion_view) || getResources().getBoolean(R.bool.is_voox) ||
                getResources().getBoolean(R.bool.is_netciti) || getResources().getBoolean(R.bool.is_videolight)
                || getResources().getBoolean(R.bool.is_homecam) || getResources().getBoolean(R.bool.is_maurer)) {
            res = -1;
        } else {
            // Zaldefen reuses the same language-dependent image as the foreground icon.
            res = AppLocal.isZaldefen() ? Tools.isChinese() ? R.drawable.zaldefen_start_ch : R.drawable.zaldefen_start_en : R.drawable.ideanext_start_bg;
        }

        return res;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_start;
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {

    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initView runs before initData so the splash image is set before the routing delay
        // starts.
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }


    /**
     * 初始化界面
     */
    private void initView() {
        boolean isZaldefen = getResources().getBoolean(R.bool.is_zaldefen_app);
        boolean isQilive = getResources().getBoolean(R.bool.is_qilive_app);
        ImageView bg = (ImageView) findViewById(R.id.img_fragment_bg);
        bg.setImageResource(getStartIconRes());

        // Medion View builds keep only the icon: no background or status bar color is set.
        if (!getResources().getBoolean(R.bool.is_medion_view)) {
            if (!isZaldefen) {
                int startBgRes = getStartBgRes();
                // The early return also skips the status bar tint below, so white-background
                // flavors keep the default status bar.
                if (startBgRes == -1) {
                    findViewById(R.id.rlay_bg).setBackgroundColor(ContextCompat.getColor(this, R.color._ffffff));
                    return;
                } else {
                    findViewById(R.id.rlay_bg).setBackgroundResource(startBgRes);
                }
            } else {
                findViewById(R.id.rlay_bg).setBackgroundColor(ContextCompat.getColor(this, R.color._ffffff));
            }
            // The status bar is tinted only for flavors that get here, and never for Zaldefen or
            // Qilive.
            if (!AppLocal.isZaldefen() && !isQilive) {
                StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.bg_start_page));
            }
        }
    }


    /**
     * 初始化数据
     */
    private void initData() {
        // Must run first: the delayed runnable reads AppLocal.isCyuLifeSingle, which this call may
        // set from the intent or from saved preferences.
        initELifeData();
        mHandler = new Handler();
        toMainActivity();
    }

    private void toMainActivity() {
        // Posted through mHandler, not the view, so onDestroy can cancel it with
        // removeCallbacksAndMessages.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean hasUserManager = getResources().getBoolean(R.bool.hasUserManager);
                Intent intent = new Intent();
                // A CyuLife launch goes straight to MainActivity and skips all login handling.
                if (AppLocal.isCyuLifeSingle()) { //直接跳到 主页
                    intent.setClass(StartActivityBase.this, MainActivity.class);
                } else {
                    if (hasUserManager) {
                        String userName = (String) SPUtils.getValue("latest_logined_user", "");
                        String pwd = (String) SPUtils.getValue("last_auth_pwd", "");
                        // Auto-login happens only when a user name and a password are both saved
                        // and the build is videolight or homecam; any other case opens the login
                        // guide.
                        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)
                                || (!getResources().getBoolean(R.bool.is_videolight) && !getResources().getBoolean(R.bool.is_homecam))) {
                            intent.setClassName(getPackageName(), "com.zaldefen.ulifeplus.activity.um.LoginGuiderActivity");
                            finish();
                        } else {
                            // The return leaves the splash open; the login callback opens
                            // MainActivity or the login guide and finishes this activity.
                            callAncLogin(userName, pwd); //登陆状态
                            return;
                        }
                    } else {
                        intent.setClass(StartActivityBase.this, MainActivity.class);
                    }
                }

                startActivity(intent);
                // Set on both remaining paths, MainActivity and login guide, before the splash is
                // finished.
                mAppLocal.mLoginedUser = "zaldefen";
                finish();
            }
        }, 1500);
    }


    /**
     * 获取阅生活传递过来的数据
     */
    private void initELifeData() {
        Intent intent = getIntent();
        if (intent != null) {
            String host = intent.getStringExtra("host");
            String secretKey = intent.getStringExtra("secretKey");
            // Both extras are required. The CyuLife flag is persisted, so a later launch without
            // extras still takes the CyuLife route through the else branch.
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(secretKey)) {
                CyuLifeApi.init(host, secretKey);
                if (!AppLocal.isCyuLifeSingle()) {
                    AppLocal.setCyuLifeSingle(true);
                    SPUtils.setValue("is_cyu_life_app", true);
                }
                mAppLocal.setIsFromElife(true);
            } else {
                // Without both extras the saved CyuLife flag is restored.
                boolean isCyuLifeApp = (boolean) SPUtils.getValue("is_cyu_life_app", false);
                AppLocal.setCyuLifeSingle(isCyuLifeApp);
            }
        }
    }

    @Override
    public void onAncApiCallback(AncApi.EAncApi ancApi, CommonRespParser respParser) {
        // A missing API is treated as Unknown, and a missing parser as return code -101, so the
        // handler always gets two ints.
        final int apiCode = (null == ancApi) ? AncApi.EAncApi.Unknown.CODE : ancApi.CODE;
        final int retCode = (null == respParser) ? -101 : respParser.getDataType();
        boolean isLoginResp = false;
        // Only Login responses are acted on; callbacks for other APIs are ignored.
        if (AncApi.EAncApi.Login.CODE == apiCode) {
            isLoginResp = true;
        }
        if (isLoginResp) {
            dbg.d(ancApi, respParser);
            // Handled on the UI thread because the result shows messages and starts activities.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleAncLoginResult(apiCode, retCode);
                }
            });
        }
    }

    /**
     * Any non-zero code ends in the login guide, and known codes show a message first. For
     * example, -200 shows the wrong-password message and then opens the guide. -101 from a null
     * parser shows nothing and opens the guide. 0 opens MainActivity.
     */
    private void handleAncLoginResult(int code, int retCode) {
        switch (retCode) {
            case -247:
                showMessage(R.string.um_username_not_found);
                break;
            case -200:
                showMessage(R.string.um_passwd_incorrect);
                break;
            case -102:
                showMessage(R.string.um_connect_timeout);
                break;
            case 0:
                stopLoading();
                mAppLocal.mLoginedUser = (String) SPUtils.getValue("latest_logined_user", "");
                AppLocal.isLogined = true;
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
        if (retCode != 0) {
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.zaldefen.ulifeplus.activity.um.LoginGuiderActivity");
            startActivity(intent);
            finish();
        }
    }


    private void callAncLogin(final String userName, final String passwd) {
        // If either check fails, no request is sent and nothing here navigates away from the
        // splash.
        if (!checkUserName(userName) || !checkPassword(passwd)) {
            return;
        }
        showLoadingAWhile();
        try {
            UlifeplusApi.getInstance().login(userName, passwd, new RequestCallBack() {
                @Override
                public void onSuccess(Object response) {
                    // A null response does nothing, so the loading indicator is left to
                    // showLoadingAWhile.
                    if (null != response) {
                        LoginResp loginResp = (LoginResp) response;
                        if (null != loginResp) {
                            int resultCode = loginResp.getResultCode();
                            // Success stores the user as logged in and opens MainActivity. Unknown
                            // user and wrong password show their own messages, any other code
                            // shows the timeout message, and all three then open the login guide.
                            if (resultCode == DevAndUserManager.ULIFE20_SUCCESS) {
                                stopLoading();
                                mAppLocal.mLoginedUser = userName;
                                AppLocal.isLogined = true;
                                Intent intent = new Intent(StartActivityBase.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            } else if (resultCode == DevAndUserManager.ULIFE20_USER_NOT_EXIST) {  //用户名不存在
                                showMessage(R.string.um_username_not_found);
                                toLoginGuideAct();
                            } else if (resultCode == DevAndUserManager.ULIFE20_PSWD_ERR) {
                                showMessage(R.string.um_passwd_incorrect);
                                toLoginGuideAct();
                            } else {
                                showMessage(R.string.um_connect_timeout);
                                toLoginGuideAct();
                            }
                        }
                    }
                }

                @Override
                public void onFailed(String result) {
                    toLoginGuideAct();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The language flag is recorded once login() returns, whatever the later response is.
        Locale locale = Locale.getDefault();
        if (AncConfigManager.isChinese(locale)) {
            AppLocal.isIsLoginedByCh = true;
        } else {
            AppLocal.isIsLoginedByCh = false;
        }
    }

    /**
     * The guide is started by class name; finishing the splash keeps Back from returning to it.
     */
    private void toLoginGuideAct() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), "com.zaldefen.ulifeplus.activity.um.LoginGuiderActivity");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending 1.5 second routing runnable so it cannot start activities after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
    }
}
