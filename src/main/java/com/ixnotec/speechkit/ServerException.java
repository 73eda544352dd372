package com.ixnotec.speechkit;

/**
 * The cloud could not serve the request, or its answer could not be read.
 */
public class ServerException extends TransactionException {
    public ServerException(String message) {
        super(message);
    }
}
