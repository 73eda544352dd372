/*
 * Sends one NDSP_APP_CMD request to the cloud services without audio and reports the reply to a
 * Transaction.Listener. The constructor builds the command settings (service id as context_tag,
 * language, build string) and a REQUEST_INFO dictionary from the app server data and grammars. It
 * then queues the transaction on the session's cloud services and finishes it at once. Replies
 * come back through the cloud Transaction.Listener callbacks: onTransactionResult turns each
 * result into interpretation and service-response callbacks and a final one into onSuccess, and
 * onTransactionError turns failures into onError.
 */
package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceTransaction implements Transaction,
        com.ixnotec.dragon.toolkit.cloudservices.Transaction.Listener {
    private SessionImpl _session;
    private Transaction.Listener _transactionListener;
    private ResultParser _resultParser;
    // The max round trip time for a transaction, in milliseconds.
    private final int TRANSACTION_TIMEOUT_MS = 60000;

    private com.ixnotec.dragon.toolkit.cloudservices.Transaction _cloudTransaction;

    ServiceTransaction(SessionImpl session, final Transaction.Options options,
                       final Transaction.Listener listener, final String serviceId, final JSONObject appServerData) {
        _session = session;
        _transactionListener = listener;
        _resultParser = new ResultParser();
        Data.Dictionary commandSettings = createCommandSettings(serviceId, appServerData, options);
        // The REQUEST_INFO parameter is added before the transaction is handed to the cloud
        // services, and finish() follows straight away, since this transaction streams no audio.
        _cloudTransaction = new com.ixnotec.dragon.toolkit.cloudservices.Transaction("NDSP_APP_CMD",
                commandSettings, this, TRANSACTION_TIMEOUT_MS);

        Data.Dictionary transactionParams = createTransactionParameters(appServerData, options);
        _cloudTransaction.addParam(new DictionaryParam("REQUEST_INFO", transactionParams));
        // The second argument of addTransaction is fixed at 1 for every service transaction.
        _session.getCloudServices().addTransaction(_cloudTransaction, 1);
        _cloudTransaction.finish();
    }

    private Data.Dictionary createCommandSettings(String serviceId, JSONObject appServerData, Transaction.Options options) {
        Data.Dictionary transactionElements = new Data.Dictionary();
        transactionElements.put("context_tag", serviceId);
        transactionElements.put("dictation_language", options.getLanguage().toString());
        transactionElements.put("nmt_version_build", "SpeechKit 2.1.3");
        return transactionElements;
    }

    private Data.Dictionary createTransactionParameters(JSONObject appServerData, Transaction.Options options) {
        Data.Dictionary transactionParameter = new Data.Dictionary();
        transactionParameter.put("start", 0);
        transactionParameter.put("end", 0);

        transactionParameter.put("text", "");

        // Ask for result
        transactionParameter.put("nlsml_results", 1);

        Data.Dictionary serverData = new Data.Dictionary();
        // appServerData must not be null here because keys() is called on it directly. Values are
        // cast to String, and a key whose lookup throws JSONException is printed and left out.
        Iterator<String> keyIt = appServerData.keys();
        while (keyIt.hasNext()) {
            String key = keyIt.next();
            try {
                serverData.put(key, new Data.String((String) appServerData.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        transactionParameter.put("appserver_data", serverData);

        List<GrammarDefinition> grammars = options.getGrammars();
        // Grammars are sent only when the options return a list; an empty list gives an empty
        // grammar_list.
        if (grammars != null) {
            Data.Sequence grammarList = new Data.Sequence();
            for (GrammarDefinition grammar : grammars) {
                grammarList.add(grammar.getDictionary());
            }
            transactionParameter.put("grammar_list", grammarList);
        }

        // Fixed placeholder checksum list
        Data.Sequence checksumList = new Data.Sequence();
        Data.Dictionary dic = new Data.Dictionary();
        dic.put("id", "name");
        dic.put("type", "contacts");
        dic.put("checksum", "0");
        checksumList.add(dic);
        transactionParameter.put("checksum_list", checksumList);

        return transactionParameter;
    }

    public void cancel() {
        _cloudTransaction.cancel();
    }

    @Override
    public com.ixnotec.speechkit.Session getSession() {
        return _session;
    }

    @Override
    public String getSessionID() {
        return _session.getCloudServices().getSessionID();
    }

    @Override
    public float getAudioLevel() {
        // No audio is recorded, so the level is always 0 and stopRecording has nothing to do.
        return 0;
    }

    @Override
    public void stopRecording() {
    }

    // //////////////////////////////////////////////
    //
    // Custom Transaction.Listener Methods
    //
    // //////////////////////////////////////////////

    @Override
    public void onTransactionIdGenerated(final String transactionId) {
    }

    @Override
    public void onTransactionProcessingStarted(
            final com.ixnotec.dragon.toolkit.cloudservices.Transaction transaction) {
    }

    @Override
    public void onTransactionStarted(
            final com.ixnotec.dragon.toolkit.cloudservices.Transaction transaction) {
    }

    @Override
    public void onTransactionResult(final com.ixnotec.dragon.toolkit.cloudservices.Transaction transaction,
                                    TransactionResult transactionResult, boolean endOfInput) {
        // A null result is ignored without any callback.
        if (transactionResult == null)
            return;
        Interpretation interpretation;
        Data.Dictionary transactionContents = transactionResult.getContents();
        try {
            // Only interpretation and service response are produced; there is no recognition step,
            // since no audio was sent.
            interpretation = _resultParser.createInterpretationFromResult(transactionContents);
        } catch (InterpretationFailureException e) {
            // A failed interpretation reports onError, even for a partial result, and returns, so
            // that result gets neither a service response nor onSuccess.
            if (!transactionResult.isFinal()) {
                Logger.error(this, "Intepretation error on a response which is not the final response.");
            }
            if (_transactionListener != null) {
                _transactionListener.onError(this, "Check your request parameters", new ServerException(e.getMessage()));
            }
            return;
        }
        if (interpretation != null && _transactionListener != null) {
            _transactionListener.onInterpretation(this, interpretation);
        }

        // Service response
        JSONObject service_response = _resultParser.createServiceResponse(transactionContents);
        if (service_response != null) {
            if (_transactionListener != null) {
                _transactionListener.onServiceResponse(this, service_response);
            }
        }

        // onSuccess is sent only for the final result, after its interpretation and service
        // response.
        if (transactionResult.isFinal()) {
            if (_transactionListener != null) {
                _transactionListener.onSuccess(this, null);
            }
        }
    }

    @Override
    public void onTransactionError(final com.ixnotec.dragon.toolkit.cloudservices.Transaction transaction,
                                   final TransactionError error) {
        // Without a listener the error is dropped.
        if (_transactionListener == null) {
            return;
        }
        String errorMsg;
        // The error text is used when present; otherwise a generic message is used. The error's
        // prompt is passed on unchanged as the user-facing message.
        if (error.getErrorText() != null) {
            errorMsg = error.getErrorText();
        } else {
            errorMsg = "Error occured while doing your Service Transaction";
        }

        _transactionListener.onError(this, error.getPrompt(), new ServerException(errorMsg));
    }
}
