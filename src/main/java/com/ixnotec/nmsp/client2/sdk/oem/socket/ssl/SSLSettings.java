package com.ixnotec.nmsp.client2.sdk.oem.socket.ssl;

/**
 * TLS settings of a connection: whether a self-signed server certificate is accepted, and which one.
 */
public class SSLSettings {
    /** Accept a self-signed server certificate that the platform does not trust. */
    public boolean enableSelfSignedCert;
    /** When set, the accepted self-signed certificate's subject must contain this text. */
    public String certSummary;
    /** When set, the accepted self-signed certificate must be this one (Base64 DER, PEM armour allowed). */
    public String certData;

    public SSLSettings() {
    }
}
