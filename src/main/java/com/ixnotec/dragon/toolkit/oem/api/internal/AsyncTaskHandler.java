package com.ixnotec.dragon.toolkit.oem.api.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Runs posted tasks one after the other on its own worker thread.
 */
public class AsyncTaskHandler {
    private final ExecutorService _executor;

    public AsyncTaskHandler() {
        _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "AsyncTaskHandler");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** @return false if the handler has been released */
    public boolean post(Runnable runnable) {
        try {
            _executor.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** Stops the worker thread once the queued tasks are done. */
    public void release() {
        _executor.shutdown();
    }
}
