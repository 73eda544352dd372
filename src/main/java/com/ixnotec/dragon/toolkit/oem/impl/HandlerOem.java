/*
 * Wraps an Android Handler behind NMTHandler so tasks can be posted, delayed, cancelled or run on
 * a chosen looper thread. The handler is supplied by the caller, built on the main looper, or
 * built on the looper of the constructing thread, and it is fixed after construction.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * OEM-native implementation of the NMTHandler interface.
 */
public class HandlerOem implements NMTHandler {

    private final android.os.Handler _handler;

    public HandlerOem() {
        // Delegates with false, so the handler binds to the looper of the thread that runs this
        // constructor.
        this(false);
    }

    public HandlerOem(Object handler) {
        Checker.checkState(handler, (handler instanceof android.os.Handler),  "HandlerOem is expecting android.os.Handler in constructor");
        _handler = (android.os.Handler)handler;
    }

    /**
     * With true the handler targets the main thread, whichever thread calls this constructor.
     */
    public HandlerOem(boolean isMainThreadLooper) {
        if (isMainThreadLooper) {
            _handler = new android.os.Handler(Looper.getMainLooper());
        } else {
            _handler = new android.os.Handler();
        }
    }

    @Override
    public boolean post(Runnable runnable) {
        if (_handler != null) {
            return _handler.post(runnable);
        }
        return false;
    }

    @Override
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        if (_handler != null) {
            return _handler.postDelayed(runnable, delayMillis);
        }
        return false;
    }

    @Override
    public void removeCallbacks(Runnable runnable) {
        if (_handler != null) {
            _handler.removeCallbacks(runnable);
        }
    }

    @Override
    public boolean postToLooper(Runnable runnable) {
        // on the handler's own looper the task runs at once, from any other thread it is posted there
        if (Looper.myLooper() != _handler.getLooper()) {
            return _handler.post(runnable);
        }
        // Running inline makes the call synchronous, so the task has already finished when true is
        // returned.
        runnable.run();
        return true;
    }

    @Override
    public Object getNativeHandler() {
        return _handler;
    }
}
