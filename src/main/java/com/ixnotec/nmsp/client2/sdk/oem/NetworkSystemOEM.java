package com.ixnotec.nmsp.client2.sdk.oem;

/**
 * Names the NMSP network system in the logs.
 */
public final class NetworkSystemOEM {
    private NetworkSystemOEM() {
    }
}
