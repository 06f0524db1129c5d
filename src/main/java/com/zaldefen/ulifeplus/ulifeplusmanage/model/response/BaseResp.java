package com.zaldefen.ulifeplus.ulifeplusmanage.model.response;

/**
 * Common part of every server reply; resultCode is one of DevAndUserManager.ULIFE20_*.
 */
public class BaseResp {
    private int resultCode;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
