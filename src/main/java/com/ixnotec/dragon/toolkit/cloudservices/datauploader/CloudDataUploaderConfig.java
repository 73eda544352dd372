package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

/**
 * How {@link CloudDataUploader} talks to the server: its commands, the parameter carrying the data, the priority
 * and timeout of its transactions.
 */
public class CloudDataUploaderConfig {
    public String uploadCommand = "UPLOAD_DATA_CMD";
    public String deleteAllCommand = "DELETE_ALL_DATA_CMD";
    public String dataParam = "DATA_BLOCK";
    public int priority = 2;
    public int timeoutMs = 60000;
}
