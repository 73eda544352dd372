package com.ixnotec.nmsp.client2.sdk.oem;

/**
 * The message system of the NMSP OEM layer; its class names the log of the native Elvis end-pointer.
 */
public class MessageSystemOEM {
}
