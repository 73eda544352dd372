/*
 * Reads a whole raw PCM file into memory when recording starts. It then splits the file into 100
 * ms chunks, reports start, every chunk and stop, all before startRecording returns. The chunks
 * stay queued in the base class until a sink takes them. A file that cannot be opened or read
 * makes the start fail, which the base class reports as an error.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Offers the whole of a raw 16-bit little-endian PCM file at once when recording starts, then stops. The audio waits
 * for a sink connected after the start.
 */
public class BurstFileRecorderSource extends RecorderSource<AudioChunk> {
    private static final int CHUNK_MS = 100;

    private final AudioType _audioType;
    private final String _fileName;
    private final FileManager _fileManager;
    private final boolean _absolutePath;

    /**
     * @param fileName the file, a path when absolutePath is set, else a name the file manager opens
     */
    public BurstFileRecorderSource(AudioType audioType, String fileName, FileManager fileManager,
                                   boolean absolutePath) {
        super(null);
        _audioType = audioType;
        _fileName = fileName;
        _fileManager = fileManager;
        _absolutePath = absolutePath;
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    protected boolean startRecordingInternal() {
        byte[] bytes;
        try {
            // A file is opened directly by path when an absolute path is given or there is no file
            // manager. Otherwise the file manager opens it by name.
            InputStream in = _absolutePath || _fileManager == null ? new FileInputStream(_fileName)
                    : _fileManager.openFileForReading(_fileName);
            // The file manager can return null for a missing file. That is logged and counted as a
            // failed start.
            if (in == null) {
                Logger.error(this, "File not found: " + _fileName);
                return false;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            bytes = out.toByteArray();
        } catch (IOException e) {
            Logger.error(this, "Unable to read " + _fileName, e);
            return false;
        }
        handleStarted();
        // Each chunk holds at least one sample. If 100 ms is 1600 samples, a 5000-sample file
        // gives chunks of 1600, 1600, 1600 and 200.
        int chunkSamples = Math.max(1, _audioType.getSampleCount(CHUNK_MS));
        // An odd trailing byte makes no whole sample and is left out.
        int total = bytes.length / 2;
        long timestamp = 0;
        for (int start = 0; start < total; start += chunkSamples) {
            short[] samples = new short[Math.min(chunkSamples, total - start)];
            for (int i = 0; i < samples.length; i++) {
                int b = 2 * (start + i);
                // The low byte is masked so its sign is not extended. The shifted high byte
                // carries the sample's sign.
                samples[i] = (short) ((bytes[b] & 0xff) | (bytes[b + 1] << 8));
            }
            // Timestamps start at zero, and each chunk begins where the one before it ended.
            AudioChunk chunk = new AudioChunk(_audioType, samples, timestamp);
            timestamp = chunk.audioEndTimestamp;
            handleNewAudio(chunk);
        }
        handleStopped();
        return true;
    }

    /**
     * All the work is done in startRecordingInternal, so there is nothing here to stop.
     */
    @Override
    protected void stopRecordingInternal() {
    }
}
