/*
 * Runs one server command as a queued unit. Parameters added before start wait in a list. Once
 * started, the command goes out, followed by those parameters in order: data parameters are sent
 * at once, and stream parameters stay in a second list until they report completion. The end of
 * the command goes out only when finish was called, nothing is pending and no stream runs, and the
 * timeout is armed then. Every way out (final result, server error, send or stream failure,
 * timeout, cancel) goes through end, which marks the transaction done so later calls and answers
 * are ignored, and tells the owner before the caller's listener.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * A command sent to the server with its parameters, answered by results. It is queued with
 * {@link CloudServices#addTransaction(Transaction, int)}; once started, its command and the parameters added so far
 * are sent, later ones as they are added, and after {@link #finish()} (and the end of every stream) the server is
 * told no more comes. It ends with its final result, an error, or {@link #cancel()}. All calls are made on the main
 * thread.
 */
public class Transaction {

    /**
     * onTransactionResult gets endOfInput true only for the final result, which ends the
     * transaction; partial results get false.
     */
    public interface Listener {
        void onTransactionIdGenerated(String transactionId);

        void onTransactionProcessingStarted(Transaction transaction);

        void onTransactionStarted(Transaction transaction);

        void onTransactionResult(Transaction transaction, TransactionResult result, boolean endOfInput);

        void onTransactionError(Transaction transaction, TransactionError error);
    }

    /**
     * Used by the owner set through monitorTransaction. onReadyToStart may fire on each addParam
     * or finish before start while isReadyToStart holds; onFinished fires once when the
     * transaction ends, or at once if it already has.
     */
    interface InternalListener {
        void onReadyToStart(Transaction transaction);

        void onFinished(Transaction transaction);
    }

    private final String _command;
    private final Data.Dictionary _settings;
    private final Listener _listener;
    private final int _timeoutMs;
    /**
     * Parameters not yet sent, in the order they were added; sendPending empties the list from the
     * front.
     */
    private final List<Param> _pending = new ArrayList<Param>();
    /**
     * Streams whose sending began but has not completed; the end of the command waits until this
     * is empty.
     */
    private final List<StreamParam> _streaming = new ArrayList<StreamParam>();
    private int _priority;
    private InternalListener _internalListener;
    /**
     * Set by start; while null, added parameters wait instead of being sent.
     */
    private CommandContext _ctx;
    private NMTHandler _handler;
    private boolean _added;
    private boolean _finishCalled;
    /**
     * Set before endCommand is tried, so the end is never sent twice, even when the attempt fails.
     */
    private boolean _endSent;
    /**
     * Set first in end; once true, every entry point returns or ignores its input, so the
     * listeners hear about the end at most once.
     */
    private boolean _done;
    private Runnable _timeout;

    public Transaction(String command, Data.Dictionary settings, Listener listener, int timeoutMs) {
        Checker.checkStringArgForNullOrEmpty("command", command);
        Checker.checkArgForNull("listener", listener);
        _command = command;
        // Null settings become an empty dictionary, so sendCommand always gets one.
        _settings = settings != null ? settings : new Data.Dictionary();
        _listener = listener;
        _timeoutMs = timeoutMs;
    }

    public String getCommand() {
        return _command;
    }

    /** Adds a parameter; it is sent now if the transaction runs, else when it starts. */
    public void addParam(Param param) {
        Checker.checkArgForNull("param", param);
        // Adding after finish fails the Checker state check even when the transaction has ended;
        // adding after an end without finish is dropped silently.
        Checker.checkState(this, !_finishCalled, "Transaction already finished");
        if (_done) {
            return;
        }
        _pending.add(param);
        // Started: the parameter is sent now. Not started: the owner may now learn there is
        // something to send.
        if (_ctx != null) {
            sendPending();
        } else {
            readyToStart();
        }
    }

    /** No more parameters will be added. */
    public void finish() {
        if (_finishCalled || _done) {
            return;
        }
        _finishCalled = true;
        if (_ctx != null) {
            sendEndIfDone();
        } else {
            readyToStart();
        }
    }

    /** Stops the transaction; its listener gets a cancel error unless it has already ended. */
    public void cancel() {
        if (_done) {
            return;
        }
        // Streams are stopped and the context cancelled before the cancel error is reported, so no
        // more data goes out afterwards.
        for (StreamParam p : _streaming) {
            p.cancelStreaming();
        }
        _streaming.clear();
        if (_ctx != null) {
            _ctx.cancel();
        }
        end(null, new TransactionError(TransactionError.TYPE_CANCEL, 0, null, null));
    }

    // ---- called by CloudServicesBase

    void transactionAdded() {
        // A transaction can be queued only once.
        Checker.checkState(this, !_added, "Transaction already added");
        _added = true;
    }

    void setPriority(int priority) {
        _priority = priority;
    }

    int getPriority() {
        return _priority;
    }

    void monitorTransaction(InternalListener listener) {
        _internalListener = listener;
        // If it ended before being monitored, the owner is told here, because end will not run
        // again.
        if (listener != null && _done) {
            listener.onFinished(this);
        }
    }

    boolean isReadyToStart() {
        // Ready when there is something to send or finish was called; a transaction with no
        // parameters counts as ready only after finish.
        return _finishCalled || !_pending.isEmpty();
    }

