package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A recorded sound in a file of raw 16 kHz 16-bit mono PCM (little-endian): speech to recognize, or an earcon.
 */
public class Audio {
    private final String _path;

    public Audio(String pcmFilePath) {
        _path = pcmFilePath;
    }

    /** A recorder source giving the file's audio at once when it starts recording. */
    public RecorderSource<AudioChunk> getBurstFileRecorderSource() throws FileNotFoundException {
        if (_path == null || !new File(_path).isFile()) {
            throw new FileNotFoundException("No audio file " + _path);
        }
        return new BurstFileRecorderSource(AudioType.PCM_16k, _path, null, true);
    }

    @Override
    public String toString() {
        return _path;
    }
}
