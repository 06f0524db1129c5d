/*
 * Turns the Wi-Fi name and password from the shared setup state into a QR bitmap. This happens in
 * onActivityCreated, after onViewCreated has found the views. Back returns to step 3 and next
 * opens step 5. Both pass the same state bundle unchanged and then dismiss this step after a short
 * delay.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

import java.util.EnumMap;
import java.util.Map;

/**
 * Setup step 4 without SmartConfig: shows the Wi-Fi details as a QR code
 * ("WIFI:S:<ssid>;T:WPA;P:<password>;;") for the camera to read; next goes on to the LAN scan of
 * step 5.
 */
public class SetupStep4ScanQRCodeDialog<T extends ActivityBase> extends SetupDialogBase<T> {

    /**
     * The requested width and height, in pixels, of the QR image.
     */
    private static final int QR_CODE_SIZE = 512;

    private TextView mTxtTitle;
    private ImageView mImgQRCode;

    public static <T extends ActivityBase> SetupStep4ScanQRCodeDialog<T> show(T activity, Bundle args) {
        SetupStep4ScanQRCodeDialog<T> dlg = new SetupStep4ScanQRCodeDialog<>();
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), SetupStep4ScanQRCodeDialog.class.getSimpleName());
        return dlg;
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.dialog_setup04_scanqr;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        mTxtTitle = (TextView) root.findViewById(R.id.txt_device_info);
        mImgQRCode = (ImageView) root.findViewById(R.id.img_qrcode);
        root.findViewById(R.id.btn_backspace).setOnClickListener(this);
        root.findViewById(R.id.btn_next_step).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTxtTitle.setText(getTitleResource());
        // For example, SSID "Home;1" and password "a\b" give WIFI:S:Home\;1;T:WPA;P:a\\b;;.
        String wifi = "WIFI:S:" + escape(mSSID) + ";T:WPA;P:" + escape(mPassword) + ";;";
        mImgQRCode.setImageBitmap(createQRCode(wifi, QR_CODE_SIZE));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_step:
                SetupStep5LanScanningDialog.show(getBaseActivity(), getArgsSetup());
                dismissDelayed();
                break;
            case R.id.btn_backspace:
                SetupStep3Dialog.show(getBaseActivity(), getArgsSetup());
                dismissDelayed();
                break;
            default:
                break;
        }
    }

    /**
     * The WIFI: format needs \ ; , : and " escaped with a backslash.
     */
    private static String escape(String s) {
        // Null becomes an empty field.
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // For example, "a:b" becomes a\:b; other characters pass through unchanged.
            if (c == '\\' || c == ';' || c == ',' || c == ':' || c == '"') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Black modules on white, size x size pixels; null if the text cannot be encoded.
     */
    private static Bitmap createQRCode(String text, int size) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Non-ASCII SSIDs and passwords are encoded as UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Row-major: the pixel at column x and row y is stored at index y * width + x.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