    Listener getListener() {
        return _listener;
    }

    void start(CommandContext ctx) {
        if (_done) {
            return;
        }
        _ctx = ctx;
        try {
            // A failed sendCommand ends the transaction with a connection error, and no parameter
            // is sent.
            ctx.sendCommand(_command, _settings);
        } catch (Exception e) {
            connectionError(e);
            return;
        }
        _listener.onTransactionProcessingStarted(this);
        // Parameters added before start go out now, after the command, and the end follows at once
        // if finish was already called.
        sendPending();
    }

    /** The handler the timeout runs on; set by the implementation before start. */
    void setHandler(NMTHandler handler) {
        _handler = handler;
    }

    // ---- called by the command context with the server's answers

    void handleTransactionId(String id) {
        if (!_done) {
            _listener.onTransactionIdGenerated(id);
        }
    }

    void handleResult(TransactionResult result) {
        if (_done) {
            return;
        }
        // Only a final result ends the transaction; partial ones go straight to the listener.
        if (result.isFinal()) {
            end(result, null);
        } else {
            _listener.onTransactionResult(this, result, false);
        }
    }

    void handleError(TransactionError error) {
        if (!_done) {
            end(null, error);
        }
    }

    boolean isDone() {
        return _done;
    }

    // ----

    private void readyToStart() {
        // Does nothing while no owner monitors the transaction.
        if (_internalListener != null && isReadyToStart()) {
            _internalListener.onReadyToStart(this);
        }
    }

    private void sendPending() {
        // _done is checked each round because a failed stream or a listener called during sending
        // can end the transaction midway.
        while (!_pending.isEmpty() && !_done) {
            Param p = _pending.remove(0);
            try {
                if (p instanceof DataParam) {
                    _ctx.sendDataParam(p.key, ((DataParam) p).getValue());
                } else {
                    final StreamParam stream = (StreamParam) p;
                    stream.send(_ctx);
                    // The stream is listed before stream() runs so the end of the command is held
                    // back while it sends. If stream() reports it already ended, the entry is
                    // dropped; removing an entry the listener already dropped does nothing.
                    _streaming.add(stream);
                    boolean complete = stream.stream(_ctx, new StreamListener() {
                        @Override
                        public void onStreamComplete(StreamParam param, boolean error) {
                            _streaming.remove(param);
                            // A failed stream cancels the context and ends the transaction with a
                            // connection error that has no text.
                            if (error) {
                                Logger.error(Transaction.this, "Streaming of " + param.key + " failed");
                                if (_ctx != null) {
                                    _ctx.cancel();
                                }
                                connectionError(null);
                            } else {
                                sendEndIfDone();
                            }
                        }
                    });
                    if (complete) {
                        _streaming.remove(stream);
                    }
                }
            } catch (Exception e) {
                connectionError(e);
                return;
            }
        }
        // Also reached with an empty list, so a finish made before start sends the end right after
        // the command.
        sendEndIfDone();
    }

    private void sendEndIfDone() {
        // Example: after finish with one audio stream still running, this returns early; the
        // stream's completion calls here again, and the end then goes out.
        if (_done || _endSent || !_finishCalled || !_streaming.isEmpty() || !_pending.isEmpty() || _ctx == null) {
            return;
        }
        _endSent = true;
        try {
            _ctx.endCommand();
        } catch (Exception e) {
            connectionError(e);
            return;
        }
        // The timeout counts from the end of the command, so it limits the wait for the server's
        // answer, not the sending. With timeoutMs 60000, a TYPE_RETRY error comes 60 s after
        // endCommand unless the transaction ends first. With no handler, or with timeoutMs at most
        // 0, there is no timeout.
        if (_handler != null && _timeoutMs > 0) {
            _timeout = new Runnable() {
                @Override
                public void run() {
                    if (!_done) {
                        _ctx.cancel();
                        end(null, new TransactionError(TransactionError.TYPE_RETRY, 0,
                                "No answer from the server within " + _timeoutMs + " ms", null));
                    }
                }
            };
            _handler.postDelayed(_timeout, _timeoutMs);
        }
    }

    private void connectionError(Exception e) {
        if (e != null) {
            Logger.error(this, "Sending " + _command + " failed", e);
        }
        // A send failure after the transaction has ended is only logged.
        if (!_done) {
            end(null, new TransactionError(TransactionError.TYPE_CONNECTION, 0,
                    e == null ? null : String.valueOf(e.getMessage()), null));
        }
    }

    private void end(TransactionResult result, TransactionError error) {
        // Set before any callback, so calls back into this object from the listeners or from
        // cancelStreaming find it done.
        _done = true;
        // The armed timeout is removed so it cannot fire after the end.
        if (_timeout != null && _handler != null) {
            _handler.removeCallbacks(_timeout);
        }
        for (StreamParam p : _streaming) {
            p.cancelStreaming();
        }
        _streaming.clear();
        // The owner hears first, so its bookkeeping is done before the caller's listener runs.
        if (_internalListener != null) {
            _internalListener.onFinished(this);
        }
        // A non-null result is always a final one; otherwise the error is reported.
        if (result != null) {
            _listener.onTransactionResult(this, result, true);
        } else {
            _listener.onTransactionError(this, error);
        }
    }
}
