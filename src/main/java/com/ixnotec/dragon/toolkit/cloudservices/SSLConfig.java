/*
 * Carries the SSL context's self-signed flag and certificate strings to the gateway under the name
 * "ssl"; getFields puts the three public fields into a new dictionary as given, null strings
 * included.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** Config of the SSL context: whether a self-signed certificate is accepted, and which one. */
public class SSLConfig extends NMTConfig {
    public final boolean enableSelfSignedCert;
    public final String certSummary;
    public final String certData;

    public SSLConfig(boolean enableSelfSignedCert, String certSummary, String certData) {
        super("ssl");
        this.enableSelfSignedCert = enableSelfSignedCert;
        this.certSummary = certSummary;
        this.certData = certData;
    }

    @Override
    public Data.Dictionary getFields() {
        Data.Dictionary fields = new Data.Dictionary();
        fields.put("self_signed", new Data.Boolean(enableSelfSignedCert));
        fields.put("cert_summary", certSummary);
        fields.put("cert_data", certData);
        return fields;
    }
}
