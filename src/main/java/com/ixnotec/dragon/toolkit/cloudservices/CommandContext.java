package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * The channel of one running {@link Transaction} to the server. Each send throws if the connection can't take it.
 */
public interface CommandContext {
    void sendCommand(String command, Data.Dictionary settings) throws Exception;

    void sendDataParam(String key, Data.Dictionary value) throws Exception;

    /** Announces an audio parameter; its audio follows through {@link #sendAudioForParam}. */
    void sendAudioParam(String key) throws Exception;

    /** Sends a chunk of encoded audio (or none) of the parameter; {@code last} ends its stream. */
    void sendAudioForParam(String key, AudioChunk chunk, boolean last) throws Exception;

    /** No more parameters come: the server answers with the final result. */
    void endCommand() throws Exception;

    /** Stops the command on the server; no answer comes for it any more. */
    void cancel();
}
