package com.zaldefen.ulifeplus.db;

import com.zaldefen.ulifeplus.ulifeplusmanage.model.UlifeplusDevice;

/**
 * One camera in a user's list. isConnnected follows the camera's connection state.
 */
public class Device {
    public String uid;
    public String name;
    public String user;
    public boolean pushEnable;
    public boolean canWakeUp;
    public boolean isConnnected;
    private boolean mOwner;

    public Device(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    /**
     * A device from the account server; userRight 0 makes the user its owner.
     */
    public Device(String user, UlifeplusDevice device) {
        this(device.getDevId(), device.getDevName());
        this.user = user;
        mOwner = device.getUserRight() == 0;
    }

    public boolean isOwner() {
        return mOwner;
    }

    public void setOwner(boolean owner) {
        mOwner = owner;
    }

    public void setName(String name) {
        this.name = name;
    }
}
