/** Stand-in for the SDK's live video view: state text / recording OSD, loading spinner, reconnect button and a drawn picture of the latest frame (uid, frame number, speed) of the focused camera. */
package android.goscam.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.uudom.media.OnTakePhotoCallback;
import android.uudom.media.OnVideoRecorderCallback;
import android.uudom.media.VideoRatio;
import android.uudom.view.OnTranslationRequestListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tutk.IOTC.AVFrame;
import com.zaldefen.ulifeplus.AppLocal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoView extends FrameLayout {

    public interface OnMediaContralCallback {
        boolean onAudioControl(boolean enabled);

        void reConnect();
    }

    public interface OnmMoreToSingleListener {
        void onMoreToSing(TutkCamera camera, String p2pId);
    }

    private static final int STATE_CONNECTED = 32769;
    private static final int STATE_TIMEOUT = 33024;
    private static final long STATE_SHOW_MS = 3000;
    private static final int FRAME_WIDTH = 320;

    private final ImageView mFrameView;
    private final TextView mStateText;
    private final ProgressBar mLoading;
    private final Button mReconnect;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final AtomicInteger mFrameCount = new AtomicInteger();
    private final AtomicBoolean mRedrawPending = new AtomicBoolean();
    private volatile int mLastFrameNo;
    private volatile String mFrameUid;
    private volatile int mDownBytes;
    private volatile int mUpBytes;
    private volatile TutkCamera mCamera;
    private Handler mHandler;
    private Bitmap mFrameBitmap;
    private VideoRatio mRatio = VideoRatio.VR_720x576;
    private String mOsdText = "";
    private String mRecordPath;
    private float mDownX;
    private float mDownY;
    private OnTakePhotoCallback mTakePhotoCallback;
    private OnVideoRecorderCallback mRecorderCallback;
    private OnmMoreToSingleListener mMoreToSingleListener;
    private OnMediaContralCallback mContralCallback;
    private OnTranslationRequestListener mTranslationListener;

    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            mRedrawPending.set(false);
            drawFrame();
        }
    };

    private final Runnable mClearState = new Runnable() {
        @Override
        public void run() {
            mStateText.setText(mOsdText);
        }
    };

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        mFrameView = new ImageView(context);
        mFrameView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mFrameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mStateText = new TextView(context);
        mStateText.setTextColor(Color.WHITE);
        int pad = ViewsUtils.dp2px(context, 8);
        mStateText.setPadding(pad, pad, pad, pad);
        addView(mStateText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));

        mLoading = new ProgressBar(context);
        mLoading.setVisibility(View.GONE);
        addView(mLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mReconnect = new Button(context);
        mReconnect.setText("Reconnect");
        mReconnect.setVisibility(View.GONE);
        mReconnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContralCallback != null) {
                    mContralCallback.reConnect();
                }
            }
        });
        addView(mReconnect, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** The main-thread handler that frame redraws are posted to (the view's own queue without it). */
    public void setHander(Handler handler) {
        mHandler = handler;
    }

    public void setLoading(boolean loading) {
        mLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setReConnectBtnShow(boolean show) {
        mReconnect.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setOnTakePhotoCallback(OnTakePhotoCallback callback) {
        mTakePhotoCallback = callback;
    }

    public void setOnVideoRecorderCallback(OnVideoRecorderCallback callback) {
        mRecorderCallback = callback;
    }

    /** Kept for the multi-camera view, which this stand-in does not have. */
    public void setMoreToSingleListener(OnmMoreToSingleListener listener) {
        mMoreToSingleListener = listener;
    }

    public void setOnMediaContralCallback(OnMediaContralCallback callback) {
        mContralCallback = callback;
    }

    /** Swipes on the video are reported only while a listener is set. */
    public void setOnTranslationRequestListener(OnTranslationRequestListener listener) {
        mTranslationListener = listener;
    }

    public TutkCamera getFocusedCamera() {
        return mCamera;
    }

    /**
     * Focuses the app's camera for p2pUid, registers cb and calc with it and, when the camera is
     * already connected or timed out, tells cb that state once. app, activity and db are unused.
     */
    public void resume(Application app, Activity activity, OnMediaEventCallback cb,
                       TutkCamera.BytesCalculator calc, SQLiteOpenHelper db, String p2pUid) {
        if (TextUtils.isEmpty(p2pUid)) {
            mCamera = null;
            return;
        }
        TutkCamera camera = AppLocal.getIpCamera(p2pUid);
        mCamera = camera;
        camera.addEventCallback(cb);
        camera.setBytesCalculator(calc);
        int state = camera.getConnectionState();
        if (state == STATE_CONNECTED || state == STATE_TIMEOUT) {
            cb.onP2PMediaEvent(p2pUid, state, null);
        }
    }

    public void pause(OnMediaEventCallback cb) {
        if (mCamera != null) {
            mCamera.removeEventCallback(cb);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRedraw);
        }
        removeCallbacks(mRedraw);
        mRedrawPending.set(false);
    }

    /** Saves the last frame picture to the cache dir and reports it through onTakePhotoLastSence. */
    public void saveLasetScene(String p2pUid) {
        if (mFrameCount.get() == 0) {
            return;
        }
        File file = new File(getContext().getCacheDir(), "scene_" + p2pUid + ".jpg");
        if (writeJpeg(drawFrame(), file) && mTakePhotoCallback != null) {
            mTakePhotoCallback.onTakePhotoLastSence(file.getAbsolutePath());
        }
    }

    /** Called on the camera thread: counts the frame and posts one redraw at a time to the main thread. */
    public void pushBuffer(String uid, AVFrame frame) {
        mFrameUid = uid;
        mLastFrameNo = frame.frmNo;
        mFrameCount.incrementAndGet();
        if (mRedrawPending.compareAndSet(false, true)) {
            Handler handler = mHandler;
            if (handler != null) {
                handler.post(mRedraw);
            } else {
                post(mRedraw);
            }
        }
    }

    public int getFrameCount() {
        return mFrameCount.get();
    }

    public void updateDownloadSpeed(int bytes) {
        mDownBytes = bytes;
    }

    public void updateUploadSpeed(int bytes) {
        mUpBytes = bytes;
    }

    /** Shows the string for a while; 0 is ignored. */
    public void setMediaState(int strRes) {
        if (strRes != 0) {
            setMediaState(getContext().getString(strRes));
        }
    }

    public void setMediaState(String text) {
        mStateText.setText(text);
        removeCallbacks(mClearState);
        postDelayed(mClearState, STATE_SHOW_MS);
    }

    /** Shows the string until the next state or OSD text; 0 is ignored. */
    public void holdMediaState(int strRes) {
        if (strRes != 0) {
            removeCallbacks(mClearState);
            mStateText.setText(strRes);
        }
    }

    public void setVideoRatio(VideoRatio ratio) {
        if (ratio != null) {
            mRatio = ratio;
            requestLayout();
        }
    }

    /** Writes the current frame picture as a JPEG to path (-2: no frame yet, -1: write failed). */
    public void takePhoto(String path) {
        OnTakePhotoCallback cb = mTakePhotoCallback;
        if (mFrameCount.get() == 0) {
            if (cb != null) {
                cb.onTakePhotoFailed(path, -2);
            }
            return;
        }
        boolean written = writeJpeg(drawFrame(), new File(path));
        if (cb != null) {
            if (written) {
                cb.onTakePhotoDone(path);
            } else {
                cb.onTakePhotoFailed(path, -1);
            }
        }
    }

    public void animateSnapshot(String path) {
        mFrameView.setAlpha(0.2f);
        mFrameView.animate().alpha(1f).setDuration(300).start();
    }

    public void getVideoViewLocationOnScreen(int[] outXY) {
        getLocationOnScreen(outXY);
    }

    public int getVideoViewWidth() {
        return getWidth() > 0 ? getWidth() : ratioWidth();
    }

    public int getVideoViewHeight() {
        return getHeight() > 0 ? getHeight() : ratioHeight();
    }

    public void resetOsd(boolean recording) {
        mOsdText = recording ? osd(0) : "";
        removeCallbacks(mClearState);
        mStateText.setText(mOsdText);
    }

    public boolean updateOsd(int seconds) {
        mOsdText = osd(seconds);
        mStateText.setText(mOsdText);
        return true;
    }

    /** Starts (path) or stops (null) the recording OSD and tells the recorder callback; this view writes no file. */
    public void clickToggleRecording(String mp4Path) {
        OnVideoRecorderCallback cb = mRecorderCallback;
        if (mp4Path != null) {
            mRecordPath = mp4Path;
            resetOsd(true);
            if (cb != null) {
                cb.onVideoRecorderStart();
            }
        } else {
            resetOsd(false);
            if (cb != null) {
                cb.onVideoRecorderStop(mRecordPath);
            }
            mRecordPath = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rw = ratioWidth();
        int rh = ratioHeight();
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            w = rw;
        }
        int fitHeight = (int) ((long) w * rh / rw);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && fitHeight > h) {
            w = (int) ((long) h * rw / rh);
        } else {
            h = fitHeight;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /** A swipe reports 0 up, 1 down, 2 left, 3 right; a tap is a click. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        OnTranslationRequestListener listener = mTranslationListener;
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                int min = ViewsUtils.dp2px(getContext(), 40);
                if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > min) {
                    listener.onTranslationRequest(dx < 0 ? 2 : 3);
                } else if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > min) {
                    listener.onTranslationRequest(dy < 0 ? 0 : 1);
                } else {
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    /** Draws the latest frame's picture on the main thread and returns it. */
    private Bitmap drawFrame() {
        int height = FRAME_WIDTH * ratioHeight() / ratioWidth();
        if (mFrameBitmap == null || mFrameBitmap.getHeight() != height) {
            mFrameBitmap = Bitmap.createBitmap(FRAME_WIDTH, height, Bitmap.Config.ARGB_8888);
            mFrameView.setImageBitmap(mFrameBitmap);
        }
        Canvas canvas = new Canvas(mFrameBitmap);
        canvas.drawColor(Color.DKGRAY);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(18);
        canvas.drawText(String.valueOf(mFrameUid), 12, 40, mPaint);
        canvas.drawText("#" + mLastFrameNo, 12, 66, mPaint);
        canvas.drawText("in " + mDownBytes / 1024 + " KB/s  out " + mUpBytes / 1024 + " KB/s", 12, 92, mPaint);
        mFrameView.invalidate();
        return mFrameBitmap;
    }

    private static boolean writeJpeg(Bitmap bitmap, File file) {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    private static String osd(int seconds) {
        return String.format(Locale.US, "REC %02d:%02d", seconds / 60, seconds % 60);
    }

    private int ratioWidth() {
        return mRatio.WIDTH;
    }

    private int ratioHeight() {
        return mRatio.HEIGHT;
    }
}
