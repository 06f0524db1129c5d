package com.zaldefen.ulifeplus.ulifeplusmanage.model;

/**
 * The logged-in account: name, the id the server gave it, and the password used.
 */
public class UlifeplusUserInfo {
    private String userName;
    private String userId;
    private String pwd;

    public UlifeplusUserInfo(String userName, String userId, String pwd) {
        this.userName = userName;
        this.userId = userId;
        this.pwd = pwd;
    }

    public String getUserId() {
        return userId;
    }
}
