package com.ixnotec.speechkit;

/**
 * Why a transaction failed, as its listener's onError hears it.
 */
public class TransactionException extends Exception {
    public TransactionException(String message) {
        super(message);
    }
}
