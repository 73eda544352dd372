package zykj.com.translate.utils;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import tonecode.ToneCode;

/** A microphone hearing tone-coded speech, and a speaker keeping what each track played. */
public final class SpeechSupport {
    private SpeechSupport() {
    }

    /**
     * The microphone hears the text's tone code after 0.3 s of quiet, then quiet ("" for quiet only); the returned
     * counter tells how many samples of quiet after the speech have been read.
     */
    public static AtomicInteger hear(String text) {
        short[] tones = ToneCode.encode(text, 16000);
        final short[] pcm = new short[4800 + tones.length];
        System.arraycopy(tones, 0, pcm, 4800, tones.length);
        final AtomicInteger after = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = position + i < pcm.length ? pcm[position + i] : 0;
                }
                position += size;
                after.set(position - pcm.length);
                return size;
            }
        });
        return after;
    }

    /** Keeps the samples written to each audio track, in the order the tracks were made. */
    public static final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        private final Map<AudioTrack, ByteArrayOutputStream> tracks =
                new IdentityHashMap<AudioTrack, ByteArrayOutputStream>();
        private final List<ByteArrayOutputStream> order = new ArrayList<ByteArrayOutputStream>();

        public Speaker() {
            ShadowAudioTrack.addAudioDataListener(this);
        }

        public void close() {
            ShadowAudioTrack.removeAudioDataListener(this);
        }

        @Override
        public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            ByteArrayOutputStream out = tracks.get(track);
            if (out == null) {
                out = new ByteArrayOutputStream();
                tracks.put(track, out);
                order.add(out);
            }
            out.write(data, 0, data.length);
        }

        /** The samples the n-th track played. */
        public synchronized short[] played(int n) {
            byte[] b = order.get(n).toByteArray();
            short[] pcm = new short[b.length / 2];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
            }
            return pcm;
        }

        public synchronized int tracks() {
            return order.size();
        }
    }
}
