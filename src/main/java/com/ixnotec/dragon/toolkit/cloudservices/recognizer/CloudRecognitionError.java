package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;

/**
 * Why a cloud recognition failed: its transaction failed (type 0, with the transaction's error), or the request
 * could not be completed (type 1: the spec gave no parameters for after the audio).
 */
public class CloudRecognitionError {
    public static final int TYPE_TRANSACTION_ERROR = 0;
    public static final int TYPE_INVALID_REQUEST = 1;

    private final int _type;
    private final TransactionError _transactionError;

    public CloudRecognitionError(int type, TransactionError transactionError) {
        _type = type;
        _transactionError = transactionError;
    }

    public int getType() {
        return _type;
    }

    /** The transaction's error for type 0, else null. */
    public TransactionError getTransactionError() {
        return _transactionError;
    }

    @Override
    public String toString() {
        return "CloudRecognitionError(" + _type + ", " + _transactionError + ")";
    }
}
