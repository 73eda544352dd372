package com.ixnotec.speechkit;

import android.content.Context;

import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;

import org.json.JSONObject;

/**
 * A connection to the cloud speech services, creating the transactions that run on it one at a time.
 */
public interface Session {

    /** Recognizes speech from the microphone. */
    Transaction recognize(Transaction.Options options, Transaction.Listener listener) throws RecognitionException;

    /** Recognizes the speech of a recorded audio file. */
    Transaction recognize(Audio audio, Transaction.Options options, Transaction.Listener listener)
            throws RecognitionException;

    /**
     * Recognizes speech from the microphone for a service, which answers with its service response.
     *
     * @param appServerData string values handed to the service, or null
     */
    Transaction recognizeWithService(String serviceId, JSONObject appServerData, Transaction.Options options,
                                     Transaction.Listener listener) throws RecognitionException;

    /**
     * Asks a service with no audio.
     *
     * @param appServerData string values handed to the service, not null
     */
    Transaction transactionWithService(String serviceId, JSONObject appServerData, Transaction.Options options,
                                       Transaction.Listener listener);

    final class Factory {
        private Factory() {
        }

        /** A session on the cloud the config names; it connects with its first transaction. */
        public static Session session(Context context, CloudConfig config) {
            return new SessionImpl(context, config);
        }
    }
}
