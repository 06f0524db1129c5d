/** Stand-in for the camera maker's P2P camera session (TUTK IOTC/AV): an in-process camera with its state in memory. */
package android.goscam.media.ipc;

import android.goscam.media.AACRecorder;
import android.goscam.media.OnMediaEventCallback;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.ENUM_PTZCMD;
import com.zaldefen.ulifeplus.AppLocal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Events go to the registered callbacks on one worker thread per camera, frames on the stream
 * threads; never on the caller's thread. No clock is read (Robolectric fakes System time in
 * android.* classes): frames are paced with sleeps and stamped with their nominal stream time.
 */
public class TutkCamera extends IpCamera {

    public interface BytesCalculator {
        void onBytesIn(long sec, int bytes);

        void onBytesOut(long sec, int bytes);
    }

    private static final int STATE_CONNECTED = 32769;
    private static final int STATE_TIMEOUT = 33024;
    private static final int CONNECT_MS = 50;
    private static final int VIDEO_FRAME_MS = 66;
    private static final int VIDEO_FPS = 15;
    private static final int KEY_FRAME_INTERVAL = 15;
    private static final int AUDIO_FRAME_MS = 64;

    public final String p2pId;
    public volatile int p2pState;

    private final CopyOnWriteArrayList<OnMediaEventCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor mWorker;
    private volatile BytesCalculator mBytesCalculator;
    private volatile DeviceAbilityInfoV3 mAbilities;
    private volatile Quality mQuality = Quality.SD;
    private volatile String mWifiSsid = "";
    private volatile boolean mAlarmRingPlaying;
    private volatile boolean mSpeaking;
    private volatile boolean mKeyFrameNeeded;
    private int mConnectSeq;
    private Thread mVideoThread;
    private Thread mAudioThread;
    private ScheduledFuture<?> mBytesReport;
    private final AtomicInteger mBytesIn = new AtomicInteger();
    private long mBytesSec;

