/*
 * Shows the user's cameras in a pull-to-refresh list and keeps that list in step with a remote
 * device list, the local database and AppLocal. The first display and each swipe choose a source:
 * the eLife camera query, the account device list from UlifeplusApi (whose success leads to
 * reloadUlifeDevices), or the devices the activity already holds. The reload methods merge server
 * entries with the adapter's current list so that push flags carry over. They then rewrite the
 * user's database rows and pass the result to AppLocal.refreshDevices and the adapter. Tapping a
 * row reconnects if needed and opens PlayerActivity; in the eLife case a camera authorization
 * comes first.
 */
package com.zaldefen.ulifeplus.fragment;

import android.content.Intent;
import android.goscam.dbg.dbg;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.view.FloatingActionButton;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.FragmentBase;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.dialog.DevicePickerDialog;
import com.zaldefen.ulifeplus.listener.MainPageViewClickListener;
import com.zaldefen.ulifeplus.net.DeviceWakenApi;
import com.zaldefen.ulifeplus.net.cyulife.CyuLifeApi;
import com.zaldefen.ulifeplus.net.cyulife.GosgamCallBack;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeBaseResponse;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeCamera;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeGetCameraListResponse;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;
import com.zaldefen.ulifeplus.ulifeplusmanage.UlifeplusApi;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.UlifeplusDevice;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.GetDevListResp;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 类说明：设备列表Fragment
 */
