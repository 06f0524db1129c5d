/*
 * Runs a live camera view: it shows video from the camera focused in the VideoView and plays its
 * audio, and it offers push-to-talk, pan/tilt control, snapshots and MP4 recording. Device events
 * first pass through preSendUiThreadMediaEvent, which fills the Message, and are then dispatched
 * on msg.arg1 in onHandleFramgentUiMessage; the codes 32769 and 33040 start mStartPlayRunnable,
 * which requests all parameters and calls startVideo. Video frames go from onNewVideoFrame to the
 * VideoView and, while recording, to GosMediaPlayer. Audio frames go through an AudioHandler on
 * its own HandlerThread into a pipe read by AACPlayer. Ability replies become a
 * DeviceAbilityInfoV3 that resetAbility uses to enable controls, gated by mIsGetAllParams. Flags
 * such as isVideoRecording, mIsAudioEnabled and mAudioRecving are shared between the UI thread,
 * the frame callbacks and the audio thread.
 */
package com.zaldefen.ulifeplus.fragment.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.goscam.dbg.dbg;
import android.goscam.media.AACPlayer;
import android.goscam.media.AACPlayerCallback;
import android.goscam.media.AACRecorder;
import android.goscam.media.AACRecorderCallback;
import android.goscam.media.AVFrameLinkedList;
import android.goscam.media.DSP;
import android.goscam.media.DSPSettingsDialog;
import android.goscam.media.FaadPlayer;
import android.goscam.media.Mp4Box;
import android.goscam.media.VoutFrame;
import android.goscam.media.ipc.DeviceAbilityInfoV3;
import android.goscam.media.ipc.IpCamera;
import android.goscam.media.ipc.IpCamera.Ptz;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.utils.AndroidUtils;
import android.goscam.utils.StringUtils;
import android.goscam.view.DeviceItemView;
import android.goscam.view.StateButton;
import android.goscam.view.SwitchButton;
import android.goscam.view.VideoView;
import android.goscam.view.ViewsUtils;
import android.goscam.view.WheelView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.uudom.media.OnTakePhotoCallback;
import android.uudom.media.OnVideoRecorderCallback;
import android.uudom.media.VideoRatio;
import android.uudom.view.OnTranslationRequestListener;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obravia.avplayer.GosMediaPlayer;
import com.obravia.avplayer.contact.BufferCacheType;
import com.obravia.avplayer.contact.RecEventType;
import com.obravia.avplayer.jni.AvPlayerCodec;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.fragment.MediaBaseFragment;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.ENUM_PTZCMD;
import com.tutk.IOTC.AVIOCTRLDEFs.RecoderVideoFrameHeader;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlBaseResp;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingResp;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV2;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAuthenticationInfoResp;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingResp;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSetDeviceAuthenticationInfoResp;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlResp;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSpeakerProcessResp;
import com.tutk.IOTC.Packet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single instance is registered with the VideoView, the WheelView, the speaker button, the
 * quality switch and the camera's byte counter, so all of their callbacks land on the same fields.
 */
