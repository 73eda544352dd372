/*
 * Holds what CloudVocalizer.generateTts reads for a speech request: the command, optional options,
 * the name of the text parameter with its input info, and the audio type. The constructor rejects
 * an empty or null command or text parameter name, and a null input info or audio type; options
 * may be null.
 */
package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * A cloud text-to-speech request: the command with its options, the parameter holding the text (its input info),
 * and the type of audio asked for.
 */
public class TtsSpec {
    private final String _command;
    private final Data.Dictionary _options;
    private final String _textParam;
    private final Data.Dictionary _inputInfo;
    private final AudioType _audioType;

    public TtsSpec(String command, Data.Dictionary options, String textParam, Data.Dictionary inputInfo,
                   AudioType audioType) {
        Checker.checkStringArgForNullOrEmpty("command", command);
        Checker.checkStringArgForNullOrEmpty("textParam", textParam);
        Checker.checkArgForNull("inputInfo", inputInfo);
        Checker.checkArgForNull("audioType", audioType);
        _command = command;
        // May be null; generateTts then sends only the codec setting.
        _options = options;
        _textParam = textParam;
        _inputInfo = inputInfo;
        _audioType = audioType;
    }

    public String getCommand() {
        return _command;
    }

    public Data.Dictionary getOptions() {
        return _options;
    }

    public String getTextParam() {
        return _textParam;
    }

    public Data.Dictionary getInputInfo() {
        return _inputInfo;
    }

    public AudioType getAudioType() {
        return _audioType;
    }
}
