/*
 * Builds an SSLSocketFactory whose TLS connections validate server certificates against the
 * certificates in the bundled trust_root.bks key store instead of the platform defaults.
 */
package io.mpos.cache;

import io.mpos.shared.helper.AssetsHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslSocketFactoryProvider {

    public SSLSocketFactory createSslSocketFactory() throws IOException,
            KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        // The stream is closed in the finally block even when loading throws, and every checked
        // exception reaches the caller.
        BufferedInputStream stream = AssetsHandler.getInstance().resolveAndCheckAsset("trust_root.bks");
        String password = "KEYSTORE_PASSWORD_PLACEHOLDER";

        KeyStore KS;
        try {
            KS = KeyStore.getInstance("BKS");
            KS.load(stream, password.toCharArray());
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        TrustManagerFactory PKIXFactory = TrustManagerFactory
                .getInstance("X509");
        PKIXFactory.init(KS);
        TrustManager[] customTrustManagers = PKIXFactory.getTrustManagers();
        // No key managers are given, so no client certificate is offered, and the null
        // SecureRandom selects the default; each call builds a new context and factory.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext
                .init(null,
                        customTrustManagers,
                        null);
        return sslContext.getSocketFactory();
    }
}
