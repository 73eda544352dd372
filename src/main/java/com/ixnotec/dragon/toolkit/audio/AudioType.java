/*
 * Describes audio as an encoding plus a sample rate. It converts between milliseconds and sample
 * counts, and writes itself to JSON and reads itself back under the keys encoding and frequency.
 * fromJSON returns the matching shared constant when one exists, so a parsed PCM_16/16000 is the
 * PCM_16k object itself. Equality and the hash use both fields.
 */
package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The encoding and sample rate of audio.
 */
public class AudioType implements JSONCompliant {
    public enum Encoding {
        UNKNOWN, PCM_16, SPEEX
    }

    public static final AudioType UNKNOWN = new AudioType(Encoding.UNKNOWN, 0);
    public static final AudioType PCM_8k = new AudioType(Encoding.PCM_16, 8000);
    public static final AudioType PCM_16k = new AudioType(Encoding.PCM_16, 16000);
    /** Speex wide band: 16 kHz audio, 20 ms frames. */
    public static final AudioType SPEEX_WB = new AudioType(Encoding.SPEEX, 16000);

    /**
     * The constants that fromJSON checks each parsed type against, in this order.
     */
    private static final AudioType[] KNOWN = {UNKNOWN, PCM_8k, PCM_16k, SPEEX_WB};
    private static final String KEY_ENCODING = "encoding";
    private static final String KEY_FREQUENCY = "frequency";

    public final Encoding encoding;
    /** Samples per second. */
    public final int frequency;

    public AudioType(Encoding encoding, int frequency) {
        this.encoding = encoding;
        this.frequency = frequency;
    }

    /** The number of samples in the given duration. */
    public int getSampleCount(int ms) {
        // The long product keeps large frequencies or durations from overflowing int before the
        // division. For example, 16000 Hz for 20 ms gives 16000 * 20 / 1000 = 320 samples, rounded
        // down.
        return (int) ((long) frequency * ms / 1000);
    }

    /** The duration of the given number of samples, in ms. */
    public long getDuration(int samples) {
        // A zero frequency, as in UNKNOWN, yields 0 instead of dividing by zero. For example, 320
        // samples at 16000 Hz give 320000 / 16000 = 20 ms.
        return frequency == 0 ? 0 : (long) samples * 1000 / frequency;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_ENCODING, encoding.name());
        json.tryPut(KEY_FREQUENCY, frequency);
        return json;
    }

    /** Reads a type written by {@link #toJSON()}; a known type comes back as its constant. */
    public static AudioType fromJSON(JSONObject json) throws JSONException {
        AudioType type;
        try {
            // The encoding is stored by enum name, so valueOf throws IllegalArgumentException for
            // any name that is not an Encoding constant.
            type = new AudioType(Encoding.valueOf(json.getString(KEY_ENCODING)), json.getInt(KEY_FREQUENCY));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown encoding " + json.optString(KEY_ENCODING));
        }
        // A pair that matches no constant, such as PCM_16/44100, comes back as the newly built
        // object.
        for (AudioType known : KNOWN) {
            if (known.equals(type)) {
                return known;
            }
        }
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioType && ((AudioType) o).encoding == encoding && ((AudioType) o).frequency == frequency;
    }

    @Override
    public int hashCode() {
        return encoding.hashCode() * 31 + frequency;
    }

    @Override
    public String toString() {
        return encoding + "/" + frequency;
    }
}
