package com.zaldefen.ulifeplus.activity.um;

/**
 * Common parts of the user-management screens.
 */
public class UMActivityBaseImpl {

    /**
     * Which user-management screen an activity is.
     */
    public enum EUMTag {
        Login,
        FindPasswd
    }
}
