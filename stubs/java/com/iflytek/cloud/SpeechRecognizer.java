package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonecode.ToneCode;

/**
 * Stand-in for the iFlytek speech SDK's recognizer (the SDK can't be had here). startListening records the
 * microphone through AudioRecord (16 kHz mono) in 100 ms frames, reporting each frame's volume (0..30). A frame is
 * speech when it is loud (the level the shared {@link ToneCode} needs); the recording ends with stopListening,
 * after "vad_eos" ms (default 1800) of quiet following speech, after "vad_bos" ms (default 5000) with no speech yet,
 * or after 60 s. The recording is then decoded with the tone code; its text comes back in the dictation ("iat")
 * JSON as two results: the words (each keeping the spaces before it) with "ls" false, then a last one ("ls" true)
 * holding only the closing punctuation ("。" for "zh_cn", else "."). Errors, on the main thread like every callback:
 * 21001 no {@link SpeechUtility} created (startListening returns it), 20006 the microphone can't record, 10118 no
 * speech heard.
 */
public class SpeechRecognizer {
    private static final int RATE = 16000;
    private static final int FRAME = RATE / 10;
    private static final int LOUD = 400;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private volatile boolean stopped;
    private volatile boolean cancelled;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        final int code = SpeechUtility.getUtility() == null ? 21001 : 0;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(code);
                }
            });
        }
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        if (SpeechUtility.getUtility() == null) {
            return 21001;
        }
        stopped = false;
        cancelled = false;
        final String language = params.get("language");
        final int bos = number("vad_bos", 5000) * RATE / 1000;
        final int eos = number("vad_eos", 1800) * RATE / 1000;
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen(listener, language, bos, eos);
            }
        }, "recognizer").start();
        return 0;
    }

    public void stopListening() {
        stopped = true;
    }

    /** Ends the recording with no result. */
    public void cancel() {
        cancelled = true;
        stopped = true;
    }

    private int number(String key, int fallback) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void listen(final RecognizerListener listener, String language, int bos, int eos) {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 2));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            error(listener, 20006, "录音失败");
            return;
        }
        record.startRecording();
        short[] pcm = new short[RATE * 60];
        int length = 0;
        int lastSpeech = -1;
        while (!stopped && length + FRAME <= pcm.length) {
            int n = record.read(pcm, length, FRAME);
            if (n <= 0) {
                break;
            }
            double sum = 0;
            byte[] bytes = new byte[n * 2];
            for (int i = length; i < length + n; i++) {
                sum += (double) pcm[i] * pcm[i];
                bytes[2 * (i - length)] = (byte) pcm[i];
                bytes[2 * (i - length) + 1] = (byte) (pcm[i] >> 8);
            }
            double rms = Math.sqrt(sum / n);
            final int volume = (int) Math.min(30, rms * 30 / 8000);
            final byte[] data = bytes;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        listener.onVolumeChanged(volume, data);
                    }
                }
            });
            if (rms >= LOUD) {
                if (lastSpeech < 0) {
                    post(listener, true);
                }
                lastSpeech = length + n;
            }
            length += n;
            if (lastSpeech < 0 ? length >= bos : length - lastSpeech >= eos) {
                break;
            }
        }
        record.stop();
        record.release();
        post(listener, false);
        String text = ToneCode.decode(Arrays.copyOf(pcm, length), RATE).trim();
        if (text.isEmpty()) {
            error(listener, 10118, "您好像没有说话哦");
            return;
        }
        final String words;
        final String last;
        try {
            words = result(1, false, text);
            last = result(2, true, "zh_cn".equals(language) ? "。" : ".");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    listener.onResult(new RecognizerResult(words), false);
                    listener.onResult(new RecognizerResult(last), true);
                }
            }
        });
    }

    private static String result(int sn, boolean ls, String text) throws JSONException {
        JSONArray ws = new JSONArray();
        Matcher m = Pattern.compile("\\s*\\S+").matcher(text);
        while (m.find()) {
            JSONObject w = new JSONObject().put("sc", 0).put("w", m.group());
            ws.put(new JSONObject().put("bg", 0).put("cw", new JSONArray().put(w)));
        }
        return new JSONObject().put("sn", sn).put("ls", ls).put("bg", 0).put("ed", 0).put("ws", ws).toString();
    }

    private void post(final RecognizerListener listener, final boolean begin) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                if (begin) {
                    listener.onBeginOfSpeech();
                } else {
                    listener.onEndOfSpeech();
                }
            }
        });
    }

    private void error(final RecognizerListener listener, final int code, final String description) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    listener.onError(new SpeechError(code, description));
                }
            }
        });
    }
}
