package com.zaldefen.ulifeplus.ulifeplusmanage.model.response;

/**
 * Common part of every server reply; resultCode is one of DevAndUserManager.ULIFE20_*.
 */
public class BaseResp {
    private String cmdType;
    private int resultCode;

    public String getCmdType() {
        return cmdType;
    }

    public void setCmdType(String cmdType) {
        this.cmdType = cmdType;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
