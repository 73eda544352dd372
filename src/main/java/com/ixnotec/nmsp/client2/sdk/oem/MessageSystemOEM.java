package com.ixnotec.nmsp.client2.sdk.oem;

/**
 * Names the NMSP message system in the logs.
 */
public final class MessageSystemOEM {
    private MessageSystemOEM() {
    }
}
