package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;

/**
 * Passes PCM audio through unchanged and reports each chunk's level, and whether it stands out from the background
 * (the quietest level heard so far, slowly forgotten) as speech.
 */
public class AudioEnergyCalculatorPipe extends ChunkQueuePipe<AudioChunk, AudioChunk> {
    /** How far above the background a frame must be to count as speech, in dB. */
    static final double SPEECH_MARGIN_DB = 12;
    /** The lowest energy that counts as speech, in dB. */
    static final double SPEECH_FLOOR_DB = 30;

    private final AudioEnergyListener _listener;
    private double _background = Double.NaN;
    private AudioType _audioType = AudioType.PCM_16k;

    public AudioEnergyCalculatorPipe(AudioEnergyListener listener) {
        _listener = listener;
    }

    /** The mean energy of the samples in dB (0 for silence, about 90 at full scale). */
    static double energyDb(short[] samples, int offset, int length) {
        double sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum += (double) samples[i] * samples[i];
        }
        return 10 * Math.log10(1 + (length == 0 ? 0 : sum / length));
    }

    /**
     * Tells whether a frame is speech: loud enough and well above the background level, which the quieter frames
     * pull along (at once when quieter still, over about historyLength frames otherwise); speech leaves it as it is.
     */
    static boolean isSpeech(double energyDb, double[] background, int historyLength) {
        if (Double.isNaN(background[0]) || energyDb < background[0]) {
            background[0] = energyDb;
        }
        boolean speech = energyDb > SPEECH_FLOOR_DB && energyDb > background[0] + SPEECH_MARGIN_DB;
        if (!speech) {
            background[0] += (energyDb - background[0]) / Math.max(1, historyLength);
        }
        return speech;
    }

    @Override
    protected void process(AudioChunk chunk, List<AudioChunk> output) {
        _audioType = chunk.audioType;
        output.add(chunk);
        int peak = 0;
        for (short s : chunk.audioShorts) {
            peak = Math.max(peak, Math.abs(s));
        }
        double[] background = {_background};
        boolean speech = isSpeech(energyDb(chunk.audioShorts, 0, chunk.audioShorts.length), background, 50);
        _background = background[0];
        if (_listener != null) {
            _listener.onEnergyLevelAvailable((float) (20 * Math.log10(Math.max(1, peak))), speech);
        }
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }
}
