/*
 * Pairs an adaptation file's name with whether saving or loading it succeeded, both fixed at
 * construction.
 */
package com.ixnotec.dragon.toolkit.vocon;

/**
 * The outcome of saving or loading an adaptation file.
 */
public class FileOperationResult {
    public enum OperationResult {
        SUCCESS, FAILURE
    }

    private final String _fileName;
    private final OperationResult _result;

    /**
     * Neither argument is checked, so either may be null.
     */
    public FileOperationResult(String fileName, OperationResult result) {
        _fileName = fileName;
        _result = result;
    }

    public String getFileName() {
        return _fileName;
    }

    public OperationResult getResult() {
        return _result;
    }
}
