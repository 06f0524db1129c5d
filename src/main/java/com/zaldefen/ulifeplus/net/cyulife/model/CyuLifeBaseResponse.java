package com.zaldefen.ulifeplus.net.cyulife.model;

/**
 * eLife cloud answer: "ret" 0 means OK.
 */
public class CyuLifeBaseResponse {
    private int ret;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }
}
