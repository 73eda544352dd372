package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud recognition request: the command with its settings, the parameters sent first, the name of the audio
 * parameter, and the parameters sent once the audio is complete ({@link #getDelayedParams()}).
 */
public class RecogSpec {
    public static final int DEFAULT_TIMEOUT_MS = 60000;

    private final String _command;
    private final Data.Dictionary _settings;
    private final String _audioParamName;
    private final int _timeoutMs;
    private final List<DataParam> _params = new ArrayList<DataParam>();

    public RecogSpec(String command, Data.Dictionary settings, String audioParamName) {
        this(command, settings, audioParamName, DEFAULT_TIMEOUT_MS);
    }

    public RecogSpec(String command, Data.Dictionary settings, String audioParamName, int timeoutMs) {
        Checker.checkStringArgForNullOrEmpty("command", command);
        Checker.checkStringArgForNullOrEmpty("audioParamName", audioParamName);
        _command = command;
        _settings = settings;
        _audioParamName = audioParamName;
        _timeoutMs = timeoutMs;
    }

    public void addParam(DataParam param) {
        Checker.checkArgForNull("param", param);
        _params.add(param);
    }

    public String getCommand() {
        return _command;
    }

    public Data.Dictionary getSettings() {
        return _settings;
    }

    public String getAudioParamName() {
        return _audioParamName;
    }

    public int getTimeout() {
        return _timeoutMs;
    }

    /** The parameters sent before the audio. */
    public List<DataParam> getParams() {
        return _params;
    }

    /** The parameters sent after the audio; null when they can't be made. */
    public List<DataParam> getDelayedParams() {
        return new ArrayList<DataParam>(0);
    }
}
