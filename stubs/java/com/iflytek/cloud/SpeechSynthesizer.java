/*
 * Turns text into tone-code audio on a worker thread and streams it to an AudioTrack, where the
 * SDK plays a synthesized voice instead. startSpeaking checks for a SpeechUtility and reads the
 * parameters, and speak builds the whole buffer before playing it. The stopped flag, set by
 * stopSpeaking, ends both the write loop and the wait for playback to finish.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tonecode.ToneCode;

/**
 * Stand-in for the iFlytek speech SDK's synthesizer (the SDK can't be had here). It speaks the text's tone code
 * (the shared {@link ToneCode}, 16 kHz) through AudioTrack: character by character, each followed by a pause of
 * (100 - speed) * 2 ms, so the "speed" parameter (0..100, default 50) sets how fast it talks; "volume" (0..100,
 * default 50) is the track's volume. The listener hears onBufferProgress once the audio is made, onSpeakBegin,
 * onSpeakProgress with the character being spoken, and onCompleted once the track has played it all, all on the
 * main thread. Errors: 21001 no {@link SpeechUtility} created, 10109 no text (startSpeaking returns the code;
 * onCompleted gets it too when the text is empty).
 */
public class SpeechSynthesizer {
    static final int RATE = 16000;
    private static final int CHUNK = RATE / 10;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private volatile boolean stopped;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        final int code = SpeechUtility.getUtility() == null ? 21001 : 0;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(code);
                }
            });
        }
        return new SpeechSynthesizer();
    }

    /**
     * Every key is stored, but only "speed" and "volume" are read, so a key such as "voice_name",
     * which picks the speaker in the SDK, changes nothing here.
     */
    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        if (SpeechUtility.getUtility() == null) {
            return 21001;
        }
        stopped = false;
        if (text == null || text.isEmpty()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCompleted(new SpeechError(10109, "文本为空"));
                }
            });
            return 10109;
        }
        final int speed = number("speed", 50);
        final float volume = number("volume", 50) / 100f;
        new Thread(new Runnable() {
            @Override
            public void run() {
                speak(text, speed, volume, listener);
            }
        }, "synthesizer").start();
        return 0;
    }

    public void stopSpeaking() {
        stopped = true;
    }

    private int number(String key, int fallback) {
        try {
            return Math.max(0, Math.min(100, Integer.parseInt(params.get(key))));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void speak(final String text, int speed, float volume, final SynthesizerListener listener) {
        // the audio, with the sample where each character starts
        List<short[]> parts = new ArrayList<short[]>();
        List<Integer> starts = new ArrayList<Integer>();
        int pause = (100 - speed) * 2 * RATE / 1000;
        int total = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            short[] tones = ToneCode.encode(text.substring(i, text.offsetByCodePoints(i, 1)), RATE);
            parts.add(tones);
            starts.add(total);
            total += tones.length + pause;
        }
        short[] pcm = new short[total];
        for (int c = 0; c < parts.size(); c++) {
            System.arraycopy(parts.get(c), 0, pcm, starts.get(c), parts.get(c).length);
        }
        post(listener, "buffer", 100, 0, text.length());

        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), CHUNK * 2), AudioTrack.MODE_STREAM);
        track.setStereoVolume(volume, volume);
        track.play();
        post(listener, "begin", 0, 0, 0);
        int c = 0;
        for (int at = 0; at < total && !stopped; at += CHUNK) {
            int n = Math.min(CHUNK, total - at);
            byte[] bytes = new byte[n * 2];
            for (int s = 0; s < n; s++) {
                bytes[2 * s] = (byte) pcm[at + s];
                bytes[2 * s + 1] = (byte) (pcm[at + s] >> 8);
            }
            track.write(bytes, 0, bytes.length);
            while (c + 1 < starts.size() && starts.get(c + 1) < at + n) {
                c++;
            }
            int begin = text.offsetByCodePoints(0, c);
            post(listener, "progress", (at + n) * 100 / total, begin, text.offsetByCodePoints(begin, 1));
        }
        long end = System.currentTimeMillis() + total * 1000L / RATE + 2000;
        while (!stopped && (track.getPlaybackHeadPosition() & 0xffffffffL) < total
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        track.stop();
        track.release();
        if (!stopped) {
            post(listener, "completed", 0, 0, 0);
        }
    }

    private void post(final SynthesizerListener listener, final String what, final int percent, final int begin,
                      final int end) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if ("buffer".equals(what)) {
                    listener.onBufferProgress(percent, begin, end, null);
                } else if ("begin".equals(what)) {
                    listener.onSpeakBegin();
                } else if ("progress".equals(what)) {
                    listener.onSpeakProgress(percent, begin, end);
                } else {
                    listener.onCompleted(null);
                }
            }
        });
    }
}
