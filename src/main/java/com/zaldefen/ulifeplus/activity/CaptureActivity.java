/*
 * Runs a QR scan over the back camera's preview. onResume opens the camera and starts the preview,
 * and both the surface callback and onResume try to attach the display. onPreviewFrame then
 * decodes frames until one gives a code. The camera is held only between onResume and onPause, so
 * leaving the screen releases it, and mDecoded keeps a second result from being set after the
 * first.
 */
package com.zaldefen.ulifeplus.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

import java.io.IOException;

/**
 * QR code scanner: decodes the camera preview frames and returns the first code read as the
 * String extra "codedContent" with RESULT_OK.
 */
public class CaptureActivity extends ActivityBase implements Camera.PreviewCallback {

    /**
     * Null while paused or when no camera could be opened; every camera call checks it first.
     */
    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private SurfaceHolder mHolder;
    /**
     * Set only by the surface callback; the preview display can be attached only once both this
     * and mCamera are present, whichever comes first.
     */
    private boolean mHasSurface;
    /**
     * Stops further frames, which may still arrive between finish and onPause, from being decoded
     * again.
     */
    private boolean mDecoded;
    private final QRCodeReader mReader = new QRCodeReader();

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mHasSurface = true;
            setPreviewDisplay();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mHasSurface = false;
        }
    };

    @Override
    public int getLayoutResource() {
        return R.layout.activity_capture;
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surface_capture);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(mSurfaceCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Opens the first back-facing camera; it returns null when there is none and throws
            // when the camera is in use or cannot be reached.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        // No back camera, or it is in use: nothing can be scanned.
        if (mCamera == null) {
            finish();
            return;
        }
        // Read once per resume and used by onPreviewFrame to size the luminance plane, e.g. 640 x
        // 480 gives 307200 bytes of a 460800-byte NV21 frame.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        mCamera.setPreviewCallback(this);
        setPreviewDisplay();
        mCamera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // Clearing the callback before release keeps onPreviewFrame from receiving frames of a
            // released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void setPreviewDisplay() {
        if (mCamera != null && mHasSurface) {
            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frames are NV21; the first width * height bytes are the luminance plane the reader needs.
     * Frames without a readable code are skipped until the next one arrives.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mDecoded || mCamera == null || data == null || mPreviewWidth <= 0
                || data.length < mPreviewWidth * mPreviewHeight) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth,
                mPreviewHeight, 0, 0, mPreviewWidth, mPreviewHeight, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result result;
        try {
            result = mReader.decode(bitmap);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return;
        } finally {
            // Reset after every attempt, success or not, so no state from one frame carries into
            // the next.
            mReader.reset();
        }
        mDecoded = true;
        setResult(RESULT_OK, new Intent().putExtra("codedContent", result.getText()));
        finish();
    }
}
