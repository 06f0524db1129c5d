package com.zaldefen.ulifeplus.net.cyulife;

import com.zaldefen.ulifeplus.net.HttpRet;

/**
 * Result of HttpUtils.doGetAsync, delivered on the main thread.
 */
public interface NetCallback {
    void onResult(HttpRet ret);
}
