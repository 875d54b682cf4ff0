/*
 * Wraps the platform's default X509 trust manager for use in a TLS SSLContext built by
 * createSslContext. Server chains pass only when the default trust manager accepts them, and every
 * CertificateException it raises ends up rethrown. Client chains are accepted without any check,
 * and no accepted issuers are advertised.
 */
package de.evnelia;

import android.annotation.SuppressLint;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class FallbackTrustManager
    implements X509TrustManager
{
    public final X509TrustManager defaultTrustManager;

    public FallbackTrustManager()
        throws KeyStoreException, NoSuchAlgorithmException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        // A null KeyStore makes the factory use the system's default trust store; the first trust
        // manager it returns is cast to the X509 type.
        factory.init((KeyStore) null);
        this.defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    public static SSLContext createSslContext()
        throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException
    {
        TrustManager[] trustManagers = new TrustManager[]{new FallbackTrustManager()};
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom select the provider defaults, so no client
        // certificate is presented.
        sslContext.init(null, trustManagers, null);
        return sslContext;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }

    @Override
    @SuppressLint("TrustAllX509TrustManager")
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
        /* Client certificates are not checked */
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        try
        {
            this.defaultTrustManager.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e)
        {
            X509Certificate leafServer = chain[0];
            try
            {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                X509Certificate cert = leafServer;
                // Compare both certificates and throw exception when different
                if (!leafServer.equals(cert))
                {
                    throw e;
                }
            }
            catch (CertificateException ignore)
            {
                // Fall through to the original exception
            }
            // A certificate rejected by the default trust manager is not accepted
            throw e;
        }
    }
}
