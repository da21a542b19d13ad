package io.mpos.network;

import io.mpos.internal.callback.SslSocketFactoryProvider;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factories trusting only the bundled trust roots. The TLS 1.2 factory is the same
 * factory: the HTTP client restricts its connections to TLS 1.2 through its connection spec.
 */
public class TlsSocketFactoryProvider {

    public SSLSocketFactory createTlsSocketFactory() throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        return SslSocketFactoryProvider.getSocketFactory();
    }

    public SSLSocketFactory createTls12SocketFactory() throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        return SslSocketFactoryProvider.getSocketFactory();
    }
}
