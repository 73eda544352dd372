package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

/**
 * How {@link NcsCloudDataUploader} talks to the server (see {@link CloudDataUploaderConfig}).
 */
public class NcsCloudDataUploaderConfig extends CloudDataUploaderConfig {
    public NcsCloudDataUploaderConfig() {
        uploadCommand = "NCS_UPLOAD_DATA_CMD";
        deleteAllCommand = "NCS_DELETE_ALL_DATA_CMD";
    }
}
