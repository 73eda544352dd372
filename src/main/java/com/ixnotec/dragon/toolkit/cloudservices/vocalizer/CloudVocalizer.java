/*
 * Sends a text-to-speech request to the cloud and turns the audio in its results into a stream of
 * chunks. generateTts builds the request's settings, attaches the text parameter, finishes the
 * transaction so all input goes at once, and queues it on the shared CloudServices. The
 * transaction's listener feeds each result's audio into a TtsSource and closes the source on the
 * final result or on an error. Only the latest transaction is remembered; cancel acts on it and
 * done clears it.
 */
package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.LinkedList;

/**
 * Generates speech in the cloud. The request's settings are its options plus "audio_codec" (the encoding asked
 * for); the server answers with results whose "audio" sequence holds the audio, as byte strings of Speex frames
 * (20 ms each) or of 16-bit little-endian PCM, and ends with a final result. The audio is handed out through the
 * source {@link #generateTts} returns, which closes at the end.
 */
public class CloudVocalizer {
    public static final int PRIORITY = 1;

    public interface Listener {
        void onProcessingStarted();

        void onSuccess();

        void onError(TransactionError error);
    }

    private final CloudServices _cloudServices;
    /**
     * The transaction most recently started by generateTts. It is cleared once that transaction
     * ends, so cancel after a finished generation does nothing.
     */
    private Transaction _transaction;

    public CloudVocalizer(CloudServices cloudServices) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        _cloudServices = cloudServices;
    }

    public AudioSource<AudioChunk> generateTts(TtsSpec spec, final Listener listener) {
        Checker.checkArgForNull("spec", spec);
        final TtsSource source = new TtsSource(spec.getAudioType());
        // A fresh dictionary, so adding the codec leaves the spec's own options unchanged.
        Data.Dictionary settings = new Data.Dictionary();
        if (spec.getOptions() != null) {
            settings.putAll(spec.getOptions());
        }
        // Put after the options, so it replaces any "audio_codec" they hold; the same encoding
        // tells TtsSource how to decode the bytes.
        settings.put("audio_codec", spec.getAudioType().encoding.name());
        final Transaction transaction = new Transaction(spec.getCommand(), settings, new Transaction.Listener() {
            @Override
            public void onTransactionIdGenerated(String transactionId) {
            }

            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {
                if (listener != null) {
                    listener.onProcessingStarted();
                }
            }

            @Override
            public void onTransactionStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionResult(Transaction transaction, TransactionResult result, boolean endOfInput) {
                // A result with no "audio" sequence gives null here, which add ignores, so for
                // such a result only its final flag matters.
                source.add(result.getContents().getSequence("audio"));
                if (result.isFinal()) {
                    // Done runs before the source closes and the listener hears of success, so by
                    // then cancel no longer reaches this transaction.
                    done(transaction);
                    source.close();
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            }

            @Override
            public void onTransactionError(Transaction transaction, TransactionError error) {
                done(transaction);
                // the listener hears of the error before a player sees the audio end
                if (listener != null) {
                    listener.onError(error);
                }
                source.close();
            }
        }, 0);
        // The text goes as one dictionary parameter named by the spec, with the input info as its
        // content; finish follows because the request takes no more input.
        transaction.addParam(new DictionaryParam(spec.getTextParam(), spec.getInputInfo()));
        transaction.finish();
        _transaction = transaction;
        _cloudServices.addTransaction(transaction, PRIORITY);
        return source;
    }

    /** Cancels the running generation; its listener gets a cancel error. */
    public void cancel() {
        Transaction transaction = _transaction;
        if (transaction != null) {
            transaction.cancel();
        }
    }

    private void done(Transaction transaction) {
        // Only the transaction still on record is cleared, so a late callback from an earlier
        // generation leaves a newer one in place.
        if (_transaction == transaction) {
            _transaction = null;
        }
    }

    /** The generated audio, as it arrives. */
    private static final class TtsSource extends AudioSource<AudioChunk> {
        private static final int SPEEX_FRAME_MS = 20;

        private final AudioType _type;
        private final LinkedList<AudioChunk> _chunks = new LinkedList<AudioChunk>();
        /**
         * End timestamp of the last chunk made; the next chunk starts there, so timestamps run on
         * across results.
         */
        private long _time;
        /**
         * False once closed; after that add ignores audio and close does not notify again.
         */
        private boolean _active = true;

        TtsSource(AudioType type) {
            super(null);
            _type = type;
        }

        void add(Data.Sequence audio) {
            if (audio == null || !_active) {
                return;
            }
            for (Data d : audio.getValues()) {
                if (!(d instanceof Data.Bytes)) {
                    continue;
                }
                byte[] bytes = ((Data.Bytes) d).value;
                AudioChunk chunk;
                if (_type.encoding == AudioType.Encoding.SPEEX) {
                    chunk = new AudioChunk(_type, bytes, SPEEX_FRAME_MS, _time);
                } else {
                    // Two bytes make one sample, low byte first, and an odd last byte is dropped.
                    // For example, 0x34, 0x12 give 0x1234 = 4660, and 0xFF, 0xFF give -1 because
                    // the shifted high byte keeps its sign.
                    short[] pcm = new short[bytes.length / 2];
                    for (int i = 0; i < pcm.length; i++) {
                        pcm[i] = (short) ((bytes[2 * i] & 0xff) | bytes[2 * i + 1] << 8);
                    }
                    chunk = new AudioChunk(_type, pcm, _time);
                }
                _time = chunk.audioEndTimestamp;
                _chunks.add(chunk);
            }
            // Called once per add, after all of the result's chunks are queued, even when none of
            // its values were byte strings.
            notifyChunksAvailable();
        }

        void close() {
            if (_active) {
                _active = false;
                notifySourceClosed();
            }
        }

        @Override
        public AudioType getAudioType() {
            return _type;
        }

        @Override
        public boolean isActive() {
            return _active;
        }

        @Override
        protected AudioChunk getAudioChunk() {
            return _chunks.poll();
        }

        @Override
        protected int getChunksAvailable() {
            return _chunks.size();
        }
    }
}
