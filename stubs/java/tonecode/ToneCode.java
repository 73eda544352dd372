package tonecode;

import java.nio.charset.Charset;

/**
 * Stand-in: the tone code that all speech stand-ins share (the cloud gateway, the speech SDK, the local engines),
 * so that what a run feeds in as "speech" comes back out as text.
 *
 * The rule: the text is written as UTF-8 bytes; each byte becomes two tones, its high nibble first, then its low
 * nibble. The tone for nibble n (0..15) is a sine of FREQ_BASE + n * FREQ_STEP Hz (500..2375 Hz, inside the band
 * that narrow and wide band speech codecs keep), TONE_MS long, with short fades, followed by GAP_MS of silence.
 * Decoding splits the audio into its loud bursts (so leading and trailing silence don't matter), takes each
 * burst's middle, picks the nibble whose frequency is strongest there, pairs the nibbles to bytes and reads them
 * as UTF-8. Audio with no bursts decodes to "".
 */
public final class ToneCode {
    static final int TONE_MS = 40;
    static final int GAP_MS = 20;
    static final int FREQ_BASE = 500;
    static final int FREQ_STEP = 125;
    static final int AMPLITUDE = 8000;
    private static final int FADE_MS = 5;
    private static final int WINDOW_MS = 5;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private ToneCode() {
    }

    /** The tone code of the text, as 16-bit PCM at the given rate. */
    public static short[] encode(String text, int sampleRate) {
        byte[] bytes = text.getBytes(UTF8);
        int tone = sampleRate * TONE_MS / 1000;
        int step = tone + sampleRate * GAP_MS / 1000;
        int fade = sampleRate * FADE_MS / 1000;
        short[] pcm = new short[bytes.length * 2 * step];
        for (int i = 0; i < bytes.length * 2; i++) {
            int nibble = i % 2 == 0 ? (bytes[i / 2] >> 4) & 15 : bytes[i / 2] & 15;
            double w = 2 * Math.PI * (FREQ_BASE + nibble * FREQ_STEP) / sampleRate;
            for (int s = 0; s < tone; s++) {
                double gain = Math.min(1.0, Math.min(s, tone - 1 - s) / (double) fade);
                pcm[i * step + s] = (short) Math.round(AMPLITUDE * gain * Math.sin(w * s));
            }
        }
        return pcm;
    }

    /** The text whose tone code the audio holds; "" when it holds none. */
    public static String decode(short[] pcm, int sampleRate) {
        int window = Math.max(1, sampleRate * WINDOW_MS / 1000);
        int windows = pcm.length / window;
        double[] rms = new double[windows];
        double peak = 0;
        for (int i = 0; i < windows; i++) {
            double sum = 0;
            for (int s = i * window; s < (i + 1) * window; s++) {
                sum += (double) pcm[s] * pcm[s];
            }
            rms[i] = Math.sqrt(sum / window);
            peak = Math.max(peak, rms[i]);
        }
        if (peak < AMPLITUDE / 20.0) {
            return "";
        }
        double threshold = peak / 4;
        int minWindows = Math.max(1, TONE_MS / WINDOW_MS / 3);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        int high = -1;
        int i = 0;
        while (i < windows) {
            if (rms[i] < threshold) {
                i++;
                continue;
            }
            int start = i;
            while (i < windows && rms[i] >= threshold) {
                i++;
            }
            if (i - start < minWindows) {
                continue;
            }
            int nibble = strongest(pcm, start * window, i * window, sampleRate);
            if (high < 0) {
                high = nibble;
            } else {
                bytes.write(high << 4 | nibble);
                high = -1;
            }
        }
        return new String(bytes.toByteArray(), UTF8);
    }

    /** The nibble whose frequency is strongest in the middle half of the burst (Goertzel). */
    private static int strongest(short[] pcm, int from, int to, int sampleRate) {
        int quarter = (to - from) / 4;
        from += quarter;
        to -= quarter;
        int best = 0;
        double bestPower = -1;
        for (int n = 0; n < 16; n++) {
            double coeff = 2 * Math.cos(2 * Math.PI * (FREQ_BASE + n * FREQ_STEP) / sampleRate);
            double s1 = 0;
            double s2 = 0;
            for (int s = from; s < to; s++) {
                double s0 = pcm[s] + coeff * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
            if (power > bestPower) {
                bestPower = power;
                best = n;
            }
        }
        return best;
    }
}
