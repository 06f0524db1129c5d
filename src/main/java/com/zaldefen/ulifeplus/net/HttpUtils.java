/*
 * Performs plain HTTP GETs over HttpURLConnection, either blocking through doGet or on a fresh
 * thread through doGetAsync, which posts the result back to the main looper. doGet never throws: a
 * transport or parsing failure becomes an HttpRet with code -1 and the exception message, and any
 * reply status, errors included, comes back with its body. readAll drains and closes the stream
 * that doGet picks.
 */
package com.zaldefen.ulifeplus.net;

import android.os.Handler;
import android.os.Looper;

import com.zaldefen.ulifeplus.net.cyulife.NetCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET over HttpURLConnection.
 */
public class HttpUtils {

    /**
     * Used for both the connect and the read timeout, so a stalled server ends the request with
     * code -1 after about 10 s per phase.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    /**
     * Runs the GET on a new thread and hands the result to the callback on the main thread.
     */
    public static void doGetAsync(final String url, final NetCallback cb) {
        // Bound to the main looper rather than the caller's, so the callback runs on the main
        // thread whichever thread calls doGetAsync.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The thread name "http-get" is what ElifeModeTest.waitForCloud watches to know that all
        // requests have finished, so renaming it breaks that wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpRet ret = doGet(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the request still runs and its result is dropped.
                        if (cb != null) {
                            cb.onResult(ret);
                        }
                    }
                });
            }
        }, "http-get").start();
    }

    /**
     * Blocking GET: status code and UTF-8 body, or code -1 and the exception message.
     */
    static HttpRet doGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            // For codes of 400 or more the body is read from the error stream; a null stream gives
            // an empty body instead of an exception.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new HttpRet(code, in == null ? "" : readAll(in));
        } catch (Exception e) {
            // getMessage may be null, so content can be null on failure.
            return new HttpRet(-1, e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Decoding only after every byte is collected keeps a multi-byte UTF-8 character
            // intact even when it is split across two 4096-byte reads.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