public class MediaPlayerFragment extends MediaBaseFragment implements TutkCamera.BytesCalculator,
        OnTranslationRequestListener, WheelView.HandleCallback, View.OnTouchListener,
        GestureDetector.OnGestureListener, VideoView.OnMediaContralCallback, VideoView.OnmMoreToSingleListener,
        OnTakePhotoCallback, OnVideoRecorderCallback, StateButton.OnVideoViewMeasureCallback,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Fixed dump path written only by saveVideoFrames. Each record is a 4-byte big-endian header
     * followed by the frame bytes.
     */
    private static final String FILE_VIDEO_SAVED = "/sdcard/out.h264";
    private static final String FILE_AUDIO_SAVED = "/sdcard/out.aac";

    /**
     * Size caps for the two dumps, 10 * 1024 * 1024 = 10485760 bytes. The video dump closes once
     * its running count goes past the cap; the audio dump stops writing once its count reaches it.
     */
    private static final int MAX_VIDEO_FILE_SIZE = 10 * 1024 * 1024;// 10MB
    private static final int MAX_AUDIO_FILE_SIZE = 10 * 1024 * 1024;// 10MB

    /**
     * Capacity given to AVFrameLinkedList wherever mVFrameList is created, in startVideo and in
     * onNewVideoFrame.
     */
    private static final int MAX_VIDEO_CACHED_FRAME_COUNT = 45;

    /**
     * Set in onViewCreated from getContext(), which must be an ActivityBase or the cast fails; it
     * supplies the GestureDetector's context.
     */
    private WeakReference<ActivityBase> mContext;
    private GestureDetector mGestureDetector;
    private Handler mHander;
    private VideoView mVideoView;
    private WheelView mWheelView;
    private RelativeLayout mLayContrl;
    private RelativeLayout mLaySensor;
    private ImageView mImgUp, mImgDown;
    private StateButton mBtnCapture, mBtnRecorder, mBtnSpeaker, mBtnAudio, mBtnRemoteMusic;
    private ImageButton mBtnMore, mBtnEvent;
    private RelativeLayout mLayContrlCentre;
    private TextView mTextJoystick;
    private TextView mTextMess;
    private GridView mSensorGrid;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on the speaker button. The delayed
     * recorder start checks it, so a press released within 400 ms never starts the recorder.
     */
    private boolean isTouching = false;
    private RelativeLayout mRealTimeTempRl;
    private RelativeLayout.LayoutParams mVideoViewParams;
    private TextView mRealTimeTempTx;
    private View rcChat_popup;
    private View voice_rcd_hint_anim_area;
    private View voice_rcd_hint_cancel_area;
    private View voice_rcd_hint_loading;
    private View voice_rcd_hint_tooshort;
    /**
     * startVoiceT is the start time of the current push-to-talk take, and 0 means no take is
     * running. touchIntercom subtracts it from endVoiceT to enforce the 1 s minimum and the 30 s
     * maximum.
     */
    private long startVoiceT, endVoiceT;
    private SoundPool mSoundPool;
    private int soundCamShot, soundRecord;
    private String mRecordFileName;
    private DSPSettingsDialog mDspDlg;
    FaadPlayer mFaadPlayer;
    private Thread mStartPlayThread;
    /**
     * Loop flag for mStartPlayRunnable. The wait loop keeps polling only while it is true, and run
     * resets it to false when it finishes.
     */
    private boolean mStartPlayRunnableRunning;
    private final boolean mVideoReady = false;
    /**
     * Last alarm-ring state reported by the device. onClick reads it to choose between
     * stopPlayAlarmRing and startPlayAlarmRing.
     */
    private boolean mRemoteMusicPlaying = false;

    // waits until the camera is connected, then requests all params and starts the video
    private final Runnable mStartPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Set before the loop so that the loop condition holds on its first test.
            mStartPlayRunnableRunning = true;
            if (getFocusedCamera() != null) {
                try {
                    // Polls every 500 ms until getConnectionState returns 32769, the same code
                    // onHandleFramgentUiMessage handles when it starts this thread. The camera is
                    // fetched again on each pass rather than cached.
                    while (getFocusedCamera().getConnectionState() != 32769 && mStartPlayRunnableRunning) {
                        Thread.sleep(500);
                        dbg.i("sleep->start play");
                    }
                    if (mStartPlayRunnableRunning) {
                        dbg.i("\u542f\u52a8\u64ad\u653e");
                    }
                    // The follow-up calls are handed to send, the helper used throughout this
                    // class to touch views from worker threads.
                    send(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoView != null) {
                                mVideoView.setReConnectBtnShow(false);
                            }
                            dbg.i("\u64ad\u653e\u5668: \u83b7\u53d6\u6240\u6709\u53c2\u6570");
                            // The getAllParam reply returns as code 961 and drives
                            // updateUIFromDeviceAllParams; the isAlarmRingPlaying reply returns as
                            // 953 and sets the remote-music icon.
                            getFocusedCamera().getAllParam();
                            getFocusedCamera().isAlarmRingPlaying();
                            startVideo();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mStartPlayRunnableRunning = false;
            }
            // Cleared when done, so the next connect or restart starts a new play thread.
            mStartPlayThread = null;
        }
    };

    public MediaPlayerFragment() {
        super();

    }

    private DeviceAbilityInfoV3 mCurrentAbilityInfo;

    /**
     * Sets the arguments before the fragment is attached, so they are available from the first
     * lifecycle call.
     */
    public static MediaPlayerFragment newInstance(Bundle args) {
        MediaPlayerFragment fragment = new MediaPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getFragmentTag() {
        return 0;
    }

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pool of up to 10 streams on the music stream. The two loaded ids are played for the
        // shutter and record cues, and onDestroy releases the pool.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundCamShot = mSoundPool.load(getContext(), R.raw.cam_shot, 1);
        soundRecord = mSoundPool.load(getContext(), R.raw.record, 1);

    }

    @Override
    protected
    @LayoutRes
    int getLayoutResource() {
        return R.layout.fragment_player;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // The cast requires the host to be an ActivityBase; getBaseActivity is used elsewhere for
        // PlayerActivity calls.
        mContext = new WeakReference<>((ActivityBase) getContext());
        this.mGestureDetector = new GestureDetector(mContext.get(), this);
        // Created on the thread running onViewCreated and shared with the VideoView through
        // setHander.
        mHander = new Handler();
        this.mVideoView = (VideoView) root.findViewById(R.id.videoview);
        mVideoView.setHander(mHander);
        mVideoViewParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        mVideoView.setLoading(true);
        mVideoView.setOnTakePhotoCallback(this);
        mVideoView.setOnVideoRecorderCallback(this);
        mVideoView.setMoreToSingleListener(this);
        mVideoView.setOnMediaContralCallback(this);

        this.mWheelView = (WheelView) root.findViewById(R.id.wheelview);
        this.mTextJoystick = (TextView) root.findViewById(R.id.tv_player_joystick);
        this.mTextMess = (TextView) root.findViewById(R.id.tv_player_message);
        this.mLayContrlCentre = (RelativeLayout) root.findViewById(R.id.layout_player_contrl_centre);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayContrlCentre.getLayoutParams();
        // Layout size is derived from the real screen size. The short side, scaled by the
        // height/width of VR_720x576, becomes the top margin of the centre control block, placing
        // it under a full-width video of that shape.
        final Point point = ViewsUtils.getRealSize(getBaseActivity());
        int min = Math.min(point.x, point.y);
        mLayContrlTopMargin = min * VideoRatio.VR_720x576.HEIGHT / VideoRatio.VR_720x576.WIDTH;
        params.topMargin = mLayContrlTopMargin;
        // A button is a quarter of the smaller of the short side and the space left below the
        // margin and a 48dip strip. Example: on a 1080x1920 screen with a margin of 864 and 144 px
        // for 48dip, 1920 - 1008 = 912, min(1080, 912) = 912, and 912 / 4 = 228.
        mButtonHeight = Math.max(point.x, point.y) -
                (mLayContrlTopMargin + getResources().getDimensionPixelSize(R.dimen._48dip));
        mButtonHeight = Math.min(Math.min(point.x, point.y), mButtonHeight) / 4;

        // The wheel edge spans four button heights, so it lines up with the button grid computed
        // above.
        mWheelView.resetEdge(getBaseActivity(), mButtonHeight * 4);
        this.mRealTimeTempRl = (RelativeLayout) root.findViewById(R.id.real_time_temp_rl);
        this.mRealTimeTempTx = (TextView) root.findViewById(R.id.real_time_temp_tx);
        this.rcChat_popup = root.findViewById(R.id.rcChat_popup);
        this.voice_rcd_hint_anim_area = root.findViewById(R.id.voice_rcd_hint_anim_area);
        this.voice_rcd_hint_cancel_area = root.findViewById(R.id.voice_rcd_hint_cancel_area);
        this.voice_rcd_hint_loading = root.findViewById(R.id.voice_rcd_hint_loading);
        this.voice_rcd_hint_tooshort = root.findViewById(R.id.voice_rcd_hint_tooshort);

        mLayContrl = (RelativeLayout) root.findViewById(R.id.pnl_player_contrl_down);
        mLaySensor = (RelativeLayout) root.findViewById(R.id.pnl_player_sensor);
        mImgUp = (ImageView) root.findViewById(R.id.iv_player_up);
        mImgDown = (ImageView) root.findViewById(R.id.iv_player_down);
        mSbtnVideoQuality = (SwitchButton) root.findViewById(R.id.sbtn_video_quality);

        mBtnAudio = (StateButton) root.findViewById(R.id.stbtn_audio);
        mBtnEvent = (ImageButton) root.findViewById(R.id.btn_player_contrl_event_list);
        mBtnMore = (ImageButton) root.findViewById(R.id.btn_player_contrl_more);
        // The More button is hidden when mAppLocal reports isFromElife, and onClick then never
        // receives its id.
        if (mAppLocal.isFromElife()) {
            mBtnMore.setVisibility(View.GONE);
        }
        mBtnCapture = (StateButton) root.findViewById(R.id.stbtn_capture);
        mBtnRecorder = (StateButton) root.findViewById(R.id.stbtn_recorder);
        mBtnSpeaker = (StateButton) root.findViewById(R.id.stbtn_speaker);
        mBtnRemoteMusic = (StateButton) root.findViewById(R.id.stbtn_remotemusic);

        mBtnSpeaker.setImageResource(R.drawable.speaker_on, R.drawable.speaker_off);
        mBtnCapture.setImageResource(R.drawable.capture_on, R.drawable.capture_off);
        mBtnRecorder.setImageResource(R.drawable.videorecording_on, R.drawable.videorecording_off);
        mBtnRemoteMusic.setImageResource(R.drawable.slt_playalarmmusic, R.drawable.playalarmmusic_hl);

        mBtnAudio.setImageResource(R.drawable.audio_off, R.drawable.audio_off);
        mBtnAudio.setNeedLoading(false);
        mBtnCapture.setNeedLoading(false);
        mBtnCapture.setOnClickListener(this);
        mBtnRecorder.setOnClickListener(this);
        mBtnRemoteMusic.setOnClickListener(this);

        mImgUp.setOnClickListener(this);
        mImgDown.setOnClickListener(this);
        mBtnAudio.setOnClickListener(this);
        mBtnMore.setOnClickListener(this);
        mBtnEvent.setOnClickListener(this);
        // The speaker button takes raw touches rather than clicks, so onTouch can drive
        // push-to-talk through press, move and release.
        mBtnSpeaker.setOnVideoViewMeasureCallback(this);
        mBtnSpeaker.setOnTouchListener(this);
        this.mSbtnVideoQuality.setOnCheckedChangeListener(this);

        // Applies the layout for the activity's last known orientation here, because
        // onConfigurationChanged fires only when the orientation changes.
        onMediaScreenChanged(getBaseActivity().getLastOrientation());
    }

    /**
     * Turns off quality, capture and recorder while a newly selected camera loads. setAllAbility
     * turns capture and recorder back on once abilities apply.
     */
    private void initViewEnable() {
        mSbtnVideoQuality.setEnabled(false);
        mBtnCapture.setEnabled(false);
        mBtnRecorder.setEnabled(false);
    }

    @Override
    public void onVideoViewMeasureCallBack(int widthMeasureSpec, int heightMeasureSpec) {
    }

    /**
     * Resizes the speaker, recorder, capture and audio buttons to the height of the capture_on
     * bitmap, with 6 px padding and a -2 px label margin, and sets their labels.
     */
    private void resetViewSize() {
        final int edge = mWheelView.getEdge();
        int width = mButtonHeight;

        final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.capture_on);
        int paddingPx = 6;
        int labelMarginPx = -2;
        mBtnSpeaker.resizePx(bm.getHeight(), paddingPx, labelMarginPx);
        mBtnRecorder.resizePx(bm.getHeight(), paddingPx, labelMarginPx);
        mBtnCapture.resizePx(bm.getHeight(), paddingPx, labelMarginPx);
        mBtnAudio.resizePx(bm.getHeight(), paddingPx, labelMarginPx);
        mBtnCapture.setText(getString(R.string.snapshot));
        mBtnRecorder.setText(getString(R.string.recorder));
        mBtnSpeaker.setText(getString(R.string.speaker));
        mBtnAudio.setText(getString(R.string.audio));

        final RelativeLayout.LayoutParams tmpParams = (RelativeLayout.LayoutParams) mTextJoystick.getLayoutParams();
        // 文本与摇杆偏移位置
        final int offset = 20;
        // Places the joystick label relative to the wheel. Example: wheel height 800 and edge 912
        // give 800 - 228 + 20 = 592.
        tmpParams.topMargin = mWheelView.getHeight() - edge / 4 + offset;
    }

    /**
     * Comes from the VideoView on every call and can be null, so callers test it each time instead
     * of caching it.
     */
    private TutkCamera getFocusedCamera() {
        return mVideoView.getFocusedCamera();
    }

    /**
     * Disables every control unless there is a focused camera, it has abilities, and the
     * all-params reply has arrived since the last onPause. Because onPause clears mIsGetAllParams,
     * controls stay off after a resume until reply 961 comes in again.
     */
    private void resetAbility() {
        if ((getFocusedCamera() == null) || (getFocusedCamera().getCameraAbilities() == null) || !mIsGetAllParams.get()) {
            setAllAbilityToOff();
            return;
        }

        if (getFocusedCamera().getCameraAbilities() == null) {
            final String json = mDbHelper.getDeviceAbility(getFocusedCamera().p2pId);
            if (!TextUtils.isEmpty(json)) {
                getFocusedCamera().setCameraAbilities(new DeviceAbilityInfoV3(json));
                setAllAbility(getFocusedCamera().getCameraAbilities());
            }

        } else {
            setAllAbility(getFocusedCamera().getCameraAbilities());
        }

    }

    /**
     * Keeps info in mCurrentAbilityInfo, which the recorder click reads to decide whether to touch
     * the speaker button. Speaker, mic and pan/tilt controls follow the ability flags, while
     * capture and recorder are simply enabled.
     */
    private void setAllAbility(DeviceAbilityInfoV3 info) {
        mCurrentAbilityInfo = info;

        setSpeakerAbility(info.isC_speaker_flag());
        setAudioAbility(info.isC_mic_flag());
        setPtzAbility(info.isC_ptz_flag(), true);
        mBtnCapture.setEnabled(true);
        mBtnRecorder.setEnabled(true);

        // The temperature panel is only ever made visible here; no path in this class hides it
        // again.
        if(info.isC_temperature_flag()) {
            mRealTimeTempRl.setVisibility(View.VISIBLE);
        }

        dbg.i("info.getResolution()=" + info.getUn_resolution_0_flag(), info);

        // Only the low 16 bits are compared. Example: 0x103C0 & 0xffff = 0x3C0 = 960 selects
        // VR_1280x960 as mHD. Any other value leaves mHD as it was, initially VR_1280x720.
        switch (info.getUn_resolution_0_flag() & 0xffff) {
            case 960:
                mHD = VideoRatio.VR_1280x960;
                break;

            default:
                break;
        }
    }

    private void setAllAbilityToOff() {
        setAudioAbility(false);
        setSpeakerAbility(false);
        setPtzAbility(false, false);
        mBtnCapture.setEnabled(false);
        mBtnRecorder.setEnabled(false);

    }

    /**
     * The wheel is enabled only when needSetWheel is true, and drag-to-pan on the video is wired
     * only when hasPtz is true. The wheel callback is registered in every case.
     */
    private void setPtzAbility(boolean hasPtz, boolean needSetWheel) {
        dbg.w("relaodBitmapImpl: " + hasPtz);
        if (needSetWheel) {
            mWheelView.setEnabled(hasPtz);
        }
        mVideoView.setOnTranslationRequestListener(hasPtz ? MediaPlayerFragment.this : null);
        mWheelView.setHandleCallbackListener(MediaPlayerFragment.this);

    }

    /**
     * Without a mic the button is disabled and shows the invalid icon. With a mic, the icon shows
     * the active state only while the audio thread is receiving.
     */
    private void setAudioAbility(boolean hasAudio) {
        if (!hasAudio) {
            // 设备没有音频功能
            mBtnAudio.setEnabled(false);
            mBtnAudio.setImageResource(R.drawable.audio_invalid);
        } else {
            // 有音频功能
            mBtnAudio.setEnabled(true);
            if (mAudioRecving) {
                //正在听音频, 显示主动色
                setAudioEnabled(hasAudio);
            } else {
                //没在听音频
                mBtnAudio.setImageResource(R.drawable.audio_off, R.drawable.audio_off);
            }
        }
    }

    /**
     * Icon and enabled state both follow hasSpeaker, so push-to-talk cannot start on a device that
     * reports no speaker.
     */
    private void setSpeakerAbility(boolean hasSpeaker) {
        if (hasSpeaker) {
            mBtnSpeaker.setImageResource(R.drawable.speaker_on, R.drawable.speaker_off);
        } else {
            mBtnSpeaker.setImageResource(R.drawable.speaker_invalid);
        }
        mBtnSpeaker.setEnabled(hasSpeaker);
    }

    /**
     * Called when one camera is chosen from the multi-view. It makes that camera and its uid
     * current in the activity, shows loading, disables controls and requests all parameters, whose
     * reply (961) re-enables them.
     */
    @Override
    public void onMoreToSing(TutkCamera camera, String p2pId) {
        getBaseActivity().setIpCamera(camera);
        mP2PUid = p2pId;
        getBaseActivity().setP2PUid(p2pId);
        mVideoView.setLoading(true);
        initViewEnable();
        camera.getAllParam();
    }

    private Cursor querySensor() {
        return null;
    }

    /**
     * Ignored while recording or when the camera is absent or disconnected. Checked maps to
     * quality index 1 and unchecked to 0, which indexes IpCamera.Quality.values(). The result
     * comes back as code 801.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isVideoRecording || getFocusedCamera() == null || !getFocusedCamera().isConnnected()) {

        } else {
            mVideoView.setLoading(true);
            mVideoQuality = isChecked ? 1 : 0;
            IpCamera.Quality quality = IpCamera.Quality.values()[mVideoQuality];
            dbg.w("switch quality: " + quality);
            getFocusedCamera().setQuality(quality);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the uid from the activity here so it is set before onResume passes it to
        // VideoView.resume.
        mP2PUid = getBaseActivity().getP2PUid();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the speaker button go to push-to-talk; every other view's touches go to the
        // gesture detector.
        if (v.getId() == R.id.stbtn_speaker) {
            return touchIntercom(event);
        }
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Records whether listening audio was on when push-to-talk began, so it can be turned back on
     * 600 ms after release.
     */
    private boolean mCurIsOpenAudio;

    /**
     * Push-to-talk on the speaker button. On press, listening audio is paused and remembered, and
     * a popup is shown. The recorder starts 400 ms later if the button is still held. Releasing
     * with ACTION_UP after at least 1 s sends the clip with startSpeaker. ACTION_CANCEL, or a take
     * shorter than 1 s, only shows the too-short hint. The method always returns true so the button keeps receiving the whole
     * gesture.
     */
    private boolean touchIntercom(MotionEvent event) {

        if (getFocusedCamera() != null) {
            dbg.d("action:" + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (rcChat_popup.getVisibility() != View.VISIBLE) {
                    if (mIsAudioEnabled) {
                        mCurIsOpenAudio = true;
                    } else {
                        mCurIsOpenAudio = false;
                    }
                    // Both the flag and the actual stream are stopped, so the device's own audio
                    // does not play while the user speaks.
                    setAudioEnabled(false);
                    onAudioControl(false);
                    isTouching = true;
                    mSoundPool.play(soundRecord, 1f, 1f, 0, 0, 1f);
                    mBtnSpeaker.setLoading(true);
                    rcChat_popup.setVisibility(View.VISIBLE);
                    voice_rcd_hint_anim_area.setVisibility(View.GONE);
                    voice_rcd_hint_cancel_area.setVisibility(View.GONE);
                    voice_rcd_hint_loading.setVisibility(View.VISIBLE);
                    voice_rcd_hint_tooshort.setVisibility(View.GONE);
                    // The recorder starts only if the button is still held 400 ms later, so a
                    // quick tap only shows the loading hint.
                    sendDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isTouching) {
                                startAACRecord();
                            }
                        }
                    }, 400);

                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // While held, a take longer than 30 s is cut off. Example: 30001 ms after start,
                // the recorder stops and the popup hides, but startVoiceT keeps its value so the
                // release below still runs.
                if (startVoiceT != 0) {
                    endVoiceT = System.currentTimeMillis();
                    if ((endVoiceT - startVoiceT) > 30 * 1000 && rcChat_popup.getVisibility()!= View.GONE) {
                        toast(R.string.record_time_long);
                        mBtnSpeaker.setLoading(true);
                        AACRecorder.api.stop();
                        rcChat_popup.setVisibility(View.GONE);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A take cut off at 30 s has hidden the popup but still has its start time.
                if (rcChat_popup.getVisibility() != View.GONE || startVoiceT != 0) {
                    isTouching = false;
                    endVoiceT = System.currentTimeMillis();
                    long difference = endVoiceT - startVoiceT;
                    dbg.d("endVoiceT:" + endVoiceT + ",   startVoiceT:" + startVoiceT + ",  difference:" + difference);
                    // Stops the recorder and restores the listening volume that startAACRecord set
                    // to zero.
                    AACRecorder.api.stop();
                    if (mAudioPlayer != null) {
                        mAudioPlayer.setStereoVolume(1f, 1f);
                    }
                    // A startVoiceT of 0 means the recorder never started because the press ended
                    // before 400 ms. Example: a release 700 ms after start gives 700 < 1000, so
                    // the too-short hint shows and nothing is sent.
                    if (difference < 1000 || startVoiceT == 0) {
                        voice_rcd_hint_anim_area.setVisibility(View.GONE);
                        voice_rcd_hint_cancel_area.setVisibility(View.GONE);
                        voice_rcd_hint_loading.setVisibility(View.GONE);
                        voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
                    } else {
                        // Only ACTION_UP sends the take; a cancelled gesture of any length is
                        // dropped.
                        if (event.getAction() == MotionEvent.ACTION_UP && getFocusedCamera() != null) {
                            getFocusedCamera().startSpeaker();
                        }
                    }
                    // Reset so the next ACTION_MOVE or release cannot measure against this take.
                    startVoiceT = 0;
                    // The popup stays up for 600 ms so the final hint can be read; then the button
                    // loading ends and listening resumes if it was on at press.
                    sendDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rcChat_popup.setVisibility(View.GONE);
                            mBtnSpeaker.setLoading(false);
                            if (mCurIsOpenAudio) {
                                setAudioEnabled(true);
                                onAudioControl(true);
                            }
                        }
                    }, 600);
                }


            }
        }
        return true;
    }

    /**
     * Returns false and only shows a toast when the external storage directory does not exist.
     * Otherwise it installs a recorder callback that writes each AAC frame to speaker_temp.aac,
     * starts the recorder, shows the recording animation and mutes the listening player.
     */
    private boolean startAACRecord() {
        File sdcard = Environment.getExternalStorageDirectory();
        boolean started = false;
        if (!sdcard.exists()) {
            toast("No sdcard...");
        } else {
            if (mAudioPlayer != null) {
                mAudioPlayer.setStereoVolume(0, 0);
            }
            AACRecorder.api.setCallback(new AACRecorderCallback() {
                FileOutputStream mSpeakerOutStream;

                // Closes the temp file when the recorder stops; a stream that failed to open is
                // still null and is skipped.
                public void onAACStreamStop() {
                    if (mSpeakerOutStream != null) {
                        try {
                            mSpeakerOutStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                public void onAACStreamStart() {
                    // startVoiceT is set both here, when the stream starts, and after
                    // AACRecorder.api.start() returns; whichever runs later sets the value used
                    // for the length check.
                    startVoiceT = System.currentTimeMillis();
                    try {
                        String tempPath = AppLocal.getWorkingDir("temp").concat("speaker_temp.aac");
                        File file = new File(tempPath);
                        // An old file is deleted first, so each take holds only the current
                        // recording.
                        if (file.exists()) {
                            file.delete();
                        }
                        // If the file cannot be opened the field stays null, and onAACFrameOutput
                        // then drops every frame.
                        mSpeakerOutStream = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                int i = 0;

                public void onAACFrameOutput(byte[] samples) {
                    try {
                        if (mSpeakerOutStream != null) {
                            mSpeakerOutStream.write(samples);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            AACRecorder.api.start();

            voice_rcd_hint_anim_area.setVisibility(View.VISIBLE);
            voice_rcd_hint_cancel_area.setVisibility(View.GONE);
            voice_rcd_hint_loading.setVisibility(View.GONE);
            voice_rcd_hint_tooshort.setVisibility(View.GONE);
            startVoiceT = System.currentTimeMillis();
            if (mAudioPlayer != null) {
                mAudioPlayer.setStereoVolume(0, 0);
            }
            dbg.d("startVoiceT:" + startVoiceT);
            started = true;
        }

        return started;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dbg.i("TestFragment: 当前:" + PlayerActivity.getOrientationName(getBaseActivity().getLastOrientation()),
                "改变:" + PlayerActivity.getOrientationName(newConfig.orientation));
        onMediaScreenChanged(newConfig.orientation);

    }

    /**
     * Portrait shows the wheel, both control panels and the message text, and places the video
     * below the message. Any other orientation hides them and centres the video. Each branch
     * removes the rule the other branch adds, so the two rules never apply together.
     */
    private void onMediaScreenChanged(final int orientation) {
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            this.mWheelView.setVisibility(View.VISIBLE);
            this.mLayContrl.setVisibility(View.VISIBLE);
            this.mLayContrlCentre.setVisibility(View.VISIBLE);
            ViewsUtils.removeRule(mVideoViewParams, RelativeLayout.CENTER_IN_PARENT);
            mVideoViewParams.addRule(RelativeLayout.BELOW, R.id.tv_player_message);
            this.mTextMess.setVisibility(View.VISIBLE);
        } else {
            this.mWheelView.setVisibility(View.GONE);
            this.mLayContrl.setVisibility(View.GONE);
            this.mLayContrlCentre.setVisibility(View.GONE);
            mVideoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            ViewsUtils.removeRule(mVideoViewParams, RelativeLayout.BELOW);
            this.mTextMess.setVisibility(View.GONE);
        }
    }

    /**
     * The VideoView resume wires this fragment as its callback target for the current uid. Then
     * sizes and abilities are refreshed, the screen follows the sensor, and listening restarts if
     * it was on.
     */
    @Override
    public void onResume() {
        super.onResume();
        final PlayerActivity activity = getBaseActivity();
        mVideoView.resume(mAppLocal, activity, this, this, mDbHelper, mP2PUid);
        mWheelView.resume();
        resetViewSize();
        resetAbility();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if (mIsAudioEnabled)
            startAudio();
    }

    /**
     * Stops any recording, pauses the view, detaches this fragment from the camera's byte counter
     * and events, saves the last scene for the uid and clears mIsGetAllParams so controls wait for
     * a fresh parameter reply.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.isVideoRecording) {
            stopRecording();
        }

        mVideoView.pause(this);
        if (getFocusedCamera() != null) {
            getFocusedCamera().setBytesCalculator(null);
            getFocusedCamera().removeEventCallback(this);
        }
        mVideoView.saveLasetScene(mP2PUid);
        mIsGetAllParams.compareAndSet(true, false);
    }

    /**
     * Tears down video, audio, speaker (without sound or toast) and recording, in that order. It
     * is used on stop-type device events and in onDestroy.
     */
    private void stopAll() {
        stopVideo();
        stopAudio();
        stopSpeaker(true);
        stopRecording();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.mWheelView.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mVideoView.setOnTranslationRequestListener(null);
        mWheelView.setHandleCallbackListener(null);
    }

    /**
     * Removes the event callback before stopAll, so no new device events arrive during teardown,
     * then releases the sound pool.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getFocusedCamera() != null) {
            getFocusedCamera().removeEventCallback(this);
        }
        stopAll();
        mSoundPool.release();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Byte counts from the camera's BytesCalculator go straight into the VideoView's speed
     * display; sec is not used.
     */
    @Override
    public void onBytesIn(final long sec, final int bytes) {
        if (mVideoView != null)
            mVideoView.updateDownloadSpeed(bytes);

    }

    @Override
    public void onBytesOut(final long sec, final int bytes) {
        if (mVideoView != null)
            mVideoView.updateUploadSpeed(bytes);
    }

    /**
     * Stops only when a recording is running and then re-enables the speaker button that
     * startVideoRecording disabled.
     */
    private void stopRecording() {
        if (this.isVideoRecording()) {
            stopVideoRecording();
            speakerEnabled(true);
        }
    }

    /**
     * Every click is ignored unless the focused camera exists and is connected; this includes the
     * layout toggles and the More and event buttons.
     */
    @Override
    public void onClick(View v) {
        if ((getFocusedCamera() != null) && getFocusedCamera().isConnnected()) {
            // do nothing
        } else {
            return;
        }

        switch (v.getId()) {
            case R.id.stbtn_recorder:
                if (getFocusedCamera() == null) {
                    break;
                }
                // hasSpeaker comes from the last applied ability info and decides whether the
                // speaker button is touched when recording toggles.
                boolean hasSpeaker = false;
                if ((mCurrentAbilityInfo != null) && mCurrentAbilityInfo.isC_speaker_flag()) {
                    hasSpeaker = true;
                }
                if (isVideoRecording()) {
                    stopVideoRecording();
                    setSpeakerAbility(hasSpeaker);
                    if (hasSpeaker) {
                        speakerEnabled(true);
                    }
                } else {
                    // While recording, the speaker button is disabled on devices that have one;
                    // stopping restores it through setSpeakerAbility and speakerEnabled.
                    startVideoRecording();
                    if (hasSpeaker) {
                        speakerEnabled(false);
                    }
                    // 防连点
                    mBtnRecorder.setEnabled(false);
                    // The recorder button stays disabled for 5000 ms after a start, so a second
                    // tap cannot stop the recording at once.
                    sendDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mBtnRecorder.setEnabled(true);
                        }
                    }, 5000);
                }
                break;

            case R.id.stbtn_capture:
                snapshot();
                break;
            // The button shows loading until reply 958 arrives, where
            // updateUIFromPlayAlarmRingResp clears it.
            case R.id.stbtn_remotemusic:
                if (getFocusedCamera() != null) {
                    mBtnRemoteMusic.setLoading(true);
                    if (getFocusedCamera() != null) {
                        if (mRemoteMusicPlaying) {
                            getFocusedCamera().stopPlayAlarmRing();
                        } else {
                            getFocusedCamera().startPlayAlarmRing();

                        }
                    }
                }
                break;

            case R.id.iv_player_up:
                switchLayout(mLaySensor, mLayContrl);
                break;

            // onAudioControl returns false when there is no camera, so the flag, the icon and
            // mOpenAudio all show the state actually reached.
            case R.id.stbtn_audio:
                boolean open = !mIsAudioEnabled;
                boolean enable = onAudioControl(open);
                setAudioEnabled(enable);
                dbg.w("mIsAudioEnabled:" + mIsAudioEnabled);
                mOpenAudio = enable;
                break;

            case R.id.iv_player_down:
                switchLayout(mLayContrl, mLaySensor);
                break;
            // Stops any recording before replacing this fragment with screen 4, passing the uid as
            // extra_p2p_uid. Screen 5 is opened without arguments.
            case R.id.btn_player_contrl_more:
                stopRecording();
                final Bundle args = new Bundle();
                args.putString("extra_p2p_uid", mP2PUid);
                getBaseActivity().replaceFragment(4, args);
                break;
            case R.id.btn_player_contrl_event_list:
                getBaseActivity().replaceFragment(5, null);
                break;

            default:
                break;
        }
    }

    /**
     * Enabled shows the on/off icon pair, disabled shows only speaker_off; the ability check is
     * left to the caller.
     */
    private void speakerEnabled(boolean enabled) {
        mBtnSpeaker.setEnabled(enabled);
        if (enabled) {
            mBtnSpeaker.setImageResource(R.drawable.speaker_on, R.drawable.speaker_off);
        } else {
            mBtnSpeaker.setImageResource(R.drawable.speaker_off);
        }
    }

    /**
     * 开始录制视频   多功能播放器 版本
     */
    private void startVideoRecording2Version() {
        isVideoRecording = true;
        this.mBtnRecorder.setLoading(true);
        mSoundPool.play(soundRecord, 1f, 1f, 0, 0, 1f);
        if (mRecordHandler == null) {
            mRecordHandler = new VideoRecordHandler(MediaPlayerFragment.this);
        }
        this.mRecordFileName = AndroidUtils.randomFileName(getBaseActivity().getP2PUid());
        String mp4Name = AndroidUtils.touch("video", mRecordFileName, "mp4").getAbsolutePath();
        mVideoView.clickToggleRecording(mp4Name);
        updateRecordingTime(0);
    }

    /**
     * Passing null to clickToggleRecording ends the VideoView recording; -1 then triggers the
     * saved toast and disposes the record handler.
     */
    private void stopVideoRecording2Version() {
        isVideoRecording = false;
        this.mBtnRecorder.setLoading(true);
        mSoundPool.play(soundRecord, 1f, 1f, 0, 0, 1f);
        if (mVideoView != null) {
            mVideoView.clickToggleRecording(null);
        }
        updateRecordingTime(-1);
    }

    private boolean mIsAudioEnabled = false;

    /**
     * Changes only the flag and the icon; callers pair it with onAudioControl to start or stop the
     * stream.
     */
    public void setAudioEnabled(boolean enable) {
        mIsAudioEnabled = enable;
        if (enable) {
            mBtnAudio.setImageResource(R.drawable.slt_audio_on, R.drawable.slt_audio_off);
        } else {
            mBtnAudio.setImageResource(R.drawable.slt_audio_off);
        }
    }

    /**
     * 控制音量增益 开启/关闭
     */
    public void setAudioIncrease(boolean enabled) {
        // Gain control goes to DSP only while listening; when audio is off the call has no effect.
        if (mIsAudioEnabled)
            DSP.nativeDspCtrl(enabled ? 1 : 0);
    }

    /**
     * 切换 layout
     */
    private void switchLayout(View show, View hide) {
        show.setVisibility(View.VISIBLE);
        hide.setVisibility(View.GONE);
    }

    /**
     * Returns the state actually reached: false when there is no camera, whatever was asked;
     * otherwise the requested value after starting or stopping audio.
     */
    @Override
    public boolean onAudioControl(boolean enabled) {
        if (getFocusedCamera() == null) {
            enabled = false;
        } else {
            if (enabled) {
                startAudio();
            } else {
                stopAudio();
            }
        }
        return enabled;
    }

    /**
     * Hides the reconnect button and shows loading before forcing a reconnect of the uid. A later
     * connect message (32769) restarts playback.
     */
    @Override
    public void reConnect() {
        if (mVideoView != null) {
            mVideoView.setReConnectBtnShow(false);
            mVideoView.setLoading(true);
        }
        AppLocal.forceReconnect(mP2PUid);
    }


    /**
     * Wheel directions map to continuous KEEP pan/tilt commands; HANDLE_SCAN_STOP sends the stop
     * command, and any other value sends nothing.
     */
    @Override
    public void onHandleMoved(final int direction) {
        if (getFocusedCamera() != null) {
            switch (direction) {
                case WheelView.HANDLE_SCAN_LEFT:
                    dbg.e("york ,HANDLE_SCAN_LEFT");
                    getFocusedCamera().sendPtzCtrl(ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_LEFT);
                    break;

                case WheelView.HANDLE_SCAN_RIGHT:
                    dbg.e("york ,HANDLE_SCAN_RIGHT");
                    getFocusedCamera().sendPtzCtrl(ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_RIGHT);
                    break;

                case WheelView.HANDLE_SCAN_UP:
                    dbg.e("york ,HANDLE_SCAN_UP");
                    getFocusedCamera().sendPtzCtrl(ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_UP);
                    break;

                case WheelView.HANDLE_SCAN_DOWN:
                    dbg.e("york ,HANDLE_SCAN_DOWN");
                    getFocusedCamera().sendPtzCtrl(ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_DOWN);
                    break;
                case WheelView.HANDLE_SCAN_STOP:
                    dbg.e("york ,HANDLE_SCAN_STOP");
                    getFocusedCamera().sendPtzCtrl(ENUM_PTZCMD.AVIOCTRL_PTZ_STOP);
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    public void onHandleFramgentUiMessage(PlayerActivity activity, Message msg) {
        super.onHandleFramgentUiMessage(activity, msg);
        dbg.i("got-resp: " + msg.arg1, getFocusedCamera().p2pState);

        switch (msg.arg1) {

            // On code 10, listening is stopped and its icon reset before the timeout toast.
            case 10:
                stopAudio();
                setAudioEnabled(false);
                toast(R.string.request_timeout);
                break;

            // On a quality change, notifyVideoStreamChanged empties the frame list and waits for a
            // key frame. arg2 is the quality index copied from args[0].
            case 18:
                mVideoView.setMediaState(R.string.resolutions_changed);
                this.notifyVideoStreamChanged();
                IpCamera.Quality quality = IpCamera.Quality.values()[msg.arg2];

                switch (quality) {
                    default:
                        dbg.i("P2P_VIDEO_QUALITY_CHANGED", quality);
                        toast(R.string.resolutions_changed);
                }
                break;
            case 19:
                mVideoView.setMediaState(R.string.resolutions_unchanged);
                quality = IpCamera.Quality.values()[msg.arg2];
                dbg.i("P2P_VIDEO_QUALITY_UNCHANGED", quality);
                toast(R.string.resolutions_unchanged);
                break;
            case 20:

                // arg2 is used as an index into ENUM_PTZCMD.values() for the log line and the
                // toast.
                int ptzCode = msg.arg2;
                dbg.i("P2P_VIDEO_PTZ_MOVED", AVIOCTRLDEFs.ENUM_PTZCMD.values()[ptzCode]);
                toast("云台控制成功: " + AVIOCTRLDEFs.ENUM_PTZCMD.values()[ptzCode]);
                break;

            // Holds the state text for this code, shows loading and tears down all media.
            case 29:
                dbg.i("playing -> stop device state:" + getFocusedCamera().p2pState);

                mVideoView.holdMediaState(DeviceItemView.getStateRes(msg.arg1));
                if (mVideoView != null) {
                    mVideoView.setLoading(true);
                }
                stopAll();

                break;

            case 801:
                updateUIFromStreamCtrlResp((SMsgAVIoctrlSetStreamCtrlResp) msg.obj);
                break;

            case 849:
                toast(R.string.send_done);
                break;

            case 850:
                AVIOCTRLDEFs.SMsgAVIoctrlSpeakerProcessResp respSpeakerCtrl = (SMsgAVIoctrlSpeakerProcessResp) msg.obj;
                if (respSpeakerCtrl.reserved[0] == 1) {
                    // 开始说话

                } else {
                    // 停止说话

                }
                break;

            case 953:
                updateUIFromGetAlarmRingResp((SMsgAVIoctrlGetAlarmRingResp) msg.obj);
                break;

            case 958:
                updateUIFromPlayAlarmRingResp((SMsgAVIoctrlPlayAlarmRingResp) msg.obj);
                break;

            // A reply for a device other than the focused camera is ignored, so a late answer for
            // a previous camera cannot overwrite the current one.
            case 961:
                AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq respGetAllParam = (SMsgAVIoctrlGetAllParamResq) msg.obj;
                if (respGetAllParam.device_id.equals(getFocusedCamera().p2pId)) {
                    updateUIFromDeviceAllParams(respGetAllParam);
                }
                break;

            case 966:
                updateUIFromSetDeviceAuthResp((SMsgAVIoctrlSetDeviceAuthenticationInfoResp) msg.obj);
                break;

            case 968:
                updateUIFromGetDeviceAuthResp((SMsgAVIoctrlGetDeviceAuthenticationInfoResp) msg.obj);
                break;

            case 970:
                updateUIFromDevABIV0Resp((SMsgAVIoctrlGetDeviceAbilityResp) msg.obj);
                break;

            case 1002:
                AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamResp temperatureResp = (AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamResp) msg.obj;
                if(temperatureResp!=null) {
                    String temperatureStr;
                    // Type 0 appends ℃ and any other type appends ℉. Example: a value of 25 with
                    // type 0 shows "25℃".
                    if(temperatureResp.temperature_type==0) {
                        temperatureStr = temperatureResp.curr_temperature_value+"℃";
                    } else {
                        temperatureStr = temperatureResp.curr_temperature_value+"℉";
                    }
                    mRealTimeTempTx.setText(temperatureStr);
                }
                break;

            case 1285:
                updateUIFromDevABIV1Resp((SMsgAVIoctrlGetDeviceAbilityRespV2) msg.obj);
                break;
            case 1287:
                updateUIFromDevABIV2Resp((SMsgAVIoctrlGetDeviceAbilityRespV3) msg.obj);
                break;

            case 21329:
                toast(R.string.send_fali);
                break;

            // A new play thread starts only when none is running; the runnable sets
            // mStartPlayThread back to null when it ends, which allows the next one.
            case 32769:
                mVideoView.setMediaState(DeviceItemView.getStateRes(msg.arg1));


                if (mStartPlayThread == null) {
                    mStartPlayThread = new Thread(mStartPlayRunnable);
                    mStartPlayThread.start();
                }

                if (mIsAudioEnabled) {
                    startAudio();
                }

                if (mVideoView != null) {
                    mVideoView.setReConnectBtnShow(false);
                }
                break;

            // Shows the reconnect button instead of loading and stops all media; the user then
            // drives recovery through reConnect.
            case 33024:
                dbg.d("收到超时消息");
                if (mVideoView != null) {
                    mVideoView.setLoading(false);
                    mVideoView.setReConnectBtnShow(true);
                }

                stopAll();
                break;

            // Code 33040 comes from event type 21 in preSendUiThreadMediaEvent. stopAll queues an
            // audio stop 100 ms ahead, and startAudio just below removes that pending stop, so the
            // same audio thread carries on after the restart.
            case 33040:
                stopAll();

                mVideoView.setMediaState(DeviceItemView.getStateRes(msg.arg1));


                if (mStartPlayThread == null) {
                    mStartPlayThread = new Thread(mStartPlayRunnable);
                    mStartPlayThread.start();
                }


                if (mIsAudioEnabled) {
                    startAudio();
                }

                break;

            default:
                break;
        }
    }

    /**
     * On success, quality 0 uses the mHD ratio; any other value uses 720x576 and is normalised to
     * 1. On failure the value is flipped back. Example: a switch from 0 to 1 that fails leaves
     * mVideoQuality at 0 again. Loading ends in both cases.
     */
    private void updateUIFromStreamCtrlResp(SMsgAVIoctrlSetStreamCtrlResp respSetStreamCtrl) {
        if (respSetStreamCtrl.result == 0) {

            VideoRatio vr;
            switch (this.mVideoQuality) {
                case 0:
                    vr = mHD;
                    this.mVideoQuality = 0;
                    break;

                default:
                    vr = VideoRatio.VR_720x576;
                    this.mVideoQuality = 1;
                    break;
            }
            resetRatio(vr);

        } else {
            this.mVideoQuality = this.mVideoQuality == 0 ? 1 : 0;
            toast(R.string.set_fail);
        }

        dbg.w("ratio quality", mVideoQuality, "set quality:" + (respSetStreamCtrl.result == 0));
        mVideoView.setLoading(false);
    }

    /**
     * Ratio used when quality is 0. It starts at 1280x720, and setAllAbility replaces it with
     * 1280x960 when the resolution flag reports 960.
     */
    private VideoRatio mHD = VideoRatio.VR_1280x720;

    /**
     * 0 selects the HD ratio; every other value is treated as SD by the switches in this class.
     */
    private int mVideoQuality = 1;

    /**
     * Sets mIsGetAllParams first so the resetAbility below can pass its gate. Quality sets the
     * switch (checked means SD) and the video ratio. If abilities are cached they apply at once;
     * otherwise getDeviceAbility is sent, and its reply arrives as 970, 1285 or 1287.
     */
    private void updateUIFromDeviceAllParams(
            SMsgAVIoctrlGetAllParamResq respGetAllParam) {
        boolean isSD = true;
        mIsGetAllParams.compareAndSet(false, true);

        this.mVideoQuality = respGetAllParam.video_quality;
        String devId = respGetAllParam.device_id;
        String macAddr = respGetAllParam.macaddr;
        String softwareVer = respGetAllParam.soft_ver;
        String firmwareVer = respGetAllParam.firm_ver;
        String modelNum = respGetAllParam.model_num;
        String wifiSsid = respGetAllParam.wifi_ssid;

        int videoMode = respGetAllParam.video_mirror_mode;
        dbg.i("获取到当前设备参数:", "mVideoQuality=" + respGetAllParam.video_quality, "pir_detect=" + respGetAllParam.pir_detect_switch, "mVideoMode=" + videoMode,
                "mirror_mode=" + respGetAllParam.video_mirror_mode, "mMotionDectectionSensitivity=" + respGetAllParam.motion_detect_sensitivity, devId, macAddr, softwareVer, firmwareVer, modelNum, wifiSsid);

        VideoRatio vr;
        switch (this.mVideoQuality) {
            case 0:
                vr = mHD;
                isSD = false;
                break;

            default:
                vr = VideoRatio.VR_720x576;
                isSD = true;
                break;
        }
        mSbtnVideoQuality.setChecked(isSD, false);
        dbg.w("ratio", vr, mVideoQuality, "isSD", isSD);
        resetRatio(vr);

        if (getFocusedCamera().getCameraAbilities() != null) {
            resetAbility();
        } else {
            getFocusedCamera().getDeviceAbility();
        }


    }

    /**
     * Each of the three ability reply versions is turned into a DeviceAbilityInfoV3, stored on the
     * camera, saved as JSON under mP2PUid and applied, but only if its uid matches the focused
     * camera.
     */
    private void updateUIFromDevABIV0Resp(SMsgAVIoctrlGetDeviceAbilityResp respAbility) {
        dbg.i("### 设备能力集0: IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY_RESP");
        if (getFocusedCamera().p2pId.equals(respAbility.uid)) {
            DeviceAbilityInfoV3 info = new DeviceAbilityInfoV3(respAbility);
            this.getFocusedCamera().setCameraAbilities(info);
            mDbHelper.setDeviceAbility(mP2PUid, getFocusedCamera().getCameraAbilities().getJsonString());
            resetAbility();
        }
    }

    private void updateUIFromDevABIV1Resp(SMsgAVIoctrlGetDeviceAbilityRespV2 abilityResp2) {
        dbg.i("### 设备能力集2: IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY1_RESP");
        if (getFocusedCamera().p2pId.equals(abilityResp2.uid)) {
            DeviceAbilityInfoV3 info = new DeviceAbilityInfoV3(abilityResp2);
            getFocusedCamera().setCameraAbilities(info);
            mDbHelper.setDeviceAbility(mP2PUid, getFocusedCamera().getCameraAbilities().getJsonString());
            resetAbility();
        }
    }

    private void updateUIFromDevABIV2Resp(SMsgAVIoctrlGetDeviceAbilityRespV3 abilityResp3) {
        dbg.i("### 设备能力集3: IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY1_RESP");
        if (getFocusedCamera().p2pId.equals(abilityResp3.uid)) {
            DeviceAbilityInfoV3 info = new DeviceAbilityInfoV3(abilityResp3);
            this.getFocusedCamera().setCameraAbilities(info);
            mDbHelper.setDeviceAbility(mP2PUid, getFocusedCamera().getCameraAbilities().getJsonString());
            resetAbility();
        }
    }

    private void updateUIFromGetDeviceAuthResp(SMsgAVIoctrlGetDeviceAuthenticationInfoResp respGetDeviceAuthenticationInfo) {
        // the password is not written to the log
        dbg.i("DEVICE_AUTHENTICATION", StringUtils.parseCString(respGetDeviceAuthenticationInfo.user_name));
    }

    /**
     * Only logs the outcome; a result of 0 counts as success.
     */
    private void updateUIFromSetDeviceAuthResp(SMsgAVIoctrlSetDeviceAuthenticationInfoResp resp) {
        int res = resp.result;
        dbg.i("DEVICE_AUTHENTICATION", (res == 0 ? "修改成功" : "修改失败"));
        if (res == 0) {
            dbg.i("DEVICE_AUTHENTICATION", "修改camera数据");
        }
    }

    /**
     * The ring state changes only when result is 0, with reserved[0] == 1 meaning playing. The
     * loading state ends either way, so a failed request leaves the icon unchanged.
     */
    private void updateUIFromPlayAlarmRingResp(SMsgAVIoctrlPlayAlarmRingResp respPlayAlarmRing) {
        dbg.i("respPlayAlarmRing.result=" + (respPlayAlarmRing.result), "mRemoteMusicPlaying:" + (respPlayAlarmRing.reserved[0]), respPlayAlarmRing.reserved[1],
                respPlayAlarmRing.reserved[2], respPlayAlarmRing.reserved[3]);
        if (respPlayAlarmRing.result == 0) {
            updateAlarmRingState((respPlayAlarmRing.reserved[0] == 1));

        }

        mBtnRemoteMusic.setLoading(false);
    }

    /**
     * Unlike the play reply, this reply updates the ring state without checking a result field.
     */
    private void updateUIFromGetAlarmRingResp(SMsgAVIoctrlGetAlarmRingResp respGetAlarmRing) {
        dbg.i("铃音索引/报警铃声编号: 默认 0;自定义 1;大海铃声 2;下雨 3;自然 4: alarm_ring_no=" + respGetAlarmRing.alarm_ring_no,
                respGetAlarmRing.reserved[0]);

        mBtnRemoteMusic.setLoading(false);
        updateAlarmRingState((respGetAlarmRing.reserved[0] == 1));
    }

    /**
     * The state is stored before the icon is chosen, so the next remote-music click sends the
     * opposite command.
     */
    private void updateAlarmRingState(boolean alarmRingPlaying) {
        mRemoteMusicPlaying = alarmRingPlaying;
        if (mRemoteMusicPlaying) {
            mBtnRemoteMusic.setImageResource(R.drawable.slt_playalarmmusic_hl, R.drawable.playalarmmusic_hl);
        } else {
            mBtnRemoteMusic.setImageResource(R.drawable.slt_playalarmmusic, R.drawable.playalarmmusic_hl);
        }
    }

    @Override
    public void onP2PMediaEvent(String uid, int eventType, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args) {
        super.onP2PMediaEvent(uid, eventType, resp, args);
    }

    /**
     * Runs before the message reaches the UI thread. Events 3 and 23 only reconnect a disconnected
     * camera and return without forwarding. Events 18 to 20 copy args[0] into arg2. Event 21 is
     * relabelled as 33040. Every forwarded message carries resp in obj.
     */
    @Override
    protected void preSendUiThreadMediaEvent(Message msg, String uid, int eventType, SMsgAVIoctrlBaseResp resp, Object... args) {
        switch (eventType) {
            case 3:
            case 23:
                if (getFocusedCamera() == null) {
                    return;
                }

                if (!getFocusedCamera().isConnnected()) {
                    getFocusedCamera().connect();
                }

                dbg.w("uid: " + uid, "onP2PMediaEvent: restart ");
                return;

            case 18:
            case 19:
            case 20:
                msg.arg2 = (int) args[0];
                break;
            case 21:
                msg.arg1 = 33040;
                break;

            default:
                break;
        }

        msg.obj = resp;
        super.preSendUiThreadMediaEvent(msg, uid, eventType, resp, args);
    }

    /**
     * Drag-to-pan on the video sends one-step commands: 0 up, 1 down, 2 left, 3 right; any other
     * direction is ignored. It is registered only when the device reports pan/tilt.
     */
    @Override
    public void onTranslationRequest(int direction) {
        if (this.getFocusedCamera() != null) {
            switch (direction) {
                case 0:
                    getFocusedCamera().sendPtzCtrl(Ptz.up);
                    break;

                case 1:
                    getFocusedCamera().sendPtzCtrl(Ptz.down);
                    break;

                case 2:
                    getFocusedCamera().sendPtzCtrl(Ptz.left);
                    break;

                case 3:
                    getFocusedCamera().sendPtzCtrl(Ptz.right);
                    break;

                default:
                    break;
            }

        }
    }

    protected void setOnClickListener(View.OnClickListener listener) {
        mVideoViewListener = listener;
    }

    /**
     * Passes the ratio to the VideoView only while the view exists.
     */
    protected void resetRatio(VideoRatio vr) {
        if (mVideoView != null) {
            this.mVideoView.setVideoRatio(vr);
        }
    }

    /**
     * Gate for resetAbility: set by the all-params reply and cleared in onPause.
     */
    private final AtomicBoolean mIsGetAllParams = new AtomicBoolean(false);

    /**
     * Exposed through isVideoPlaying; volatile so threads other than the one that changes it see
     * the update.
     */
    protected volatile boolean mVideoPlaying = false;
    /**
     * While true, onNewVideoFrame returns early for non-key frames, but only after the frame has
     * gone to the VideoView. It is set again on start, stop, stream change and any lost frame.
     */
    protected boolean isIFrameNeeded = true;

    private boolean isVideoRecording = false;
    /**
     * State of the raw dumps: the video dump opens at the first key frame, and both stay closed
     * once their 10 MB count is passed.
     */
    private boolean mAudioFileClosed = true;
    private int mAudioBytesCount = 0;
    private boolean mFirstIFrameSaved = false;
    private boolean mVideoFileClosed = true;
    /**
     * True from the moment startAudio builds the audio thread until MSG_AUDIO_STOP tears it down;
     * onNewAudioFrame drops frames while it is false.
     */
    protected volatile boolean mAudioRecving = false;
    /**
     * Follows AACPlayer callbacks. While it is false and no recording runs, each incoming AAC
     * frame starts a new player thread.
     */
    private volatile boolean mIsAudioPlaying = false;
    private View.OnClickListener mVideoViewListener;
    /**
     * Timestamp of the first key frame written by mp4SaveVideoFrame; elapsed recording seconds are
     * measured from it.
     */
    private int recordTimeStart = -1;
    private HandlerThread mAudioRecvThread;
    private Thread mVideoThread;
    private AudioHandler mAudioHandler;

    /**
     * Bounded frame list, emptied on startVideo, on the first key frame and on a stream change,
     * and handed out through getVFrameList.
     */
    protected AVFrameLinkedList<AVFrame> mVFrameList;

    private FileOutputStream mAudioOut;
    private FileOutputStream mVideoOut;

    /**
     * Write end of the pipe that feeds AACPlayer. Each run of audioThread replaces it, and the
     * audio handler writes to it only when it is non-null.
     */
    private PipedOutputStream mAudioStream;
    private boolean mOpenAudio = false;
    private final int mScreenWidth = -1;
    private final int mScreenHeight = -1;
    private final boolean mDspDlgShowing = false;
    private int mButtonHeight;
    private int mLayContrlTopMargin;
    private SwitchButton mSbtnVideoQuality;

    public boolean isOpenAudio() {
        return mOpenAudio;
    }

    /**
     * Resets the flags so the first key frame is awaited, prepares the frame list, replaces any
     * earlier player thread with a new VideoPlayer thread, and then asks the camera to start
     * sending video.
     */
    protected void startVideo() {
        dbg.i("start video");
        this.mVideoPlaying = true;
        this.isIFrameNeeded = true;
        if (mVFrameList == null) {
            mVFrameList = new AVFrameLinkedList<>(MAX_VIDEO_CACHED_FRAME_COUNT);
        } else {
            mVFrameList.clear();
        }
        if (mVideoThread != null) {
            mVideoThread.interrupt();
        }
        mVideoThread = new Thread(new VideoPlayer(this), "zaldefen-media-v");
        mVideoThread.start();
        if (getFocusedCamera() != null) {
            getFocusedCamera().startVideo();
        }
    }

    private int mVideoBytesCount = 0;

    private boolean gotFirstRecordIframe = false;

    /**
     * Synchronized so frames are written one at a time. Nothing is written until the first key
     * frame, whose timestamp starts the clock. Example: a start at 10000 ms and a frame at 12500
     * ms give 2500 / 1000 = 2 s.
     */
    private synchronized void mp4SaveVideoFrame(AVFrame avFrame) {
        if (mMp4Box != null) {
            if (gotFirstRecordIframe) {
                mMp4Box.writeVideoFrame(avFrame.frmData, avFrame.isKeyFrame(), avFrame.timestamp, avFrame.timestamp,
                        avFrame.frmNo);
            } else {
                if (!avFrame.isKeyFrame()) {
                    dbg.i("waiting for first key frame...", avFrame.timestamp,
                            avFrame.camIndex, avFrame.frmNo);
                    return;
                } else {
                    gotFirstRecordIframe = true;
                    recordTimeStart = avFrame.timestamp;
                    dbg.w("video-rec: real start....ts=" + recordTimeStart);
                    mMp4Box.writeVideoFrame(avFrame.frmData, true, avFrame.timestamp,
                            avFrame.timestamp, avFrame.frmNo);
                    isMp4Snapshot = true;
                }

            }

            int seconds = (avFrame.timestamp - recordTimeStart) / 1000;
            dbg.i("video-rec: avFrame.ts=" + avFrame.timestamp,
                    "start.ts=" + recordTimeStart,
                    seconds);

            // 0 is not forwarded, because handleRecordingMessage treats 0 as the
            // start-of-recording signal.
            if (seconds != 0) {
                updateRecordingTime(seconds);
            }


        } else {
            dbg.e("mp4box null!!!");
        }
    }

    @Deprecated
    private void mp4SaveAudioFrame(AVFrame avFrame) {
        if (mMp4Box != null) {
            mMp4Box.writeAudioFrame(avFrame.frmData, avFrame.timestamp, avFrame.timestamp,
                    avFrame.frmNo);
        }

    }

    private Mp4Box mMp4Box;
    private boolean isSnapshot = false;
    private boolean isMp4Snapshot = false;

    /**
     * Capture stays disabled until onTakePhotoDone re-enables it 500 ms after success, or
     * onTakePhotoFailed at once.
     */
    protected void snapshot() {
        File snapshot = AndroidUtils.touchWithTs("snapshot", getBaseActivity().getP2PUid(), "jpg");
        final String snapshotPath = snapshot.getAbsolutePath();

        mSoundPool.play(soundCamShot, 1f, 1f, 0, 0, 1f);
        mVideoView.takePhoto(snapshotPath);
        this.mBtnCapture.setEnabled(false);
    }

    /**
     * Stores the frame as a timestamped jpg, then on the UI thread shows the path with the storage
     * prefix shown as /sdcard and the uid replaced by "...", ends loading and animates the
     * snapshot.
     */
    @Deprecated
    private void saveSnapshot(VoutFrame frame) {
        isSnapshot = false;
        mSoundPool.play(soundCamShot, 1f, 1f, 0, 0, 1f);
        try {
            final File snapshot = AndroidUtils.touchWithTs("snapshot", getBaseActivity().getP2PUid(), "jpg");
            final String snapshotPath = snapshot.getAbsolutePath();
            AndroidUtils.storeVideoFrame(this.getContext(), frame, snapshot);
            dbg.i("快照已保存...." + snapshot.getPath());
            String complete = formatString(R.string.snapshot_saved, snapshot.getPath()).replace("/storage/emulated/0",
                    "/sdcard");
            complete = complete.replace(getBaseActivity().getP2PUid(), "...");
            send(new Runnable() {
                @Override
                public void run() {
                    String msg = formatString(R.string.snapshot_saved, snapshot.getPath()).replace("/storage/emulated/0",
                            "/sdcard");
                    msg = msg.replace(getBaseActivity().getP2PUid(), "...");
                    mVideoView.setMediaState(msg);
                    mBtnCapture.setLoading(false);
                    mVideoView.animateSnapshot(snapshotPath);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e("err: " + e);
        }

    }

    /**
     * The thumbnail takes mRecordFileName as its name, so it pairs with the mp4 of the same
     * recording.
     */
    @Deprecated
    private void saveMp4Snapshot(VoutFrame frame) {
        isMp4Snapshot = false;
        try {
            final File vthumbFile = AndroidUtils.touch("video-thumb", mRecordFileName, "jpg");
            AndroidUtils.storeVideoFrame(this.getContext(), frame, vthumbFile);
            dbg.i("视频缩略图已保存...." + vthumbFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e("err: " + e);
        }

    }

    /**
     * Stops the camera stream before interrupting the player thread. The reset flags make the next
     * startVideo wait for a key frame again.
     */
    protected void stopVideo() {
        dbg.i("stop video");

        if (getFocusedCamera() != null) {
            getFocusedCamera().stopVideo();
        }
        if (mVideoThread != null) {
            mVideoThread.interrupt();
        }

        isIFrameNeeded = true;
        mVideoPlaying = false;
        mVideoThread = null;
    }

    /**
     * Creates a receive thread, handler and player thread unless they still exist: then their
     * pending stop is dropped and the camera asked to start again. It also sets mIsAudioEnabled,
     * which makes onResume restart audio, including after a recording that started it.
     */
    public void startAudio() {
        dbg.i("start audio");
        if (!mIsAudioEnabled) {
            mIsAudioEnabled = true;
        }
        if (mAudioHandler != null) {
            // Removing the pending stop cancels a stopAudio issued less than 100 ms earlier, so
            // the existing thread and handler are reused.
            mAudioHandler.removeMessages(MSG_AUDIO_STOP);
            mAudioHandler.sendEmptyMessage(MSG_AUDIO_START);
            return;
        }
        mAudioRecving = true;
        mAudioRecvThread = new HandlerThread("zaldefen-media-a");
        mAudioRecvThread.start();
        mAudioHandler = new AudioHandler(this, mAudioRecvThread.getLooper());
        mAudioHandler.sendEmptyMessage(MSG_AUDIO_START);

        startAudioPlayer();

    }

    private AACPlayer mAudioPlayer;

    /**
     * Each call starts a new thread running audioThread and overwrites mAudioPlayThread; it is
     * called from startAudio and again whenever a frame arrives while no player is active.
     */
    private void startAudioPlayer() {
        dbg.i("...");
        mAudioPlayThread = new Thread(audioThread);
        mAudioPlayThread.start();

    }

    private final Runnable audioThread = new Runnable() {
        @Override
        public void run() {
            dbg.i("...");
            // The pipe is created on the player thread, so audio frames that arrive before this
            // point find mAudioStream null or still pointing at the previous pipe.
            mAudioStream = new PipedOutputStream();
            PipedInputStream pi = new PipedInputStream();
            try {
                pi.connect(mAudioStream);
            } catch (IOException e) {
                e.printStackTrace();
                dbg.e(e);
            }

            // The two capacities in milliseconds are passed to the AACPlayer constructor as its
            // audio buffer and decode buffer.
            int audioBufferCapacityMs = 92;
            int decodeBufferCapacityMs = 384;

            mAudioPlayer = new AACPlayer(audioBufferCapacityMs, decodeBufferCapacityMs, new AACPlayerCallback() {
                @Override
                public void playerStarted() {
                    mIsAudioPlaying = true;

                }

                @Override
                public void playerPCMFeedBuffer(boolean isPlaying,
                                                int audioBufferSizeMs, int audioBufferCapacityMs) {
                }

                @Override
                public void playerMetadata(String key, String value) {
                    dbg.e("called");
                }

                @Override
                public void playerException(Throwable t) {
                    dbg.e("called");
                    mIsAudioPlaying = false;
                }

                @Override
                public void playerAudioTrackCreated(AudioTrack atrack) {
                    dbg.e("called");
                }

                @Override
                public void playerStopped(int perf) {
                    dbg.e("called");
                    mIsAudioPlaying = false;
                }

                @Override
                public void playerInterrupted() {
                    dbg.e("called");
                    mIsAudioPlaying = false;
                }

            });

            // mIsAudioPlaying also follows the callbacks. An exception from play clears it, so the
            // next AAC frame starts a new player.
            try {
                mAudioPlayer.play(pi);

                dbg.i("====>");
                mIsAudioPlaying = true;
            } catch (Exception e) {
                dbg.e(e);
                e.printStackTrace();
                mIsAudioPlaying = false;
            }

        }
    };

    /**
     * Message codes for AudioHandler: start asks the camera for audio, a frame-ready message
     * carries an AVFrame in obj, and stop tears down the audio thread.
     */
    protected static final int MSG_AUDIO_START = 0x201;
    protected static final int MSG_AUDIO_FRAME_READY = 0x202;
    protected static final int MSG_AUDIO_STOP = 0x203;

    /**
     * 停止
     */
    protected void stopAudio() {
        dbg.i("stop audio");

        // Every queued message is cleared, including undelivered frames and a pending start. The
        // stop is sent 100 ms later, which gives startAudio a window in which it can cancel the
        // stop.
        if (mAudioHandler != null) {
            mAudioHandler.removeCallbacksAndMessages(null);
            mAudioHandler.sendEmptyMessageDelayed(MSG_AUDIO_STOP, 100);
        }

    }

    protected void notifyVideoStreamChanged() {
        mVFrameList.clear();
        isIFrameNeeded = true;
    }

    /**
     * Fps is computed first so the recording header carries the current rate. The frame is then
     * copied to the recorder if recording, pushed to the view, and loading is cleared on the UI
     * thread for every frame.
     */
    @Override
    public void onNewVideoFrame(final String uid, final AVFrame vframe) {

        countFps(vframe);


        if (mVideoView != null){
            if (isVideoRecording) {
                putRecordDataToGosMediaPlayer(vframe, true);
            }
            mVideoView.pushBuffer(uid, vframe);
            send(new Runnable() {
                @Override
                public void run() {

                    if (mVideoView != null) {
                        mVideoView.setLoading(false);
                        mVideoView.setReConnectBtnShow(false);
                    }
                }
            });

        }



        // On the first key frame after a reset, the frame list is recreated or emptied and the
        // view leaves loading.
        if (isIFrameNeeded) {
            if (!vframe.isKeyFrame()) {
                dbg.w("wait for first H264 I-Frame");
                return;
            }
            isIFrameNeeded = false;
            send(new Runnable() {
                @Override
                public void run() {

                    if (mVideoView != null) {
                        mVideoView.setLoading(false);
                        mVideoView.setReConnectBtnShow(false);
                    }
                }
            });

            if (mVFrameList == null) {
                mVFrameList = new AVFrameLinkedList<AVFrame>(MAX_VIDEO_CACHED_FRAME_COUNT);
            } else {
                mVFrameList.clear();
            }

            dbg.i("video first iframe ready");
        }
        // A frame marked lost brings back the key-frame wait and shows loading until the next key
        // frame arrives.
        if (vframe.lost) {
            isIFrameNeeded = true;
            send(new Runnable() {
                @Override
                public void run() {

                    if (mVideoView != null) {
                        mVideoView.setLoading(true);
                    }
                }
            });

            dbg.i("one video frame lost !!!");
        }
    }



    /**
     * The lock on the class makes video writes (frame callback) and audio writes (audio thread)
     * reach GosMediaPlayer one at a time. Each buffer is the header followed by the frame.
     * Example: a 5000-byte frame with an h-byte header gives h + 5000 bytes.
     */
    private void putRecordDataToGosMediaPlayer(AVFrame vframe, boolean isVideo){

        synchronized (MediaPlayerFragment.class) {
            if (mGosMediaPlayer != null) {
                //加入头部信息
                byte[] head = RecoderVideoFrameHeader.parse(vframe, mCurFps, isVideo);

                dbg.d("york put fps=" + mCurFps);
                byte[] contentWithHeaderBuf = new byte[vframe.frmData.length + head.length];
                System.arraycopy(head, 0, contentWithHeaderBuf, 0, head.length);
                System.arraycopy(vframe.frmData, 0, contentWithHeaderBuf, head.length, vframe.frmData.length);

                mGosMediaPlayer.putFrame(contentWithHeaderBuf, contentWithHeaderBuf.length);
            }
        }

    }

    private int mCurFps;
    private AVFrame mLastAvFrame;
    private int mCurFrameTimeDis;
    /**
     * A frame that carries fps sets the rate directly. Otherwise the rate comes from timestamp and
     * frame-number gaps against mLastAvFrame, which is set only once, so the gap is measured from
     * that first frame. Example: 1000 ms at frame 10, then 1400 ms at frame 20, gives 40 ms per
     * frame, and 1000 / 40 = 25 fps.
     */
    private void countFps(AVFrame vframe) {
        if (vframe.fps != 0) {
            mCurFps = vframe.fps;
        } else {
            if (mLastAvFrame == null) {
                mLastAvFrame = vframe;

            } else {
                int timeStamp = vframe.timestamp - mLastAvFrame.timestamp;
                int frameNoDis = vframe.frmNo - mLastAvFrame.frmNo;
                if (timeStamp > 0 && frameNoDis != 0) {
                    int everyTimeStamp = timeStamp / frameNoDis;

                    if (mCurFrameTimeDis == 0) {
                        mCurFrameTimeDis = everyTimeStamp;
                        if (mCurFps == 0) {
                            mCurFps = 1000 / everyTimeStamp;
                        }
                    } else {
                        if (everyTimeStamp != 0) {
                            if (mCurFrameTimeDis != everyTimeStamp) {
                                mCurFps = 1000 / everyTimeStamp;
                            }
                        }
                    }
                }
                mLastAvFrame.fps = mCurFps;
                vframe.fps = mCurFps;
            }
        }
    }

    @Override
    public void onNewAudioFrame(final String uid, final AVFrame audioFrame) {

        // Frames are queued to the audio thread only while it is receiving; otherwise the reason
        // is logged and the frame is dropped.
        if (mAudioRecving && audioFrame != null && mAudioHandler != null) {
            Message.obtain(mAudioHandler, MSG_AUDIO_FRAME_READY, audioFrame).sendToTarget();
        } else {
            dbg.i("mAudioRecving=" + mAudioRecving,
                    "audioFrame=" + (audioFrame == null ? "NULL" : "OK"),
                    "mAudioHandler=" + (mAudioHandler == null ? "NULL" : "OK"));

        }
    }

    /**
     * Returning true on down lets the detector follow the rest of the gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * True only when the tap lies strictly inside the rectangle built from
     * getVideoViewLocationOnScreen and the video's width and height; taps on the edges count as
     * outside.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean inVideoView = false;
        if (mVideoView != null) {
            int[] location = new int[2];
            mVideoView.getVideoViewLocationOnScreen(location);
            inVideoView =
                    (e.getX() > location[0] && e.getX() < location[0] + mVideoView.getVideoViewWidth()
                            && e.getY() > location[1] && e.getY() < location[1] + mVideoView.getVideoViewHeight());
        }
        return inVideoView;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }


    /**
     * 快照失败
     */
    @Override
    public void onTakePhotoFailed(String path, int reason) {
        // -2 and -1 get a message. Every reason clears the loading state and re-enables capture.
        String mess = null;
        switch (reason) {
            case -2:
                mess = getString(R.string.takephoto_not_ready);
                break;
            case -1:
                mess = getString(R.string.takephoto_not_space);
                break;

            default:
                break;
        }

        final String sendMess = mess;
        send(new Runnable() {
            @Override
            public void run() {

                if (sendMess != null) {
                    toast(sendMess);
                }
                mBtnCapture.setLoading(false);
                mBtnCapture.setEnabled(true);
            }
        });

    }

    @Override
    public void onTakePhotoLastSence(String path) {

    }


    /**
     * 快照成功
     */
    @Override
    public void onTakePhotoDone(final String path) {
        send(new Runnable() {
            @Override
            public void run() {
                mBtnCapture.setLoading(false);
                mVideoView.animateSnapshot(path);
                toast(String.format(getString(R.string.snapshot_saved), path));
            }
        });
        Runnable enableCaptureRunnable = new Runnable() {

            @Override
            public void run() {
                mBtnCapture.setEnabled(true);
            }
        };
        sendDelayed(enableCaptureRunnable, 500);

    }

    /**
     * The recorder's elapsed time is narrowed to int and passed on as the OSD time.
     */
    @Override
    public void onVideoRecorderTick(long cost) {
        updateRecordingTime((int) cost);
    }

    @Override
    public void onVideoRecorderStop(String videoFile) {
    }

    @Override
    public void onVideoRecorderStart() {
    }

    @Override
    public void onVideoRecorderIntterupted(int reason) {
        switch (reason) {
            default:
                break;
        }
    }

    /**
     * Starts at the first key frame. Each record holds a big-endian int, with the key flag in the
     * top byte and the length below it, and then the data. Example: a 4096-byte key frame gives (1
     * << 24) | 4096 = 0x01001000. Once past the cap the file closes and, since mFirstIFrameSaved
     * stays true, it never reopens.
     */
    protected void saveVideoFrames(AVFrame frame) {
        try {
            if (frame.isKeyFrame() && !mFirstIFrameSaved) {
                mFirstIFrameSaved = true;
                if (mVideoOut == null) {
                    mVideoOut = new FileOutputStream(new File(FILE_VIDEO_SAVED));
                }
                mVideoFileClosed = false;
            }
            if (mFirstIFrameSaved && !mVideoFileClosed) {
                final int len = frame.frmData.length;
                final byte iframe = (byte) ((frame.isKeyFrame()) ? 1 : 0);

                int info = (iframe << 24) | len;
                mVideoOut.write(Packet.intToByteArray_Big(info));
                mVideoOut.write(frame.frmData);
                mVideoOut.flush();
                mVideoBytesCount += len;
                if (mVideoBytesCount > MAX_VIDEO_FILE_SIZE) {
                    mVideoOut.close();
                    mVideoFileClosed = true;
                }
            }
        } catch (FileNotFoundException e) {
            dbg.e(e);
            e.printStackTrace();
        } catch (IOException e) {
            dbg.e(e);
            e.printStackTrace();
        }
    }

    /**
     * Appends raw frame bytes with no headers. The cap check comes before the write, so the last
     * write can take the total past 10 MB; after that the file is closed once.
     */
    protected void saveAudioFrames(AVFrame audioFrame) {
        try {
            if (mAudioOut == null) {
                mAudioOut = new FileOutputStream(new File(FILE_AUDIO_SAVED));
                mAudioFileClosed = false;
            }
            final int len = audioFrame.frmData.length;
            if (mAudioBytesCount < MAX_AUDIO_FILE_SIZE) {
                mAudioOut.write(audioFrame.frmData);
                mAudioOut.flush();
                mAudioBytesCount += len;
            } else {
                if (!mAudioFileClosed) {
                    mAudioOut.close();
                    mAudioFileClosed = true;
                }

            }
        } catch (FileNotFoundException e) {
            dbg.e(e);
            e.printStackTrace();
        } catch (IOException e) {
            dbg.e(e);
            e.printStackTrace();
        }
    }

    /**
     * Runs on the "zaldefen-media-a" HandlerThread. Each startAudio creates a new one, and
     * MSG_AUDIO_STOP tears it down.
     */
    public void handleAudioMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUDIO_START:
                if (getFocusedCamera() != null) {
                    getFocusedCamera().startAudio();
                }

                break;
            // Only AAC frames are handled. While recording, they go to GosMediaPlayer instead of
            // the pipe, and no player is started; write errors on the pipe are ignored.
            case MSG_AUDIO_FRAME_READY:
                AVFrame avFrame = (AVFrame) msg.obj;

                if (avFrame.isAACCodec()) {
                    if (!mIsAudioPlaying&&!isVideoRecording) {
                        startAudioPlayer();
                    }

                    if (mAudioStream != null) {
                        if(isVideoRecording){
                            putRecordDataToGosMediaPlayer(avFrame, false);
                        }else {
                            try {
                                mAudioStream.write(avFrame.frmData);
                            } catch (IOException e) {
                            }
                        }
                    }
                }


                break;
            // Stops camera audio and the player, quits the looper thread, interrupts the player
            // thread and nulls every reference, so the next startAudio builds a fresh set.
            case MSG_AUDIO_STOP:

                if (getFocusedCamera() != null) {
                    getFocusedCamera().stopAudio();
                }

                if (mAudioPlayer != null) {
                    mAudioPlayer.stop();
                    mAudioPlayer=null;
                }

                if (mAudioRecvThread != null) {
                    mAudioRecvThread.quit();
                }
                if (mAudioPlayThread != null) {
                    mAudioPlayThread.interrupt();

                }
                if (mAudioHandler != null) {
                    mAudioHandler.release();
                }

                mAudioHandler = null;
                mAudioRecvThread = null;
                mAudioPlayThread = null;
                mAudioRecving = false;
                mIsAudioPlaying = false;
                break;
            default:
                break;
        }
    }

    @Deprecated
    protected boolean isVideoRecording() {
        return isVideoRecording;
    }


    private VideoRecordHandler mRecordHandler;
    private FileOutputStream fileOutputStream;

    /**
     * The value travels as the message's what: -1 means stopped, 0 started, and a positive value
     * is elapsed seconds. Calls made while no record handler exists are dropped.
     */
    private void updateRecordingTime(int timestamp) {
        dbg.i("video-record: ts=" + timestamp);

        if (mRecordHandler != null) {
            mRecordHandler.sendEmptyMessage(timestamp);
        }

    }

    /**
     * -1 turns the OSD off, shows the saved file name and disposes the handler, so later ticks are
     * dropped until a new recording creates one. 0 highlights the button and turns the OSD on. Any
     * other value updates the OSD, and a false return stops the recording.
     */
    public void handleRecordingMessage(Message msg) {
        int timestamp = msg.what;
        if (timestamp == -1) {
            this.mVideoView.resetOsd(false);
            String mess = formatString(R.string.recording_saved, mRecordFileName);
            toast(mess);
            if (mRecordHandler != null) {
                mRecordHandler.removeCallbacksAndMessages(null);
                mRecordHandler.clear();
                mRecordHandler = null;
            }
            mBtnRecorder.setLoading(false);
            mBtnRecorder.setImageResource(R.drawable.slt_videorecording, R.drawable.videorecording_on);

        } else if (timestamp == 0) {

            mBtnRecorder.setLoading(false);
            mBtnRecorder.setImageResource(R.drawable.slt_videorecording_hl, R.drawable.videorecording_on);

            mVideoView.resetOsd(true);

            toast(R.string.recording_start);
        } else {
            if (!mVideoView.updateOsd(timestamp)) {
                // 停止录制
                stopVideoRecording();
            }
        }
    }

    private GosMediaPlayer mGosMediaPlayer;


    /**
     * 开始录制
     */
    protected void startVideoRecording() {
        // The player is created once and reused; stopVideoRecording releases only its port.
        if(mGosMediaPlayer==null) {
            mGosMediaPlayer = new GosMediaPlayer();
        }



        dbg.i("check start video recording: " + isVideoRecording);

        // A second start while recording only restores the recording look of the button.
        if (isVideoRecording) {
            dbg.i("video-recording...");
            mBtnRecorder.setLoading(false);
            mBtnRecorder.setImageResource(R.drawable.slt_videorecording_hl, R.drawable.videorecording_on);
            return;
        }

        // Audio is started so that audio frames reach the recorder through the audio handler.
        startAudio();

        this.mBtnRecorder.setLoading(true);

        mSoundPool.play(soundRecord, 1f, 1f, 0, 0, 1f);

        gotFirstRecordIframe = false;

        this.isVideoRecording = true;

        if (mRecordHandler == null) {
            mRecordHandler = new VideoRecordHandler(MediaPlayerFragment.this);
        }


        mGosMediaPlayer.getPort();
        mGosMediaPlayer.setBufferSize(BufferCacheType.RecordCache,
                10, 100 * 1024);
        // The recorder callback passes its first long value on as the elapsed time.
        mGosMediaPlayer.setOnRecCallBack(new AvPlayerCodec.OnRecCallBack() {
            @Override
            public void recCallBack(RecEventType recEventType, long l, long l1) {
                updateRecordingTime((int)l);
            }
        });


        // The recording size is the VideoView's current width and height, and the rate is the last
        // value from countFps.
        mGosMediaPlayer.setRecordParam(this.mVideoView.getVideoViewWidth(), this.mVideoView.getVideoViewHeight(), mCurFps);



        // The file name comes from a random name derived from the uid, and mRecordFileName is kept
        // for the saved toast and the thumbnail.
        this.mRecordFileName = AndroidUtils.randomFileName(getBaseActivity().getP2PUid());
        String mp4Name = AndroidUtils.touch("video", mRecordFileName, "mp4").getAbsolutePath();


        mGosMediaPlayer.startRecord(mp4Name, 100);


        updateRecordingTime(0);

    }

    protected void startSpeaker() {
        toast(R.string.speaker_start);
        if (getFocusedCamera() != null) {
            getFocusedCamera().startSpeaker();
        }

    }

    /**
     * silent skips the cue and the toast; stopAll uses this form.
     */
    protected void stopSpeaker(boolean silent) {
        if (!silent) {
            mSoundPool.play(soundRecord, 1f, 1f, 0, 0, 1f);
            toast(R.string.speaker_stop);
        }

        if (getFocusedCamera() != null) {
            getFocusedCamera().stopSpeaker();
        }
    }

    protected boolean isSpeaking() {
        return ((getFocusedCamera() != null) && getFocusedCamera().isSpeaking());
    }

    private Thread mAudioPlayThread;
    private int mSpeakerVolume;

    /**
     * 停止录制
     */
    @Deprecated
    protected void stopVideoRecording() {

        dbg.i("check stop video recording: " + isVideoRecording);
        if (!isVideoRecording) {
            dbg.i("video-not recoring.");
            return;
        }

        this.mBtnRecorder.setLoading(true);

        mSoundPool.play(soundRecord, 1f, 1f, 0, 0, 1f);
        this.isVideoRecording = false;

        gotFirstRecordIframe = false;
        updateRecordingTime(-1);
        stopAudio();

        if (mGosMediaPlayer!=null) {
            mGosMediaPlayer.stopRecord();
            mGosMediaPlayer.releasePort();
        }

    }

    /**
     * Switches to in-call mode, saves the current voice-call volume for closeSpeaker, and turns on
     * the speakerphone if it is off.
     */
    public void openSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            mSpeakerVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (!audioManager.isSpeakerphoneOn()) {
                dbg.d("audioManager.isSpeakerphoneOn():" + audioManager.isSpeakerphoneOn());
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The saved volume is restored only when the speakerphone was on; errors are logged and
     * ignored.
     */
    public void closeSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.mSpeakerVolume, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isVideoPlaying() {
        return mVideoPlaying;
    }

    /**
     * Returns the list itself, not a copy; it is null until startVideo or the first key frame
     * creates it.
     */
    public AVFrameLinkedList<AVFrame> getVFrameList() {
        return mVFrameList;
    }
}
