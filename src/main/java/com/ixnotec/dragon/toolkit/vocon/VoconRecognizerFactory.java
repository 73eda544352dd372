package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * Creates Vocon recognizers.
 */
public final class VoconRecognizerFactory {
    private VoconRecognizerFactory() {
    }

    /**
     * @param fileManager Where the engine finds its models, data and contexts, and keeps its state and adaptation.
     */
    public static VoconRecognizer createVoconRecognizer(FileManager fileManager) {
        return new VoconRecognizerImpl(new NativeVoconImpl(fileManager));
    }
}
