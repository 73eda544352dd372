package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Why a {@link Transaction} failed.
 */
public class TransactionError {
    public static final int TYPE_CANCEL = 0;
    public static final int TYPE_CONNECTION = 1;
    public static final int TYPE_RETRY = 2;
    public static final int TYPE_QUERY = 3;
    public static final int TYPE_UNKNOWN = 4;
    public static final int TYPE_SECURITY = 5;

    private final int _type;
    private final int _errorCode;
    private final String _errorText;
    private final String _prompt;

    public TransactionError(int type, int errorCode, String errorText, String prompt) {
        _type = type;
        _errorCode = errorCode;
        _errorText = errorText;
        _prompt = prompt;
    }

    /** One of the TYPE_ values. */
    public int getType() {
        return _type;
    }

    /** The server's code of the error, or 0. */
    public int getErrorCode() {
        return _errorCode;
    }

    /** The server's text of the error, or null. */
    public String getErrorText() {
        return _errorText;
    }

    /** A text to show the user, or null. */
    public String getPrompt() {
        return _prompt;
    }

    @Override
    public String toString() {
        return "TransactionError(" + _type + ", " + _errorCode + ", " + _errorText + ")";
    }
}
