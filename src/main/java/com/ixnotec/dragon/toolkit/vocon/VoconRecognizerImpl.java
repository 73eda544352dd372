package com.ixnotec.dragon.toolkit.vocon;

import android.os.HandlerThread;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

/**
 * The Vocon recognizer, working on a thread of its own.
 */
public final class VoconRecognizerImpl extends VoconRecognizerBase {

    VoconRecognizerImpl(NativeVocon nativeVocon) {
        super(nativeVocon, null);
    }

    @Override
    protected NMTHandler getWorkerThreadHandler() {
        // Runs inside the base constructor: no field of this class is set yet.
        HandlerThread thread = new HandlerThread("Vocon");
        thread.start();
        return new HandlerOem(new android.os.Handler(thread.getLooper()));
    }
}