    public TutkCamera(String uid) {
        p2pId = uid;
        // One thread, which ends when there is nothing to do.
        mWorker = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "tutk-" + p2pId);
                t.setDaemon(true);
                return t;
            }
        });
        mWorker.setKeepAliveTime(2, TimeUnit.SECONDS);
        mWorker.allowCoreThreadTimeOut(true);
        mWorker.setRemoveOnCancelPolicy(true);
    }

    // ---- connection ----

    /**
     * State 0, then after ~50 ms 32769 (connected); a uid in system property ipc.unreachable is
     * 33024 (timeout) at once and stays offline while it is tried again.
     */
    public void connect() {
        final int seq;
        synchronized (this) {
            seq = ++mConnectSeq;
        }
        // This stub opens no network session. A uid listed in the comma-separated ipc.unreachable
        // system property goes to 33024 at once, and again after the delay. Any other uid reaches
        // 32769 about 50 ms later, unless connect or disconnect was called again first; the
        // sequence check then drops the stale result.
        p2pState = isUnreachable() ? STATE_TIMEOUT : 0;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(CONNECT_MS);
                } catch (InterruptedException e) {
                    return;
                }
                int state = isUnreachable() ? STATE_TIMEOUT : STATE_CONNECTED;
                synchronized (TutkCamera.this) {
                    if (seq != mConnectSeq) {
                        return;
                    }
                    p2pState = state;
                }
                send(state, null);
            }
        });
    }

    public void disconnect() {
        synchronized (this) {
            mConnectSeq++;
        }
        stopVideo();
        stopAudio();
        stopSpeaker();
        p2pState = 0;
    }

    public int getConnectionState() {
        return p2pState;
    }

    public boolean isConnnected() {
        return p2pState == STATE_CONNECTED;
    }

    public boolean isOffline() {
        return p2pState == STATE_TIMEOUT;
    }

    private boolean isUnreachable() {
        for (String uid : System.getProperty("ipc.unreachable", "").split(",")) {
            if (uid.trim().equals(p2pId)) {
                return true;
            }
        }
        return false;
    }

    // ---- requests: each is answered by its event, if the camera is connected when it is handled ----

    public void getAllParam() {
        request(new Runnable() {
            @Override
            public void run() {
                AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq r = new AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq();
                r.device_id = p2pId;
                // This stub makes the MAC address from the uid's hash code behind the locally
                // administered prefix 02:00, so a hash of 0x12345678 gives 02:00:12:34:56:78. The
                // versions and model below are fixed values, not read from a device.
                int h = p2pId.hashCode();
                r.macaddr = String.format(Locale.US, "02:00:%02x:%02x:%02x:%02x",
                        (h >>> 24) & 0xff, (h >>> 16) & 0xff, (h >>> 8) & 0xff, h & 0xff);
                r.soft_ver = "1.0.0";
                r.firm_ver = "1.0.0";
                r.model_num = "IPC";
                r.wifi_ssid = mWifiSsid;
                r.video_quality = mQuality.ordinal();
                send(961, r);
            }
        });
    }

    public boolean isAlarmRingPlaying() {
        request(new Runnable() {
            @Override
            public void run() {
                AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingResp r = new AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingResp();
                r.alarm_ring_no = 0;
                r.reserved[0] = (byte) (mAlarmRingPlaying ? 1 : 0);
                send(953, r);
            }
        });
        // This stub returns the cached flag at once. The reply event with the same value arrives
        // later on the worker thread.
        return mAlarmRingPlaying;
    }

    public void startPlayAlarmRing() {
        playAlarmRing(true);
    }

    public void stopPlayAlarmRing() {
        playAlarmRing(false);
    }

    private void playAlarmRing(final boolean play) {
        request(new Runnable() {
            @Override
            public void run() {
                mAlarmRingPlaying = play;
                AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingResp r = new AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingResp();
                r.result = 0;
                r.reserved[0] = (byte) (play ? 1 : 0);
                send(958, r);
            }
        });
    }

    public void getDeviceAbility() {
        request(new Runnable() {
            @Override
            public void run() {
                AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3 r = new AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3();
                r.uid = p2pId;
                // This stub reports every ability as present and a 720 main-stream height for any
                // uid, rather than what a given camera supports.
                r.c_speaker_flag = true;
                r.c_mic_flag = true;
                r.c_ptz_flag = true;
                r.c_temperature_flag = true;
                r.un_resolution_0_flag = 720;
                send(1287, r);
            }
        });
    }

    /** 801, then 18 (changed) or 19 (unchanged) with args[0] = the quality's ordinal. */
    public void setQuality(final Quality quality) {
        request(new Runnable() {
            @Override
            public void run() {
                boolean changed = mQuality != quality;
                mQuality = quality;
                if (changed) {
                    mKeyFrameNeeded = true;
                }
                AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlResp r = new AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlResp();
                r.result = 0;
                send(801, r);
                send(changed ? 18 : 19, null, Integer.valueOf(quality.ordinal()));
            }
        });
    }

    /** 20 with args[0] = the command's ordinal. */
    public void sendPtzCtrl(final ENUM_PTZCMD cmd) {
        request(new Runnable() {
            @Override
            public void run() {
                send(20, null, Integer.valueOf(cmd.ordinal()));
            }
        });
    }

    public void sendPtzCtrl(Ptz ptz) {
        switch (ptz) {
            case up:
                sendPtzCtrl(ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_UP);
                break;
            case down:
                sendPtzCtrl(ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_DOWN);
                break;
            case left:
                sendPtzCtrl(ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_LEFT);
                break;
            default:
                sendPtzCtrl(ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_RIGHT);
                break;
        }
    }

    /** Sends the talk clip the app recorded: 21329 when there is none, else 850 (start), 850 (end), 849. */
    public void startSpeaker() {
        request(new Runnable() {
            @Override
            public void run() {
                // This stub sends no audio to a camera. It reads the clip file the app wrote,
                // reports its whole length once as bytes out under the last reported second, and
                // sends the start and end events back to back.
                byte[] clip = readSpeakerClip();
                if (clip == null || clip.length == 0) {
                    send(21329, null);
                    return;
                }
                mSpeaking = true;
                send(850, speakerResp(1));
                BytesCalculator calc = mBytesCalculator;
                if (calc != null) {
                    calc.onBytesOut(mBytesSec, clip.length);
                }
                mSpeaking = false;
                send(850, speakerResp(0));
                send(849, null);
            }
        });
    }

    public void stopSpeaker() {
        mSpeaking = false;
    }

    public boolean isSpeaking() {
        return mSpeaking;
    }

    private static byte[] readSpeakerClip() {
        File clip = new File(AppLocal.getWorkingDir("temp") + "speaker_temp.aac");
        if (!clip.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(clip.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private static AVIOCTRLDEFs.SMsgAVIoctrlSpeakerProcessResp speakerResp(int speaking) {
        AVIOCTRLDEFs.SMsgAVIoctrlSpeakerProcessResp r = new AVIOCTRLDEFs.SMsgAVIoctrlSpeakerProcessResp();
        r.reserved[0] = (byte) speaking;
        return r;
    }

    /** 972: the dates (yyyyMMdd folders) under <ipc.sdcard>/<uid>; result 3 = no card. */
    public void getEventList() {
        request(new Runnable() {
            @Override
            public void run() {
                AVIOCTRLDEFs.SMsgAVIoctrlGetMonthedEventListResp r = new AVIOCTRLDEFs.SMsgAVIoctrlGetMonthedEventListResp();
                File card = getCardDir();
                r.result = card == null ? 3 : 0;
                // Only folders named with exactly eight digits count as dates here. A missing card
                // folder gives result 3 and an empty list, not an error.
                r.monthevent_list = card == null ? new String[0] : listNames(card, true, null);
                send(972, r);
            }
        });
    }

    /** 974: the files of one date ("yyyy/MM/dd" or "yyyyMMdd") ending with ext; result 3 = no card. */
    public void getEventFileList(final String date, final String ext) {
        request(new Runnable() {
            @Override
            public void run() {
                AVIOCTRLDEFs.SMsgAVIoctrlGetEventFileListResp r = new AVIOCTRLDEFs.SMsgAVIoctrlGetEventFileListResp();
                r.date = date;
                r.type = ext;
                File card = getCardDir();
                r.result = card == null ? 3 : 0;
                if (card == null || date == null) {
                    r.file_list = new String[0];
                } else {
                    // A date like "2024/05/01" becomes the folder 20240501, and its files are read
                    // from its files subfolder.
                    File files = new File(new File(card, date.replace("/", "")), "files");
                    r.file_list = listNames(files, false, ext == null ? "" : ext);
                }
                send(974, r);
            }
        });
    }

    private File getCardDir() {
        String card = System.getProperty("ipc.sdcard");
        if (card == null || card.isEmpty()) {
            return null;
        }
        File dir = new File(card, p2pId);
        return dir.isDirectory() ? dir : null;
    }

    /** Sorted names of the date folders (dates) or of the files ending with ext. */
    private static String[] listNames(File dir, boolean dates, String ext) {
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                String name = f.getName();
                if (dates ? f.isDirectory() && name.matches("\\d{8}") : f.isFile() && name.endsWith(ext)) {
                    names.add(name);
                }
            }
        }
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /** 835: result 0 when the SSID is not empty and the password has 8 characters or more. */
    public void setWifiParams(final String ssid, final String pwd) {
        request(new Runnable() {
            @Override
            public void run() {
                AVIOCTRLDEFs.SMsgAVIoctrlSetWifiResp r = new AVIOCTRLDEFs.SMsgAVIoctrlSetWifiResp();
                // This stub checks only that the SSID is non-empty and the password has at least 8
                // characters. It joins no network; it just stores the SSID for the next
                // getAllParam reply.
                r.result = (ssid != null && !ssid.isEmpty() && pwd != null && pwd.length() >= 8) ? 0 : 1;
                if (r.result == 0) {
                    mWifiSsid = ssid;
                }
                send(835, r);
            }
        });
    }

    // ---- streams ----

    /** H.264 frames at 15 fps, a key frame first and every 15th; also answers 1002 (temperature). */
    public void startVideo() {
        synchronized (this) {
            if (!isConnnected() || mVideoThread != null) {
                return;
            }
            mVideoThread = startStream(true);
            updateBytesReport();
        }
        request(new Runnable() {
            @Override
            public void run() {
                AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamResp r = new AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamResp();
                r.temperature_type = 0;
                // The temperature is always 23 with type 0 in this stub, not a sensor reading.
                r.curr_temperature_value = 23;
                send(1002, r);
            }
        });
    }

    public void stopVideo() {
        Thread t;
        synchronized (this) {
            t = mVideoThread;
            mVideoThread = null;
            updateBytesReport();
        }
        stopStream(t);
    }

    /** AAC (ADTS) frames every 64 ms; 10 (audio request timed out) when not connected. */
    public void startAudio() {
        synchronized (this) {
            if (isConnnected()) {
                if (mAudioThread == null) {
                    mAudioThread = startStream(false);
                    updateBytesReport();
                }
                return;
            }
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                send(10, null);
            }
        });
    }

    public void stopAudio() {
        Thread t;
        synchronized (this) {
            t = mAudioThread;
            mAudioThread = null;
            updateBytesReport();
        }
        stopStream(t);
    }

    private Thread startStream(final boolean video) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                stream(video);
            }
        }, "tutk-" + p2pId + (video ? "-video" : "-audio"));
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Returns once the stream thread has ended, unless called from that thread. */
    private static void stopStream(Thread t) {
        if (t == null) {
            return;
        }
        t.interrupt();
        if (t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized boolean isStreaming(boolean video) {
        return (video ? mVideoThread : mAudioThread) == Thread.currentThread();
    }

    private void stream(boolean video) {
        int period = video ? VIDEO_FRAME_MS : AUDIO_FRAME_MS;
        for (int frmNo = 0; isStreaming(video); frmNo++) {
            AVFrame frame = video ? videoFrame(frmNo, frmNo * period) : audioFrame(frmNo, frmNo * period);
            for (OnMediaEventCallback cb : mCallbacks) {
                if (video) {
                    cb.onNewVideoFrame(p2pId, frame);
                } else {
                    cb.onNewAudioFrame(p2pId, frame);
                }
            }
            mBytesIn.addAndGet(frame.frmData.length);
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Start code, NAL header (type 5 = IDR, 1 = non-IDR), then synthetic slice bytes; HD frames are larger. */
    private AVFrame videoFrame(int frmNo, int ts) {
        // The frame bytes are synthetic. Frame 0, every 15th frame and the first frame after a
        // quality change are key frames of 600 bytes; the others are 200 bytes, and HD doubles
        // both. So frame 30 in HD is a 1200-byte key frame, stamped 30 × 66 = 1980 ms.
        boolean key = frmNo % KEY_FRAME_INTERVAL == 0 || mKeyFrameNeeded;
        if (key) {
            mKeyFrameNeeded = false;
        }
        int size = (key ? 600 : 200) * (mQuality == Quality.HD ? 2 : 1);
        byte[] data = new byte[size];
        data[3] = 1;
        data[4] = (byte) (key ? 0x65 : 0x41);
        for (int i = 5; i < size; i++) {
            data[i] = (byte) (frmNo + i);
        }
        return new AVFrame(AVFrame.MEDIA_CODEC_VIDEO_H264, key, frmNo, ts, VIDEO_FPS, data);
    }

    /** One AAC frame (1024 samples at 16 kHz = 64 ms), as the microphone side encodes it. */
    private static AVFrame audioFrame(int frmNo, int ts) {
        return new AVFrame(AVFrame.MEDIA_CODEC_AUDIO_AAC, false, frmNo, ts, 0, AACRecorder.adtsFrame(frmNo));
    }

    /** While a stream runs, the worker reports each second's received bytes (second 1, 2, ...). */
    private synchronized void updateBytesReport() {
        boolean streaming = mVideoThread != null || mAudioThread != null;
        if (streaming && mBytesReport == null) {
            mBytesIn.set(0);
            mBytesReport = mWorker.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    long sec = ++mBytesSec;
                    int bytes = mBytesIn.getAndSet(0);
                    BytesCalculator calc = mBytesCalculator;
                    if (calc != null) {
                        calc.onBytesIn(sec, bytes);
                    }
                }
            }, 1, 1, TimeUnit.SECONDS);
        } else if (!streaming && mBytesReport != null) {
            mBytesReport.cancel(false);
            mBytesReport = null;
        }
    }

    // ---- state the app keeps on the camera ----

    public DeviceAbilityInfoV3 getCameraAbilities() {
        return mAbilities;
    }

    public void setCameraAbilities(DeviceAbilityInfoV3 info) {
        mAbilities = info;
    }

    public void setBytesCalculator(BytesCalculator calc) {
        mBytesCalculator = calc;
    }

    public void addEventCallback(OnMediaEventCallback cb) {
        if (cb != null) {
            mCallbacks.addIfAbsent(cb);
        }
    }

    public void removeEventCallback(OnMediaEventCallback cb) {
        mCallbacks.remove(cb);
    }

    // ---- delivery ----

    private void request(final Runnable r) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (isConnnected()) {
                    r.run();
                }
            }
        });
    }

    private void send(int event, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args) {
        for (OnMediaEventCallback cb : mCallbacks) {
            cb.onP2PMediaEvent(p2pId, event, resp, args);
        }
    }
}
