package com.zaldefen.ulifeplus;

import android.app.Application;
import android.goscam.media.ipc.TutkCamera;
import android.text.TextUtils;

import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.utils.SPUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application: build flags, the logged-in user, the working directory, and the pool of camera
 * sessions (one TutkCamera per uid).
 */
public class AppLocal extends Application {
    public static boolean isLogined;
    public static boolean isIsLoginedByCh;

    private static AppLocal sInstance;
    private static boolean sCyuLifeSingle;
    private static final Map<String, TutkCamera> sCameras = new ConcurrentHashMap<>();

    public String mLoginedUser;
    private boolean mIsFromElife;
    private DbHelper mDbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // A new process starts with no login, no CyuLife mode and no camera sessions.
        sInstance = this;
        isLogined = false;
        sCyuLifeSingle = false;
        for (TutkCamera camera : sCameras.values()) {
            camera.disconnect();
        }
        sCameras.clear();
        SPUtils.init(this);
        mDbHelper = new DbHelper(this);
    }

    public static AppLocal getInstance() {
        return sInstance;
    }

    public DbHelper getDbHelper() {
        return mDbHelper;
    }

    public static boolean isZaldefen() {
        return sInstance.getResources().getBoolean(R.bool.is_zaldefen_app);
    }

    public static boolean isCyuLifeSingle() {
        return sCyuLifeSingle;
    }

    public static void setCyuLifeSingle(boolean cyuLifeSingle) {
        sCyuLifeSingle = cyuLifeSingle;
    }

    public boolean isFromElife() {
        return mIsFromElife;
    }

    public void setIsFromElife(boolean isFromElife) {
        mIsFromElife = isFromElife;
    }

    /**
     * The camera session for uid, created and connected on first use.
     */
    public static TutkCamera getIpCamera(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        TutkCamera camera = sCameras.get(uid);
        if (camera == null) {
            camera = new TutkCamera(uid);
            TutkCamera old = sCameras.putIfAbsent(uid, camera);
            if (old != null) {
                return old;
            }
            camera.connect();
        }
        return camera;
    }

    public static void forceReconnect(String uid) {
        TutkCamera camera = getIpCamera(uid);
        if (camera != null) {
            camera.disconnect();
            camera.connect();
        }
    }

    public static boolean isTutkTimeout(String uid) {
        TutkCamera camera = getIpCamera(uid);
        return camera != null && camera.getConnectionState() == 33024;
    }

    /**
     * Makes the pool match the list: every listed device gets its session and its current
     * connection state; with dropOthers, sessions of devices no longer listed are closed.
     */
    public static void refreshDevices(List<Device> devices, DbHelper dbHelper, boolean dropOthers) {
        Set<String> listed = new HashSet<>();
        for (Device device : devices) {
            TutkCamera camera = getIpCamera(device.uid);
            if (camera != null) {
                listed.add(device.uid);
                device.isConnnected = camera.isConnnected();
            }
        }
        if (dropOthers) {
            for (String uid : sCameras.keySet()) {
                if (!listed.contains(uid)) {
                    sCameras.remove(uid).disconnect();
                }
            }
        }
    }

    /**
     * The app's working directory, or its sub directory sub; the path ends with a separator and
     * the directory exists.
     */
    public static String getWorkingDir(String sub) {
        File dir = sInstance.getExternalFilesDir(null);
        if (dir == null) {
            dir = sInstance.getFilesDir();
        }
        if (sub != null) {
            dir = new File(dir, sub);
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
