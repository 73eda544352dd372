/*
 * Builds the SSLSocketFactory for TLS connections. Without settings, or with self-signed
 * certificates disabled, the platform's default factory is returned as is. Otherwise a TLS context
 * gets one trust manager that first asks the platform's default X509 manager, and only when that
 * rejects the server chain checks a lone certificate against the settings. Client chains and
 * accepted issuers are left to the platform manager.
 */
package com.ixnotec.nmsp.client2.sdk.oem.socket.ssl;

import android.util.Base64;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factories for TLS connections. The platform's trust decides; when the settings allow a self-signed
 * certificate, a server certificate the platform rejects is still accepted if it is self-signed, valid, and matches
 * the configured certificate data and summary (where given).
 */
public final class NmspSSLSocketFactory {

    private NmspSSLSocketFactory() {
    }

    public static SSLSocketFactory getSocketFactory(SSLSettings settings) {
        if (settings == null || !settings.enableSelfSignedCert) {
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave the context's defaults; only the
            // trust decision is replaced.
            context.init(null, new TrustManager[] {new SelfSignedTrustManager(settings)}, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            // Any failure building the context or the platform manager is rethrown unchecked, so
            // callers get no fallback factory.
            throw new IllegalStateException("Unable to create the TLS socket factory", e);
        }
    }

    private static final class SelfSignedTrustManager implements X509TrustManager {
        private final X509TrustManager _platform;
        private final SSLSettings _settings;

        SelfSignedTrustManager(SSLSettings settings) throws Exception {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore loads the platform's default CA store; of the returned managers the
            // last X509 one is kept.
            tmf.init((KeyStore) null);
            X509TrustManager platform = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    platform = (X509TrustManager) tm;
                }
            }
            _platform = platform;
            _settings = settings;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            _platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                _platform.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (!isAcceptedSelfSigned(chain)) {
                    // The platform's exception is rethrown unchanged, so callers see its reason
                    // when the self-signed check also fails.
                    throw e;
                }
            }
        }

        private boolean isAcceptedSelfSigned(X509Certificate[] chain) {
            // Only a one-certificate chain can qualify, since a self-signed server certificate
            // stands alone.
            if (chain == null || chain.length != 1) {
                return false;
            }
            X509Certificate cert = chain[0];
            try {
                cert.checkValidity();
                // Verifying with its own public key proves the certificate signed itself; any
                // validity, signature, decoding or encoding failure lands in the catch and
                // rejects.
                cert.verify(cert.getPublicKey());
                if (_settings.certData != null && _settings.certData.length() > 0) {
                    // Strips PEM lines such as BEGIN CERTIFICATE and all whitespace, leaving bare
                    // Base64 for a byte-for-byte DER comparison.
                    String b64 = _settings.certData.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                    if (!Arrays.equals(Base64.decode(b64, Base64.DEFAULT), cert.getEncoded())) {
                        return false;
                    }
                }
                // The subject name is in RFC 2253 form and certSummary is matched as a substring,
                // e.g. "CN=gw" matches "CN=gw,O=Lab".
                if (_settings.certSummary != null && _settings.certSummary.length() > 0
                        && !cert.getSubjectX500Principal().getName().contains(_settings.certSummary)) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return _platform.getAcceptedIssuers();
        }
    }
}
