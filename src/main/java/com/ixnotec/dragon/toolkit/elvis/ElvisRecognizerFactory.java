package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * Creates Elvis recognizers (native library dmt_elvis).
 */
public final class ElvisRecognizerFactory {
    private ElvisRecognizerFactory() {
    }

    /**
     * @param fileManager Where the engine finds its models and keeps its grammars, adaptation and logs.
     */
    public static ElvisRecognizer createElvisRecognizer(FileManager fileManager) {
        return new ElvisRecognizer(new NativeElvisImpl(fileManager));
    }
}