public class DeviceListFragment extends FragmentBase<ActivityBase>
        implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Receives the floating add-device button click. It is set through setViewClickListener and
     * may stay null, in which case the click is dropped.
     */
    private MainPageViewClickListener mViewClickListener;
    /**
     * Created once in onViewCreated and kept if the view is rebuilt. Its current list is the old
     * list that the reload methods merge against.
     */
    private DevicePickerDialog.DeviceAdapter<ActivityBase> mAdapter;
    private ListView mListView;
    private SwipeRefreshLayout mRefresh;
    /**
     * The thread started by the latest swipe; onRefresh interrupts the previous one before
     * replacing it.
     */
    private Thread mRefreshThread;
    /**
     * 刷新事件，列表下拉统一调用此方法获取设备列表更新界面
     */
    private Runnable mRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            // With no activity there is nothing to load from, so only the spinner is stopped.
            if (getBaseActivity() == null) {
                send(new Runnable() {

                    @Override
                    public void run() {
                        mRefresh.setRefreshing(false);
                    }
                });
                return;
            }
            // This runs on "refreshThread-list". All UI and list work is posted with send(). From
            // eLife the cloud list is reloaded, followed by the wake-state probe; otherwise
            // loadPublicVerDevices asks the server (with user management) or shows the stored list.
            if (mAppLocal.isFromElife()) {
                send(new Runnable() {
                    @Override
                    public void run() {
                        reloadDeviceList(false);
                        if (mAdapter != null) {
                            refreshDevWakeState(mAdapter.getDevices());
                        }
                    }
                });
            } else if (!AppLocal.isCyuLifeSingle()) {
                send(new Runnable() {
                    @Override
                    public void run() {
                        loadPublicVerDevices();
                    }
                });
            }
        }

        /**
         * 兼容非定制版
         */
        private void loadPublicVerDevices() {
            // With user management on, the account list is requested from the server. Otherwise
            // the activity's stored devices are shown after reconnects are started for the
            // disconnected ones.
            boolean hasUserManager = getResources().getBoolean(R.bool.hasUserManager);
            if (hasUserManager && !AppLocal.isCyuLifeSingle()) {
                try {
                    UlifeplusApi.getInstance().getDevlist(new RequestCallBack() {
                        @Override
                        public void onSuccess(Object obj) {
                            // Both callbacks stop the spinner, but only a success result code
                            // leads to reloadUlifeDevices, which rebuilds the list.
                            mRefresh.setRefreshing(false);
                            if (obj != null) {
                                GetDevListResp resp = (GetDevListResp) obj;
                                if (resp != null && resp.getResultCode() == DevAndUserManager.ULIFE20_SUCCESS) {
                                    reloadUlifeDevices();
                                }
                            }
                        }

                        @Override
                        public void onFailed(String msg) {
                            mRefresh.setRefreshing(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The spinner stays on until the server's answer, or its failure, arrives.
                mRefresh.setRefreshing(true);
            } else {
                final List<Device> devices = getBaseActivity().getDevices(false);
                // The count only decides the delay. For example, three devices with one
                // disconnected give a count of 1, so the adapter update waits 1000 ms after
                // forceReconnect; with none disconnected the update is posted at once.
                int disconnectedCount = 0;
                for (int i = 0; i < devices.size(); i++) {
                    Device device = devices.get(i);
                    if (!device.isConnnected) {
                        AppLocal.forceReconnect(device.uid);
                        disconnectedCount++;
                    }
                }
                if (disconnectedCount > 0) {
                    sendDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dbg.d("morgan&& loadPublicVerDevices0:" + devices.size());
                            mAdapter.update(devices);
                            mRefresh.setRefreshing(false);
                        }
                    }, 1000);
                } else {
                    send(new Runnable() {
                        @Override
                        public void run() {
                            dbg.d("morgan&& loadPublicVerDevices:" + devices.size());
                            mAdapter.update(devices);
                            mRefresh.setRefreshing(false);
                        }
                    });
                }
            }
        }
    };

    /**
     * 重新加载云监控设备列表
     */
    public void reloadAncDevices() {
        // No network call is made here: the server list is read from DevAndUserManager and merged
        // with the adapter's list. The merged list then replaces both this user's database rows
        // and the adapter's list.
        if (mAdapter == null) {
            return;
        }
        mRefresh.setRefreshing(false);
        List<UlifeplusDevice> serverDevices = DevAndUserManager.getInstance().getUlifeplusDevices();
        CopyOnWriteArrayList<Device> newDeviceList = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Device> oldDeviceList = mAdapter.getDevices();
        final String loginedUser = getBaseActivity().getUser_2();
        // Rows for this user are removed before the empty check, so with an empty server list the
        // database ends up empty and the adapter is emptied with it.
        getBaseActivity().getDbHelper().removeDevices(loginedUser);
        if (serverDevices == null || serverDevices.size() == 0) {
            AppLocal.refreshDevices(newDeviceList, mDbHelper, true);
            mAdapter.update(newDeviceList);
            return;
        }
        // First load with an empty adapter: every server device is treated as new and push is
        // turned on. The owner column gets the logged-in user only when getUserRight() is 0.
        if (oldDeviceList == null || oldDeviceList.size() == 0) {
            for (UlifeplusDevice serverDevice : serverDevices) {
                Device device = new Device(loginedUser, serverDevice);
                String owner = "[ZALDEFEN-Ulifeplus-device]";
                if (serverDevice.getUserRight() == 0) {
                    //表示用户权限最高
                    owner = loginedUser;
                }
                device.pushEnable = true;
                newDeviceList.add(device);
                getBaseActivity().getDbHelper().addDevice(loginedUser, device.uid, device.name, owner);
            }
        } else {
            // Each server device is matched by uid against the adapter's list, and a match keeps
            // its old push flag. Devices missing from the server are dropped, since only server
            // entries are added.
            for (UlifeplusDevice serverDevice : serverDevices) {
                Device device = new Device(loginedUser, serverDevice);
                device.pushEnable = true;
                for (Device oldDevice : oldDeviceList) {
                    if (device.uid.equals(oldDevice.uid)) {
                        // When the names differ, the local name wins and ownership is set from
                        // getUserRight. For example, server name "Cam A" against local "Door" for
                        // the same uid keeps "Door".
                        if (!device.name.equals(oldDevice.name)) {
                            if (serverDevice.getUserRight() == 0) {
                                device.setOwner(true);
                            } else {
                                device.setOwner(false);
                            }
                            device.setName(oldDevice.name);
                        }
                        //刷新界面时续上上一次的推送状态
                        device.pushEnable = oldDevice.pushEnable;
                        // Uids are treated as unique, so the first match ends the search.
                        break;
                    }
                }
                newDeviceList.add(device);
                // The owner column stores the logged-in user for owned devices and the fixed
                // marker "[ZALDEFEN-Ulifeplus-device]" otherwise, the same rule the first-load
                // branch applies.
                getBaseActivity().getDbHelper().addDevice(loginedUser, device.uid, device.name, device.isOwner() ? loginedUser : "[ZALDEFEN-Ulifeplus-device]", device.pushEnable);
            }
        }
        // The merged list goes to AppLocal.refreshDevices together with mDbHelper before the
        // adapter shows it.
        AppLocal.refreshDevices(newDeviceList, mDbHelper, true);
        dbg.d("morgan&& reloadAncDevices:" + newDeviceList.size());
        mAdapter.update(newDeviceList);
        // The wake-state probe runs only in builds where is_voox is true.
        if (getResources().getBoolean(R.bool.is_voox)) {
            //更新摄像机许唤醒状态
            refreshDevWakeState(newDeviceList);
        }
    }

    /**
     * 重新加载云监控设备列表
     */
    public void reloadUlifeDevices() {
        // Works like reloadAncDevices and runs after a successful getDevlist. It differs in two
        // ways: ownership is set on every uid match, not only when the names differ, and the
        // server's name is kept.
        if (mAdapter == null) {
            return;
        }
        mRefresh.setRefreshing(false);
        List<UlifeplusDevice> serverDevices = DevAndUserManager.getInstance().getUlifeplusDevices();
        CopyOnWriteArrayList<Device> newDeviceList = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<Device> oldDeviceList = mAdapter.getDevices();
        //获取当前登录的账号
        if (getBaseActivity() == null){
            return;
        }
        final String loginedUser = getBaseActivity().getUser_2();
        getBaseActivity().getDbHelper().removeDevices(loginedUser);
        // An empty server list leaves both the user's database rows and the adapter empty.
        if (serverDevices == null || serverDevices.size() == 0) {
            getBaseActivity().getDbHelper().removeDevices(loginedUser);
            AppLocal.refreshDevices(newDeviceList, mDbHelper, true);
            mAdapter.update(newDeviceList);
        } else {
            if (oldDeviceList == null || oldDeviceList.size() == 0) {
                for (UlifeplusDevice serverDevice : serverDevices) {
                    Device device = new Device(loginedUser, serverDevice);
                    String owner = "[ZALDEFEN-Ulifeplus-device]";
                    if (serverDevice.getUserRight() == 0) {
                        //表示用户权限最高
                        owner = loginedUser;
                    }
                    device.pushEnable = true;
                    newDeviceList.add(device);
                    getBaseActivity().getDbHelper().addDevice(loginedUser, device.uid, device.name, owner);
                }
            } else {
                for (UlifeplusDevice serverDevice : serverDevices) {
                    Device device = new Device(loginedUser, serverDevice);
                    device.pushEnable = true;
                    for (Device oldDevice : oldDeviceList) {
                        if (device.uid.equals(oldDevice.uid)) {
                            // Right 0 makes the device owned, so its row stores the logged-in
                            // user. Any other value stores the fixed marker string instead.
                            if (serverDevice.getUserRight() == 0) {
                                device.setOwner(true);
                            } else {
                                device.setOwner(false);
                            }
                            //刷新界面时续上上一次的推送状态
                            device.pushEnable = oldDevice.pushEnable;
                            break;
                        }
                    }
                    newDeviceList.add(device);
                    getBaseActivity().getDbHelper().addDevice(loginedUser, device.uid, device.name, device.isOwner() ? loginedUser : "[ZALDEFEN-Ulifeplus-device]", device.pushEnable);
                }
            }

            AppLocal.refreshDevices(newDeviceList, mDbHelper, true);
            dbg.d("morgan&& reloadAncDevices:" + newDeviceList.size());
            // The adapter is updated only after all rows are written, so the screen and the
            // database hold the same set.
            mAdapter.update(newDeviceList);
            if (getResources().getBoolean(R.bool.is_voox)) {
                //更新摄像机许唤醒状态
                refreshDevWakeState(newDeviceList);
            }
        }

    }

    /**
     * Each call starts its own thread, which asks DeviceWakenApi for every device's status. The
     * adapter is not refreshed here, so the flags show up at the next redraw, such as
     * reloadDeviceState.
     */
    public void refreshDevWakeState(final CopyOnWriteArrayList<Device> devices) {
        if (getResources().getBoolean(R.bool.is_voox) && devices != null && devices.size() > 0) {
            new Thread(new Runnable() {
                private DeviceWakenApi mWakenApi;

                @Override
                public void run() {
                    // Each call builds a new Runnable, so each call creates its own
                    // DeviceWakenApi.
                    if (mWakenApi == null) {
                        mWakenApi = new DeviceWakenApi();
                    }
                    for (Device device : devices) {
                        // Null entries are skipped so that one bad slot does not end the loop.
                        if (device == null){
                            continue;
                        }
                        // Only a status of 4 sets the flag; any other answer leaves canWakeUp as
                        // it was.
                        if (mWakenApi.reqDevStatus(device.uid) == 4) {//可以唤醒状态为4
                            device.canWakeUp = true;
                        }
                    }
                }
            }).start();
        }
    }

    public DeviceListFragment() {
    }

    /**
     * The arguments go through setArguments, so the framework keeps them when it recreates the
     * fragment.
     */
    public static DeviceListFragment newInstance(Bundle args) {
        DeviceListFragment fragment = new DeviceListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.fragment_devicelist;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // The adapter is reused when the view is rebuilt, so the list it holds survives.
        if (mAdapter == null) {
            mAdapter = new DevicePickerDialog.DeviceAdapter<>(getBaseActivity());
        }
        mRefresh = (SwipeRefreshLayout) root.findViewById(R.id.refresh_devicelist);
        mListView = (ListView) root.findViewById(R.id.list_devices);
        mListView.setEmptyView(root.findViewById(R.id.emptyview));
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        FloatingActionButton btn = (FloatingActionButton) root.findViewById(R.id.btn_float_adddev);
        // The fragment handles the button itself in onClick.
        btn.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);
        // On first display the account list is requested from the server as well as shown from the
        // stored devices.
        reloadDeviceList(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // The Handler is created on the main thread during onResume, so reloadDeviceState runs
            // there 1000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadDeviceState();
                }
            }, 1000);
        }
    }

    /**
     * 清除设备列表
     */
    public void clearDeviceList() {
        if (mAdapter != null) {
            dbg.d("morgan&& clearDeviceList:");
            // Only the adapter is emptied; database rows and AppLocal are untouched.
            mAdapter.update(Collections.<Device>emptyList());
        }
    }

    /**
     * 重新加载设备列表
     *
     * @param needLoadNet 是否从网络重新获取设备列表
     */
    public void reloadDeviceList(boolean needLoadNet) {
        // getBaseActivity() is used here without a null check.
        AppLocal app = (AppLocal) getBaseActivity().getApplication();
        if (app.isFromElife()) {
            // The stored list is shown at once and is replaced only if the camera query succeeds.
            mAdapter.update(getBaseActivity().getDevices(true));
            CyuLifeApi.queryCameraList(new GosgamCallBack<CyuLifeGetCameraListResponse>() {
                @Override
                public void onSuccess(CyuLifeGetCameraListResponse t) {
                    // A ret of 0 means success. Any other value keeps the stored list and only
                    // stops the spinner.
                    if (t.getRet() == 0) {
                        List<CyuLifeCamera> camera_list = t.getCamera_list();
                        CopyOnWriteArrayList<Device> devices = new CopyOnWriteArrayList<>();
                        for (CyuLifeCamera camera : camera_list) {
                            Device device = camera2Device(camera);
                            if (device != null) {
                                devices.add(device);
                                // Every eLife camera is saved with the logged-in user as its
                                // owner.
                                getBaseActivity().getDbHelper().addDevice(getBaseActivity().getUser_2(), device.uid, device.name, getBaseActivity().getUser_2());
                            }
                        }
                        AppLocal.refreshDevices(devices, mDbHelper, true);
                        mAdapter.update(devices);
                    }
                    if (mRefresh != null) {
                        mRefresh.setRefreshing(false);
                    }
                }

                @Override
                public void onFail(String errMsg) {
                    dbg.e("queryCameraList failed:" + errMsg);
                    if (mRefresh != null) {
                        mRefresh.setRefreshing(false);
                    }
                }
            });
        } else if (getBaseActivity() != null && !AppLocal.isCyuLifeSingle()) {
            // In both branches the stored list is shown immediately. A successful server answer
            // later replaces it through reloadUlifeDevices, and a failure leaves it as it is.
            if (needLoadNet) {
                //重新获取账号下的设备
                try {
                    UlifeplusApi.getInstance().getDevlist(new RequestCallBack() {
                        @Override
                        public void onSuccess(Object obj) {
                            if (obj != null) {
                                GetDevListResp resp = (GetDevListResp) obj;
                                if (resp != null && resp.getResultCode() == DevAndUserManager.ULIFE20_SUCCESS) {
                                    reloadUlifeDevices();
                                }
                            }


                        }

                        @Override
                        public void onFailed(String msg) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a network load nothing else will stop the spinner, so it is stopped
                // here.
                if (mRefresh != null) {
                    mRefresh.setRefreshing(false);
                }
            }
            dbg.d("morgan&& reloadDeviceList:" + getBaseActivity().getDevices(true).size());
            mAdapter.update(getBaseActivity().getDevices(true));
        }
    }

    /**
     * Returns null for a null camera or when there is no activity. The user field is set only when
     * the logged-in user is non-empty.
     */
    private Device camera2Device(CyuLifeCamera camera) {
        if (camera == null) {
            dbg.e("Get no device from elife-clound");
            return null;
        }
        Device device = new Device(camera.getId(), camera.getName());
        if (getBaseActivity() == null) {
            device = null;
        } else {
            if (!TextUtils.isEmpty(getBaseActivity().getUser_2())) {
                device.user = getBaseActivity().getUser_2();
            }
        }
        return device;
    }

    /**
     * refresh() updates the adapter's data, and invalidateViews() redraws the visible rows with
     * it.
     */
    public void reloadDeviceState() {
        if (getBaseActivity() == null) {
            return;
        }
        mAdapter.refresh();
        mListView.invalidateViews();
    }


    @Override
    public void onRefresh() {
        // The spinner shows at once. interrupt() only flags the old thread, and the new thread is
        // started either way.
        mRefresh.setRefreshing(true);
        if (mRefreshThread != null) {
            mRefreshThread.interrupt();
            mRefreshThread = null;
        }
        mRefreshThread = new Thread(mRefreshRunnable, "refreshThread-list");
        mRefreshThread.start();
    }

    @Override
    public void onClick(View v) {
        // Clicks after the activity starts finishing are ignored. Only the add-device button is
        // routed, and it passes no data.
        if (!isFinishing()) {
            int id = v.getId();
            if (R.id.btn_float_adddev == id) {
                if (mViewClickListener != null) {
                    mViewClickListener.onViewClick(id, null);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A disconnected or timed-out device gets a reconnect request before the offline check, so
        // it is requested even for a device that is then refused as offline.
        final Device device = (Device) mAdapter.getItem(position);
        TutkCamera ipc = AppLocal.getIpCamera(device.uid);
        if (!ipc.isConnnected() || AppLocal.isTutkTimeout(device.uid)) {
            //	重新连接
            AppLocal.forceReconnect(device.uid);
        }
        if (ipc.isOffline()) {// 设备不在线禁止入场
            return;
        }
        // eLife builds must authorize the camera before playing; other builds go straight to the
        // player.
        if (mAppLocal.isFromElife()) {
            authCyuLifeDevice(device);
        } else {
            toPlayerActivity(device);
        }

    }

    /**
     * User, uid and device name are passed as extras under these keys.
     */
    private void toPlayerActivity(Device device) {
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("extra_user", getBaseActivity().getUser_2());
        intent.putExtra("extra_p2p_uid", device.uid);
        intent.putExtra("extra_device_name", device.name);
        getContext().startActivity(intent);
    }

    private void authCyuLifeDevice(final Device device) {
        //去电精简版要进行授权认证后才能连接摄像机
        if (device != null) {
            String uid = device.uid;
            if (!TextUtils.isEmpty(uid)) {
                // The player opens only when the answer's ret is 0. Other answers do nothing, and
                // a failed call shows a toast.
                CyuLifeApi.authCamera(uid, new GosgamCallBack<CyuLifeBaseResponse>() {
                    @Override
                    public void onSuccess(CyuLifeBaseResponse t) {
                        if (t.getRet() == 0) {
                            dbg.d("auth camera success");
                            toPlayerActivity(device);
                        }
                    }

                    @Override
                    public void onFail(String errMsg) {
                        Toast.makeText(getContext(), "鉴权失败", Toast.LENGTH_SHORT).show();
                        dbg.d("auth camera error,error msg->>>" + errMsg);
                    }
                });
            }
        }
    }

    /**
     * The listener is kept as given; passing null turns the add-device button into a no-op.
     */
    public void setViewClickListener(MainPageViewClickListener mViewClickListener) {
        this.mViewClickListener = mViewClickListener;
    }
}
