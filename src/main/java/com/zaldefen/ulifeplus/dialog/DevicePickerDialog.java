/*
 * Turns a list of Device objects into rows that show each name and a connection state. The state
 * is looked up live from the camera that AppLocal holds for each uid. update copies the incoming
 * list into a fresh CopyOnWriteArrayList and notifies the view. refresh and getView both write
 * isConnnected back into the Device objects themselves, so any caller holding the same instances
 * sees the latest state.
 */
package com.zaldefen.ulifeplus.dialog;

import android.goscam.media.ipc.TutkCamera;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.db.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holder of the device list adapter.
 */
public class DevicePickerDialog {

    /**
     * Rows of the device list: name and the camera's connection state. update() swaps in a new
     * list, so a list obtained from getDevices() earlier is not changed by it.
     */
    public static class DeviceAdapter<T extends ActivityBase> extends BaseAdapter {

        private final T mActivity;
        /**
         * Replaced as a whole by update rather than changed in place. The copy-on-write iterator
         * in refresh works on a snapshot, so it never throws ConcurrentModificationException.
         */
        private CopyOnWriteArrayList<Device> mDevices = new CopyOnWriteArrayList<>();

        public DeviceAdapter(T activity) {
            mActivity = activity;
        }

        public CopyOnWriteArrayList<Device> getDevices() {
            return mDevices;
        }

        public void update(List<Device> devices) {
            // A null list becomes an empty one, so getCount returns 0.
            mDevices = devices == null ? new CopyOnWriteArrayList<Device>()
                    : new CopyOnWriteArrayList<>(devices);
            notifyDataSetChanged();
        }

        /**
         * Re-reads each device's connection state from its camera.
         */
        public void refresh() {
            for (Device device : mDevices) {
                // A uid with no camera counts as not connected.
                TutkCamera camera = AppLocal.getIpCamera(device.uid);
                device.isConnnected = camera != null && camera.isConnnected();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across update.
            return position;
        }

        @Override
        public View getView(int position, View cvt, ViewGroup parent) {
            if (cvt == null) {
                // Inflates only when there is no recycled row to reuse.
                cvt = LayoutInflater.from(mActivity).inflate(R.layout.item_device, parent, false);
            }
            Device device = mDevices.get(position);
            TutkCamera camera = AppLocal.getIpCamera(device.uid);
            device.isConnnected = camera != null && camera.isConnnected();
            int state;
            // Connected shows online. A camera that exists and reports isOffline shows offline.
            // Anything else, including no camera at all, shows connecting.
            if (device.isConnnected) {
                state = R.string.device_state_online;
            } else if (camera != null && camera.isOffline()) {
                state = R.string.device_state_offline;
            } else {
                state = R.string.device_state_connecting;
            }
            ((TextView) cvt.findViewById(R.id.txt_device_name)).setText(device.name);
            ((TextView) cvt.findViewById(R.id.txt_device_state)).setText(state);
            return cvt;
        }
    }
}
