package com.zaldefen.ulifeplus.net.cyulife;

/**
 * Result of a CyuLifeApi call, delivered on the main thread.
 */
public interface GosgamCallBack<T> {
    void onSuccess(T t);

    void onFail(String err);
}
