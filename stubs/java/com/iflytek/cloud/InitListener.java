package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK's init listener (the SDK can't be had here): told once, on the main thread,
 * whether an engine could start (0) or not (an error code).
 */
public interface InitListener {
    void onInit(int code);
}
