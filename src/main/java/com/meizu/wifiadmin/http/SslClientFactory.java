/*
 * Creates OkHttp clients that trust the certificate stored in the app asset named crt. The single
 * instance builds one TLS SSLContext when first requested. Each createClient call then makes a new
 * client using that context's socket factory and the given timeout. It also hands out
 * FormBodyBuilder instances.
 */
package com.meizu.wifiadmin.http;

import com.meizu.wifiadmin.WifiAdminApplication;
import com.meizu.wifiadmin.util.Logger2;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SslClientFactory {

    private volatile static SslClientFactory instance;
    private SSLContext sslContext = null;

    private SslClientFactory() {
        initSsl();
    }

    public static SslClientFactory getInstance() {
        if (instance == null) {
            synchronized (SslClientFactory.class) {
                if (instance == null) {
                    instance = new SslClientFactory();
                }
            }
        }
        return instance;
    }

    private void initSsl() {
        InputStream is = null;
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            is = new BufferedInputStream(WifiAdminApplication.getAppContext().getAssets().open("crt"));
            final Certificate ca = cf.generateCertificate(is);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initialises an empty store, which must happen before an entry can
            // be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers then accept only chains that lead to the one loaded certificate.
            trustManagerFactory.init(keyStore);

            sslContext = SSLContext.getInstance("TLS");
            // No key managers means no client certificate; a null SecureRandom uses the default
            // source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (Exception e) {
            // On any failure sslContext stays null and the error is only logged.
            Logger2.errorWithThrowable("HttpManager", "Failed to ini SSL context!! ", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public OkHttpClient createClient(long timeout) {
        OkHttpClient client = new OkHttpClient();
        client.setSslSocketFactory(sslContext.getSocketFactory());
        // The same millisecond timeout applies separately to connect, read and write, e.g. 10000
        // gives 10 seconds each.
        client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
        client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);
        return client;
    }

    public FormBodyBuilder newFormBuilder() {
        return new FormBodyBuilder();
    }

}
