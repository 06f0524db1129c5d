/*
 * Gives each screen its setup and helpers: onCreate stores the application and, after
 * preOnCreateContentView, inflates getLayoutResource. One main-thread handler carries both the
 * loading timeout and the messages for onHandleUiMessage. showLoadingAWhile and stopLoading share
 * that handler and the one dialog, and any message shown ends the loading. onDestroy dismisses the
 * dialog and drops all pending handler work, so nothing posted runs on a destroyed screen.
 */
package com.zaldefen.ulifeplus.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.Device;

import java.util.List;

/**
 * Base of every screen: content view from getLayoutResource, messages and loading, the main-thread
 * handler, the logged-in user and the local device store.
 */
public abstract class ActivityBase extends FragmentActivity {
    private static final long LOADING_TIMEOUT = 15 * 1000L;

    protected AppLocal mAppLocal;
    private ProgressDialog mLoading;
    private OnActivityResultListener mOnActivityResultListener;

    /**
     * Bound to the main looper, so messages reach onHandleUiMessage on the UI thread whichever
     * thread sends them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onHandleUiMessage(ActivityBase.this, msg);
        }
    };

    private final Runnable mStopLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            stopLoading();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppLocal = (AppLocal) getApplication();
        // Runs before setContentView, because window features such as those setFullscreen requests
        // must be set before the content.
        preOnCreateContentView();
        setContentView(getLayoutResource());
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing so it does not outlive its window.
        stopLoading();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void preOnCreateContentView() {
    }

    public abstract int getLayoutResource();

    public abstract void onHandleUiMessage(ActivityBase activity, Message msg);

    protected void setFullscreen() {
        // Must be called before the content view is set, i.e. from preOnCreateContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Shows an error or result message; any loading shown is ended.
     */
    public void showMessage(@StringRes int strRes) {
        stopLoading();
        Toast.makeText(this, strRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an informational message; any loading shown is ended.
     */
    public void showInfo(@StringRes int strRes) {
        showMessage(strRes);
    }

    /**
     * Shows a loading indicator that hides itself after 15 s at the latest.
     */
    public void showLoadingAWhile() {
        // The dialog is created once and reused by later calls.
        if (mLoading == null) {
            mLoading = new ProgressDialog(this);
            mLoading.setCancelable(false);
        }
        mLoading.show();
        // Removing the earlier timeout first restarts the 15 s window; e.g. a second call 10 s
        // after the first keeps the dialog up until 25 s.
        mHandler.removeCallbacks(mStopLoadingRunnable);
        mHandler.postDelayed(mStopLoadingRunnable, LOADING_TIMEOUT);
    }

    public void stopLoading() {
        mHandler.removeCallbacks(mStopLoadingRunnable);
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    public void hideSoftInput() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Null and "" both fail with the empty user name message.
     */
    protected boolean checkUserName(String userName) {
        if (TextUtils.isEmpty(userName)) {
            showMessage(R.string.um_username_empty);
            return false;
        }
        return true;
    }

    protected boolean checkPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            showMessage(R.string.um_passwd_empty);
            return false;
        }
        return true;
    }

    protected void sendDelayed(Runnable r, long delayMillis) {
        mHandler.postDelayed(r, delayMillis);
    }

    public DbHelper getDbHelper() {
        return mAppLocal.getDbHelper();
    }

    /**
     * The logged-in user's stored devices, each with its camera's current connection state.
     */
    public List<Device> getDevices(boolean reload) {
        // Queries the store for the user set at login on every call.
        List<Device> devices = getDbHelper().getDevices(getUser_2());
        for (Device device : devices) {
            // AppLocal.getIpCamera creates and connects a session for any uid not yet in the pool,
            // so listing devices also opens their connections.
            device.isConnnected = AppLocal.getIpCamera(device.uid).isConnnected();
        }
        return devices;
    }

    public String getUser_2() {
        return mAppLocal.mLoginedUser;
    }

    public void setOnActivityResultListener(OnActivityResultListener listener) {
        mOnActivityResultListener = listener;
    }

    /**
     * With a listener set, the result goes to it alone, with the request code a fragment's
     * startActivityForResult carries reduced to its own low 16 bits.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mOnActivityResultListener != null) {
            // The support library puts a fragment's index in the upper 16 bits; e.g. 0x10005 &
            // 0xffff gives 5, the code the fragment asked for. The super call is skipped, so the
            // fragment's own onActivityResult is not called.
            mOnActivityResultListener.onBaseActivityResult(requestCode & 0xffff, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public interface OnActivityResultListener {
        void onBaseActivityResult(int requestCode, int resultCode, Intent data);
    }
}
