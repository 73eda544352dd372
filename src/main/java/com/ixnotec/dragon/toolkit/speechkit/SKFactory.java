package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

/**
 * Creates the speech objects of this package over a {@link CloudServices}.
 */
public final class SKFactory {
    private SKFactory() {
    }

    /**
     * A single-use recognizer of the microphone, or of a 16 kHz PCM file when a path is given.
     *
     * @param endPointerType one of {@link SKCloudRecognizer.EndPointerTypes}
     */
    public static SKCloudRecognizer createCloudRecognizer(CloudServices cloud, RecogSpec recogSpec, int endPointerType,
                                                          String pcmFilePath, boolean loopPcmFile,
                                                          SKCloudRecognizer.Listener listener) {
        Checker.checkArgForNull("cloud", cloud);
        Checker.checkArgForNull("recogSpec", recogSpec);
        Checker.checkArgForNull("listener", listener);
        return new SKCloudRecognizer(cloud, recogSpec, endPointerType, pcmFilePath, loopPcmFile, listener);
    }

    /** A vocalizer playing cloud speech on the speaker; the config must be the one the cloud services use. */
    public static SKCloudVocalizer createCloudVocalizer(CloudServices cloud, CloudConfig config,
                                                        SKCloudVocalizer.Listener listener) {
        Checker.checkArgForNull("cloud", cloud);
        Checker.checkArgForNull("config", config);
        return new SKCloudVocalizer(cloud, config, listener);
    }

    /** A prompt speaking the text with a local vocalizer. */
    public static SKPrompt createVocalizerPrompt(Vocalizer vocalizer, String text) {
        Checker.checkArgForNull("vocalizer", vocalizer);
        Checker.checkStringArgForNullOrEmpty("text", text);
        return new SKPrompt.VocalizerAudio(vocalizer, text);
    }
}
