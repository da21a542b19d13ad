package io.mpos.internal.callback;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds a TLS socket factory that trusts only the certificates of the bundled trust store asset
 * (BKS), not the platform's default trust store. A missing asset fails with IOException.
 */
public class SslSocketFactoryProvider {

    private static final String TRUST_STORE = "trust_root.bks";
    private static final String TRUST_STORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

    public static SSLSocketFactory getSocketFactory() throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try (InputStream stream = SslSocketFactoryProvider.class.getClassLoader().getResourceAsStream(TRUST_STORE)) {
            if (stream == null) {
                throw new IOException("trust store asset not found: " + TRUST_STORE);
            }
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(stream, TRUST_STORE_PASSWORD.toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No client certificate is offered, and the provider chooses its default SecureRandom.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        }
    }

    public static SSLSocketFactory createSocketFactory() throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        return getSocketFactory();
    }
}
