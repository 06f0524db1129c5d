/*
 * Each public call builds its URL from the static host and key, runs it through
 * HttpUtils.doGetAsync, parses the body with fastjson into the requested class and reports to the
 * GosgamCallBack on the main thread. init must run before any request. onSuccess gets any parsed
 * answer whatever its "ret", so callers check getRet themselves.
 */
package com.zaldefen.ulifeplus.net.cyulife;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.zaldefen.ulifeplus.net.HttpRet;
import com.zaldefen.ulifeplus.net.HttpUtils;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeBaseResponse;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeGetCameraListResponse;

/**
 * eLife (CyuLife) cloud: camera list, add camera and camera authorisation for one secret key.
 * Requests are HTTP GETs under the host given to init; answers are JSON with "ret" (0 = OK).
 */
public class CyuLifeApi {

    /**
     * Static and shared by every call; init(null, null) clears both.
     */
    private static String sHost;
    private static String sSecretKey;

    public static void init(String host, String secretKey) {
        sHost = host;
        sSecretKey = secretKey;
    }

    public static void queryCameraList(GosgamCallBack<CyuLifeGetCameraListResponse> cb) {
        get(url("/api/camera/list"), CyuLifeGetCameraListResponse.class, cb);
    }

    /**
     * url already ends with "?secretKey=...", so extra parameters are appended with "&" and
     * escaped with Uri.encode.
     */
    public static void addCamera(String uid, String name, GosgamCallBack<CyuLifeBaseResponse> cb) {
        get(url("/api/camera/add") + "&id=" + Uri.encode(uid) + "&name=" + Uri.encode(name),
                CyuLifeBaseResponse.class, cb);
    }

    public static void authCamera(String uid, GosgamCallBack<CyuLifeBaseResponse> cb) {
        get(url("/api/camera/auth") + "&id=" + Uri.encode(uid), CyuLifeBaseResponse.class, cb);
    }

    private static String url(String path) {
        String host = sHost;
        if (host != null && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host + path + "?secretKey=" + Uri.encode(sSecretKey);
    }

    /**
     * cb must be non-null; it is called without a check.
     */
    private static <T> void get(String url, final Class<T> clazz, final GosgamCallBack<T> cb) {
        HttpUtils.doGetAsync(url, new NetCallback() {
            @Override
            public void onResult(HttpRet ret) {
                if (!ret.isOk()) {
                    // A transport failure (code -1) passes on the exception message; any other
                    // non-200 status becomes text such as "HTTP 500".
                    cb.onFail(ret.code == -1 ? ret.content : "HTTP " + ret.code);
                    return;
                }
                T resp;
                try {
                    // Malformed JSON surfaces as a RuntimeException from fastjson and is reported
                    // through onFail.
                    resp = JSON.parseObject(ret.content, clazz);
                } catch (RuntimeException e) {
                    cb.onFail(e.getMessage());
                    return;
                }
                // A null parse result is reported as "empty response" rather than passed to
                // onSuccess.
                if (resp == null) {
                    cb.onFail("empty response");
                } else {
                    cb.onSuccess(resp);
                }
            }
        });
    }
}
