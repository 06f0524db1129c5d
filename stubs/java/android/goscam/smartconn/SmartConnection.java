/** Stand-in for the camera maker's smart-config Wi-Fi provisioning: waits through LanScan for the device. */
package android.goscam.smartconn;

import android.content.Context;
import android.goscam.net.LanScan;
import android.goscam.net.LanScanCallback;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The radio side of smart config can't run here, so it waits through LanScan for the device to
 * announce its UID, or for the timeout (a main-looper Handler).
 */
public class SmartConnection {
    private static final Map<Integer, SmartConnection> sConnections = new HashMap<>();

    private SmartConfig mConfig;
    private SmartConnectionCallback mCallback;
    private String mMatchUid;
    private LanScanCallback mScanCallback;
    private Runnable mTimeout;
    private Handler mHandler;
    private boolean mScanStarted;
    private long mStartNanos;

    private SmartConnection() {
    }

    /** One connection per module, so a later step finds the config an earlier step stored. */
    public static synchronized SmartConnection select(int module) {
        SmartConnection conn = sConnections.get(module);
        if (conn == null) {
            conn = new SmartConnection();
            sConnections.put(module, conn);
        }
        return conn;
    }

    public synchronized SmartConfig getConfig() {
        return mConfig;
    }

    public synchronized void config(SmartConfig config) {
        mConfig = config;
    }

    /** Waits up to timeoutSec for a device whose UID contains matchUid or is contained in it. */
    public synchronized void start(Context context, String matchUid, int timeoutSec,
            SmartConnectionCallback cb) {
        stop();
        mCallback = cb;
        mMatchUid = matchUid;
        mStartNanos = System.nanoTime();
        mScanCallback = new LanScanCallback() {
            @Override
            public void onLanScanCallback(String uid, String ip, long costMs) {
                onDeviceHeard(this, uid);
            }
        };
        LanScan.addCallback(mScanCallback);
        mScanStarted = !LanScan.getInstance().isRunning();
        LanScan.getInstance().start();
        mTimeout = new Runnable() {
            @Override
            public void run() {
                onTimeout(this);
            }
        };
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(mTimeout, timeoutSec * 1000L);
    }

    /** Stops listening and cancels the timeout; the stored config stays. */
    public synchronized void stop() {
        if (mScanCallback != null) {
            LanScan.removeCallback(mScanCallback);
            mScanCallback = null;
        }
        if (mTimeout != null) {
            mHandler.removeCallbacks(mTimeout);
            mTimeout = null;
        }
        if (mScanStarted) {
            LanScan.getInstance().stop();
            mScanStarted = false;
        }
        mCallback = null;
    }

    public void release() {
        stop();
    }

    private void onDeviceHeard(LanScanCallback scan, String uid) {
        SmartConnectionCallback cb;
        long ms;
        synchronized (this) {
            if (scan != mScanCallback || uid == null || uid.isEmpty() || mMatchUid == null
                    || !(uid.contains(mMatchUid) || mMatchUid.contains(uid))) {
                return;
            }
            cb = mCallback;
            ms = (System.nanoTime() - mStartNanos) / 1000000L;
            stop();
        }
        if (cb != null) {
            cb.onSmartConnnectionMatched(uid, true, ms);
        }
    }

    private void onTimeout(Runnable timeout) {
        SmartConnectionCallback cb;
        String uid;
        synchronized (this) {
            if (timeout != mTimeout) {
                return;
            }
            cb = mCallback;
            uid = mMatchUid;
            stop();
        }
        if (cb != null) {
            cb.onSmartConnnectionTimeout(uid);
        }
    }

    public interface SmartConnectionCallback {
        void onSmartConnnectionMatched(String uid, boolean matched, long ms);

        void onSmartConnnectionTimeout(String uid);
    }
}
