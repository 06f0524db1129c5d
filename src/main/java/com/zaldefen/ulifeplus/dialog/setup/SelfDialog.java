/*
 * Dialog with yes and no buttons that both route to onClick. Callers set the callback through
 * setOnYesClickCallback; with none set, yes only closes the dialog.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;

/**
 * Yes/no confirmation shown before the Wi-Fi details are sent to the device. Both buttons close
 * the dialog; yes then calls the callback.
 */
public class SelfDialog extends Dialog implements View.OnClickListener {

    private OnYesClickCallback mYesClickCallback;

    public SelfDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setOnYesClickCallback(OnYesClickCallback callback) {
        mYesClickCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_self);
        ((TextView) findViewById(R.id.txt_self_message)).setText(R.string.self_dialog_message);
        findViewById(R.id.btn_self_yes).setOnClickListener(this);
        findViewById(R.id.btn_self_no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_self_yes:
                // Closes before the callback runs, so whatever the callback opens is not covered
                // by this dialog.
                dismiss();
                if (mYesClickCallback != null) {
                    mYesClickCallback.onYes();
                }
                break;
            case R.id.btn_self_no:
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface OnYesClickCallback {
        void onYes();
    }
}
