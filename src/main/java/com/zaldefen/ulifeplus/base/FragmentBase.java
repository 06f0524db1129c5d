/*
 * Sets up each fragment: onAttach takes the application and its DbHelper, and onCreateView
 * inflates getLayoutResource. A main-thread handler runs posted work and passes messages on while
 * the fragment has an activity. The send, sendDelayed and removeMessages helpers all go through
 * that handler, and onDestroy clears it so nothing queued runs afterwards.
 */
package com.zaldefen.ulifeplus.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.db.DbHelper;

/**
 * Base of the app's fragments: the content view from getLayoutResource, and one main-thread
 * handler for posted work and for messages, which reach onHandleFramgentUiMessage.
 */
public abstract class FragmentBase<T extends ActivityBase> extends Fragment implements View.OnClickListener {
    protected AppLocal mAppLocal;
    protected DbHelper mDbHelper;

    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the fragment is detached is dropped rather than handled
            // without an activity.
            T activity = getBaseActivity();
            if (activity != null) {
                onHandleFramgentUiMessage(activity, msg);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set in onAttach, so toast and formatString work only after attach.
        mAppLocal = (AppLocal) context.getApplicationContext();
        mDbHelper = mAppLocal.getDbHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(getLayoutResource(), container, false);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected abstract @LayoutRes int getLayoutResource();

    /**
     * Unchecked cast: T must match the hosting activity's type, or the caller gets a
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public T getBaseActivity() {
        return (T) getActivity();
    }

    @Override
    public void onClick(View v) {
    }

    public void onHandleFramgentUiMessage(T activity, Message msg) {
    }

    protected void send(Runnable r) {
        mHandler.post(r);
    }

    protected void sendDelayed(Runnable r, long delayMillis) {
        mHandler.postDelayed(r, delayMillis);
    }

    /**
     * Delivers code (as what and arg1) to onHandleFramgentUiMessage after delayMillis.
     */
    protected void sendDelayed(int code, long delayMillis) {
        Message msg = mHandler.obtainMessage(code);
        // Both what and arg1 carry code, so removeMessages(code) cancels a pending one before it
        // fires.
        msg.arg1 = code;
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    protected void removeMessages(int code) {
        mHandler.removeMessages(code);
    }

    protected void toast(@StringRes int strRes) {
        toast(mAppLocal.getString(strRes));
    }

    protected void toast(String text) {
        // Uses the application context, so the toast can still show after the fragment leaves its
        // activity.
        Toast.makeText(mAppLocal, text, Toast.LENGTH_SHORT).show();
    }

    protected String formatString(@StringRes int strRes, Object... args) {
        return mAppLocal.getString(strRes, args);
    }

    protected boolean isFinishing() {
        FragmentActivity activity = getActivity();
        // A detached fragment counts as finishing.
        return activity == null || activity.isFinishing();
    }
}
