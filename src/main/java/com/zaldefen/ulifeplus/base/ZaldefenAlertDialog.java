/*
 * Shows a dialog without a title whose content is inflated from a given layout, and hands its root
 * view to the callback. The callback gets it once on creation to wire up views and again on every
 * start. The callback may be null, in which case the dialog only shows the layout.
 */
package com.zaldefen.ulifeplus.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * Dialog showing the given layout; the callback wires up the views once the layout is inflated
 * and is told each time the dialog starts.
 */
public class ZaldefenAlertDialog extends Dialog {

    private final int mLayoutRes;
    private final ZaldefenAlertDialogCallback mCallback;
    private View mRoot;

    public ZaldefenAlertDialog(Context context, int layoutRes, ZaldefenAlertDialogCallback callback) {
        super(context);
        mLayoutRes = layoutRes;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the window cannot take a feature after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRoot = LayoutInflater.from(getContext()).inflate(mLayoutRes, null);
        setContentView(mRoot);
        if (mCallback != null) {
            mCallback.onZaldefenAlertDialogViewCreate(this, mRoot);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mCallback != null) {
            // onStart runs on each show, after onCreate on the first one, so mRoot is already set.
            mCallback.onZaldefenAlertDialogStart(this, mRoot);
        }
    }

    public interface ZaldefenAlertDialogCallback {
        void onZaldefenAlertDialogViewCreate(ZaldefenAlertDialog dlg, View root);

        void onZaldefenAlertDialogStart(ZaldefenAlertDialog dlg, View contentView);
    }
}
