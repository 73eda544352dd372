package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.ArrayList;
import java.util.List;

/**
 * Enrollment options: noise files (raw 16-bit PCM, names the file manager finds), one of which is mixed into each
 * enrolled segment at the degradation level (dB below the speech), so that the voiceprint also knows the speaker in
 * that noise.
 */
public class EnrollParam {
    private final List<String> _noisyFiles;
    private final int _degradationLevel;

    private EnrollParam(Builder b) {
        _noisyFiles = new ReadOnlyList<String>(new ArrayList<String>(b._noisyFiles));
        _degradationLevel = b._degradationLevel;
    }

    public List<String> getNoisyFiles() {
        return _noisyFiles;
    }

    public int getDegradationLevel() {
        return _degradationLevel;
    }

    public static class Builder {
        private final List<String> _noisyFiles = new ArrayList<String>();
        private int _degradationLevel = 10;

        public Builder addNoisyFile(String fileName) {
            Checker.checkStringArgForNullOrEmpty("fileName", fileName);
            _noisyFiles.add(fileName);
            return this;
        }

        public Builder setDegradationLevel(int db) {
            _degradationLevel = db;
            return this;
        }

        public EnrollParam build() {
            return new EnrollParam(this);
        }
    }
}
