/*
 * Shows a full-screen list of the file names the camera returns for the given path and type. On
 * each resume it looks up the camera by uid, registers itself for camera events, shows a loading
 * cover and asks for the list. On pause it unregisters. The answer reaches onP2PMediaEvent on a
 * camera thread and is posted to the main thread, where it replaces mFiles, the list the
 * ArrayAdapter wraps, and hides the cover. With no camera, the empty view shows the no-record text
 * at once.
 */
package com.zaldefen.ulifeplus.dialog;

import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.view.CoverView;
import android.goscam.view.SilderListView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full-screen list of the camera's recorded files of one date ("extra_path", "yyyy/MM/dd") and
 * one type ("extra_event_type", ".mp4" or ".jpg") for the camera "extra_p2p_uid".
 */
public class EventListOfFileDialog<T extends ActivityBase> extends DialogFragment
        implements OnMediaEventCallback {

    /**
     * The fragment tag is the class's simple name.
     */
    public static <T extends ActivityBase> EventListOfFileDialog<T> show(T activity, Bundle args) {
        EventListOfFileDialog<T> dlg = new EventListOfFileDialog<>();
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), EventListOfFileDialog.class.getSimpleName());
        return dlg;
    }

    /**
     * Bound to the main looper, so posted work can touch views and the adapter.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The adapter reads this list directly, so it is only changed on the main thread, followed by
     * notifyDataSetChanged.
     */
    private final List<String> mFiles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private CoverView mCoverView;
    private TextView mTxtEmpty;
    private TutkCamera mIpCamera;
    private String mP2PUid, mPath, mType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // With no arguments, all three fields stay null.
        Bundle args = getArguments();
        if (args != null) {
            mP2PUid = args.getString("extra_p2p_uid");
            mPath = args.getString("extra_path");
            mType = args.getString("extra_event_type");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_eventlist_file, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        root.findViewById(R.id.pnl_titlebar).setVisibility(View.VISIBLE);
        // Any type other than ".mp4", null included, is titled as pictures.
        String typeName = getString(".mp4".equals(mType) ? R.string.event_type_video : R.string.event_type_pic);
        ((TextView) root.findViewById(R.id.txt_eventlist_title)).setText(mPath + " " + typeName);
        root.findViewById(R.id.btn_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The list is only loaded on resume, so pull-to-refresh stays off.
        ((SwipeRefreshLayout) root.findViewById(R.id.refreshlayout_eventlist)).setEnabled(false);

        mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, mFiles);
        SilderListView listView = (SilderListView) root.findViewById(R.id.list_eventlist);
        mTxtEmpty = (TextView) root.findViewById(R.id.txt_event_empty);
        // Blank until a result arrives, so the empty view shows no text while loading.
        mTxtEmpty.setText("");
        listView.setAdapter(mAdapter);
        // The empty view is shown whenever the adapter has no rows.
        listView.setEmptyView(mTxtEmpty);
        mCoverView = (CoverView) root.findViewById(R.id.coverview);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again on every resume, so the list is requested again after returning to this
        // screen.
        mIpCamera = AppLocal.getIpCamera(mP2PUid);
        if (mIpCamera != null) {
            mIpCamera.addEventCallback(this);
            mCoverView.showLoading();
            // The answer comes back asynchronously through onP2PMediaEvent.
            mIpCamera.getEventFileList(mPath, mType);
        } else {
            mTxtEmpty.setText(R.string.event_no_record);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIpCamera != null) {
            // Stops callbacks while paused. mIpCamera is kept only for this check.
            mIpCamera.removeEventCallback(this);
        }
    }

    @Override
    public void onNewVideoFrame(String uid, AVFrame frame) {
    }

    @Override
    public void onNewAudioFrame(String uid, AVFrame frame) {
    }

    /**
     * Runs on a camera thread; the list is filled on the main thread.
     */
    @Override
    public void onP2PMediaEvent(String uid, int eventType, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args) {
        // Only event 974 with a response is handled; every other event is ignored.
        if (eventType != 974 || resp == null) {
            return;
        }
        // The cast relies on event 974 carrying a file-list response.
        final AVIOCTRLDEFs.SMsgAVIoctrlGetEventFileListResp fileResp = (AVIOCTRLDEFs.SMsgAVIoctrlGetEventFileListResp) resp;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once the view is gone, the result is dropped and no views are touched.
                if (getView() == null) {
                    return;
                }
                // Cleared first, so a non-zero result or a null file_list leaves the list empty.
                mFiles.clear();
                if (fileResp.result == 0 && fileResp.file_list != null) {
                    mFiles.addAll(Arrays.asList(fileResp.file_list));
                }
                mAdapter.notifyDataSetChanged();
                // The no-record text matters only when the list is empty; otherwise the rows hide
                // the empty view.
                if (mFiles.isEmpty()) {
                    mTxtEmpty.setText(R.string.event_no_record);
                }
                mCoverView.hide();
            }
        });
    }
}
