/*
 * Keeps at most one recognition running. Each start cancels the previous recognition, builds a
 * transaction from the spec's command, settings and timeout, adds the spec's parameters and then
 * the audio, and queues it. The transaction is finished only when processResult adds the delayed
 * parameters, so the end of the command waits for them and for the audio stream. _transaction,
 * _spec and _listener are set together and cleared together, and callbacks reach a caller only
 * while its listener is still the current one.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.cloudservices.AudioParam;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.List;

/**
 * Runs cloud recognitions: the spec's command with its parameters, the audio streamed while it comes, and once
 * {@link #processResult()} is called the spec's delayed parameters; the server's results go to the listener.
 */
public class CloudRecognizer {
    /**
     * Passed to addTransaction for every recognition.
     */
    public static final int PRIORITY = 1;

    public interface Listener {
        void onTransactionIdGenerated(String transactionId);

        void onResult(CloudRecognitionResult result);

        void onError(CloudRecognitionError error);
    }

    private final CloudServices _cloudServices;
    private Transaction _transaction;
    private RecogSpec _spec;
    private Listener _listener;

    public CloudRecognizer(CloudServices cloudServices) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        _cloudServices = cloudServices;
    }

    /** Starts a recognition of the audio; a running one is cancelled first. */
    public void startRecognition(RecogSpec spec, AudioSource<AudioChunk> audio, final Listener listener) {
        Checker.checkArgForNull("spec", spec);
        Checker.checkArgForNull("audio", audio);
        Checker.checkArgForNull("listener", listener);
        // The previous listener still receives its cancel error here, because cancel clears the
        // state only after cancelling the transaction.
        cancel();
        _spec = spec;
        _listener = listener;
        _transaction = new Transaction(spec.getCommand(), spec.getSettings(), new Transaction.Listener() {
            @Override
            public void onTransactionIdGenerated(String transactionId) {
                // After clear, _listener is null or belongs to a newer recognition, so late
                // callbacks from an ended or replaced transaction are dropped.
                if (_listener == listener) {
                    listener.onTransactionIdGenerated(transactionId);
                }
            }

            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionResult(Transaction transaction, TransactionResult result, boolean endOfInput) {
                if (_listener == listener) {
                    // State is cleared before the listener runs, so a processResult or cancel made
                    // from inside it finds no recognition.
                    if (result.isFinal()) {
                        clear();
                    }
                    listener.onResult(new CloudRecognitionResult(result.getContents(), result.isFinal()));
                }
            }

            @Override
            public void onTransactionError(Transaction transaction, TransactionError error) {
                if (_listener == listener) {
                    clear();
                    listener.onError(new CloudRecognitionError(CloudRecognitionError.TYPE_TRANSACTION_ERROR, error));
                }
            }
        }, spec.getTimeout());
        // The spec's parameters go first and the audio last. All are added before queueing, so the
        // transaction is ready to start but not finished.
        for (DataParam param : spec.getParams()) {
            _transaction.addParam(param);
        }
        _transaction.addParam(new AudioParam(spec.getAudioParamName(), audio));
        _cloudServices.addTransaction(_transaction, PRIORITY);
    }

    /** The audio is complete once its source closes: the spec's delayed parameters follow it. */
    public void processResult() {
        // Does nothing when no recognition is running.
        if (_transaction == null) {
            return;
        }
        List<DataParam> delayed = _spec.getDelayedParams();
        if (delayed == null) {
            // The listener and transaction are kept in locals and the state is cleared before the
            // cancel, so the guard drops the cancel error and the caller gets only the
            // TYPE_INVALID_REQUEST error. An empty, non-null list just finishes the transaction.
            Listener listener = _listener;
            Transaction transaction = _transaction;
            clear();
            transaction.cancel();
            listener.onError(new CloudRecognitionError(CloudRecognitionError.TYPE_INVALID_REQUEST, null));
            return;
        }
        for (DataParam param : delayed) {
            _transaction.addParam(param);
        }
        // The end of the command is sent once the audio stream completes and every delayed
        // parameter is out.
        _transaction.finish();
    }

    /** Cancels the running recognition; its listener gets a cancel error. */
    public void cancel() {
        if (_transaction != null) {
            _transaction.cancel();
        }
        // Cleared after the cancel, so the listener is still current when the cancel error
        // arrives.
        clear();
    }

    private void clear() {
        _transaction = null;
        _spec = null;
        _listener = null;
    }
}
