package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Keeps word lists on the server in step with the device. An upload sends the list's changes since the server last
 * accepted it (or the whole list, when the list needs it or the server's list is to be cleared first) with the
 * checksums the list had before and has after them; the server applies changes only to the list they were made
 * from, and answers with the checksum of what it now keeps, and only when the
 * two agree are the changes accepted locally. {@link #deleteAll} removes every list of the device from the server.
 */
public class CloudDataUploader {

    public interface UploadListener {
        /** @param uploaded true when there was nothing to send (the result is then null) */
        void onSuccess(CloudDataUploader uploader, TransactionResult result, String id, boolean uploaded);

        void onError(CloudDataUploader uploader, TransactionError error, String id);
    }

    public interface DeleteListener {
        void onSuccess(CloudDataUploader uploader, TransactionResult result);

        void onError(CloudDataUploader uploader, TransactionError error);
    }

    private final CloudServices _cloudServices;
    private final CloudDataUploaderConfig _config;
    private Transaction _transaction;
    private long _bytesSent;

    public CloudDataUploader(CloudServices cloudServices, CloudDataUploaderConfig config) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        _cloudServices = cloudServices;
        _config = config != null ? config : new CloudDataUploaderConfig();
    }

    /**
     * Uploads the word list under the id.
     *
     * @param group the group of lists it belongs to (sent as the setting {@code settingName})
     * @param clearLists whether the server's list is cleared and replaced by the whole list
     */
    public void uploadData(String id, String type, String group, WordList wordList, boolean clearLists,
                           UploadListener listener) {
        uploadData(id, type, "group", group, wordList, clearLists, listener);
    }

    void uploadData(final String id, String type, String settingName, String settingValue, WordList wordList,
                    boolean clearLists, final UploadListener listener) {
        Checker.checkStringArgForNullOrEmpty("id", id);
        Checker.checkArgForNull("wordList", wordList);
        boolean full = clearLists || wordList.fullUpdateRequired();
        final WordList.WordIterator it = full ? wordList.getFullIterator() : wordList.getModifiedIterator();
        Data.Sequence actions = new Data.Sequence();
        _bytesSent = 0;
        while (it.hasNext()) {
            WordAction action = it.next();
            if (action == null) {
                break;
            }
            Word word = action.getWord();
            Data.Dictionary entry = new Data.Dictionary();
            entry.put("action", action.isAdded() ? "add" : "remove");
            entry.put("text", word.getSurfaceForm());
            entry.put("spoken", word.getSpokenForm());
            entry.put("user_id", word.getUserId());
            actions.add(entry);
            _bytesSent += length(word.getSurfaceForm()) + length(word.getSpokenForm()) + 4;
        }
        if (!full && actions.size() == 0) {
            it.acceptChanges();
            if (listener != null) {
                listener.onSuccess(this, null, id, true);
            }
            return;
        }
        Data.Dictionary settings = new Data.Dictionary();
        settings.put("data_type", type);
        settings.put(settingName, settingValue);
        Data.Dictionary block = new Data.Dictionary();
        block.put("id", id);
        block.put("type", type);
        block.put("full", full ? 1 : 0);
        block.put("base_checksum", full ? 0 : wordList.getAcceptedChecksum());
        block.put("checksum", it.getChecksum());
        block.put("actions", actions);
        _transaction = new Transaction(_config.uploadCommand, settings, new Listener() {
            @Override
            public void onTransactionResult(Transaction t, TransactionResult result, boolean endOfInput) {
                if (!result.isFinal()) {
                    return;
                }
                _transaction = null;
                Data.Integer checksum = result.getContents().getInt("checksum");
                if (checksum != null && checksum.value == it.getChecksum()) {
                    it.acceptChanges();
                    if (listener != null) {
                        listener.onSuccess(CloudDataUploader.this, result, id, false);
                    }
                } else {
                    it.discardChanges();
                    if (listener != null) {
                        listener.onError(CloudDataUploader.this, new TransactionError(TransactionError.TYPE_QUERY, 0,
                                "The server's list does not match the uploaded one", null), id);
                    }
                }
            }

            @Override
            public void onTransactionError(Transaction t, TransactionError error) {
                _transaction = null;
                it.discardChanges();
                if (listener != null) {
                    listener.onError(CloudDataUploader.this, error, id);
                }
            }
        }, _config.timeoutMs);
        _transaction.addParam(new DictionaryParam(_config.dataParam, block));
        _transaction.finish();
        _cloudServices.addTransaction(_transaction, _config.priority);
    }

    /** Removes every list of the device from the server. */
    public void deleteAll(final DeleteListener listener) {
        _transaction = new Transaction(_config.deleteAllCommand, new Data.Dictionary(), new Listener() {
            @Override
            public void onTransactionResult(Transaction t, TransactionResult result, boolean endOfInput) {
                if (result.isFinal()) {
                    _transaction = null;
                    if (listener != null) {
                        listener.onSuccess(CloudDataUploader.this, result);
                    }
                }
            }

            @Override
            public void onTransactionError(Transaction t, TransactionError error) {
                _transaction = null;
                if (listener != null) {
                    listener.onError(CloudDataUploader.this, error);
                }
            }
        }, _config.timeoutMs);
        _transaction.finish();
        _cloudServices.addTransaction(_transaction, _config.priority);
    }

    /** Cancels the running upload or delete; its listener gets a cancel error. */
    public void cancel() {
        if (_transaction != null) {
            _transaction.cancel();
        }
    }

    /** The bytes of word data the last upload sent. */
    long getBytesSent() {
        return _bytesSent;
    }

    private static int length(String s) {
        return s == null ? 0 : s.getBytes(java.nio.charset.Charset.forName("UTF-8")).length;
    }

    private abstract static class Listener implements Transaction.Listener {
        @Override
        public void onTransactionIdGenerated(String transactionId) {
        }

        @Override
        public void onTransactionProcessingStarted(Transaction transaction) {
        }

        @Override
        public void onTransactionStarted(Transaction transaction) {
        }
    }
}
