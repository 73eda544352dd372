/*
 * Wraps one CloudDataUploader, set up with the NCS commands by default, and sends the cloud
 * language as the "language" setting of each upload. Each callback of the inner uploader becomes a
 * server callback (result or error) followed by onDone with a Status and a byte count; a null
 * listener hears nothing. Uploads, deletes and cancel share the inner uploader, so cancel stops
 * the transaction it created last, if that one is still running.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * The NCS flavour of {@link CloudDataUploader}: lists are kept per cloud language, and each operation ends with
 * one {@link Status}, after the server's own result or error has been passed on.
 */
public class NcsCloudDataUploader {

    /**
     * The final state given to onDone, always after the matching server callback, if any.
     */
    public enum Status {
        SUCCESS,
        SUCCESS_NOTHING_TO_UPLOAD,
        ERROR_CANCELLED,
        ERROR_SERVER
    }

    public interface UploadListener {
        void onDone(NcsCloudDataUploader uploader, Status status, String id, long bytesSent);

        void onServerResult(NcsCloudDataUploader uploader, String id, TransactionResult result);

        void onServerError(NcsCloudDataUploader uploader, String id, TransactionError error);
    }

    public interface DeleteListener {
        void onDone(NcsCloudDataUploader uploader, Status status);

        void onServerResult(NcsCloudDataUploader uploader, TransactionResult result);

        void onServerError(NcsCloudDataUploader uploader, TransactionError error);
    }

    private final CloudDataUploader _uploader;
    /**
     * Only stored and handed back by getFileManager.
     */
    private final FileManager _fileManager;

    public NcsCloudDataUploader(CloudServices cloudServices, NcsCloudDataUploaderConfig config, FileManager fileManager) {
        // A null config gives the NCS commands with the other defaults of CloudDataUploaderConfig:
        // priority 2 and a 60000 ms timeout.
        _uploader = new CloudDataUploader(cloudServices, config != null ? config : new NcsCloudDataUploaderConfig());
        _fileManager = fileManager;
    }

    /** The file manager of the lists' local state. */
    public FileManager getFileManager() {
        return _fileManager;
    }

    public void uploadData(String id, String type, String cloudLanguage, WordList wordList, boolean clearLists,
                           final UploadListener listener) {
        _uploader.uploadData(id, type, "language", cloudLanguage, wordList, clearLists,
                new CloudDataUploader.UploadListener() {
            @Override
            public void onSuccess(CloudDataUploader uploader, TransactionResult result, String id, boolean nothing) {
                if (listener == null) {
                    return;
                }
                // The result is null when nothing had to be sent, so onServerResult is skipped
                // then and onDone reports 0 bytes.
                if (result != null) {
                    listener.onServerResult(NcsCloudDataUploader.this, id, result);
                }
                listener.onDone(NcsCloudDataUploader.this, nothing ? Status.SUCCESS_NOTHING_TO_UPLOAD : Status.SUCCESS,
                        id, nothing ? 0 : _uploader.getBytesSent());
            }

            @Override
            public void onError(CloudDataUploader uploader, TransactionError error, String id) {
                if (listener == null) {
                    return;
                }
                listener.onServerError(NcsCloudDataUploader.this, id, error);
                // The byte count is the one the inner uploader recorded while building its last
                // upload, even though the server did not accept it.
                listener.onDone(NcsCloudDataUploader.this, status(error), id, _uploader.getBytesSent());
            }
        });
    }

    public void deleteAll(final DeleteListener listener) {
        _uploader.deleteAll(new CloudDataUploader.DeleteListener() {
            @Override
            public void onSuccess(CloudDataUploader uploader, TransactionResult result) {
                // Server result first, then SUCCESS; a delete never reports
                // SUCCESS_NOTHING_TO_UPLOAD.
                if (listener != null) {
                    listener.onServerResult(NcsCloudDataUploader.this, result);
                    listener.onDone(NcsCloudDataUploader.this, Status.SUCCESS);
                }
            }

            @Override
            public void onError(CloudDataUploader uploader, TransactionError error) {
                if (listener != null) {
                    listener.onServerError(NcsCloudDataUploader.this, error);
                    listener.onDone(NcsCloudDataUploader.this, status(error));
                }
            }
        });
    }

    public void cancel() {
        _uploader.cancel();
    }

    /**
     * Only a cancel error gives ERROR_CANCELLED; every other type, including the checksum mismatch
     * of an upload, gives ERROR_SERVER.
     */
    private static Status status(TransactionError error) {
        return error.getType() == TransactionError.TYPE_CANCEL ? Status.ERROR_CANCELLED : Status.ERROR_SERVER;
    }
}
