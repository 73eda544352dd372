/*
 * Gives the base class its file manager and a worker handler backed by a freshly started daemon
 * HandlerThread, so engine work runs off the caller's thread.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import android.os.Handler;
import android.os.HandlerThread;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

/**
 * The NVSL identifier: the engine runs on a worker thread of its own.
 */
class NVSLIdentifierImpl extends NVSLIdentifierBase {

    NVSLIdentifierImpl(FileManager fileManager) {
        super(fileManager, null);
    }

    @Override
    protected NMTHandler getWorkerThreadHandler() {
        // Each call starts another thread. As a daemon it does not keep the process alive, and its
        // looper exists only after start().
        HandlerThread thread = new HandlerThread("NVSL");
        thread.setDaemon(true);
        thread.start();
        return new HandlerOem(new Handler(thread.getLooper()));
    }
}
