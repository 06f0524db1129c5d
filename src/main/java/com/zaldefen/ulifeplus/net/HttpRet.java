package com.zaldefen.ulifeplus.net;

/**
 * Result of an HTTP request: the status code (-1 when the request failed) and the body text
 * (the exception message on failure).
 */
public class HttpRet {
    public int code;
    public String content;

    public HttpRet(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public boolean isOk() {
        return code == 200;
    }
}
