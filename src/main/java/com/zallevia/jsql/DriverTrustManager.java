/*
 * Implements the X509TrustManager callbacks used during a TLS handshake. Server chains go through
 * isServerTrusted, which builds a fresh default trust manager from TrustManagerFactory's default
 * algorithm on every check. checkServerTrusted turns a false result into an IllegalStateException.
 * isClientTrusted and isServerTrusted are boolean helpers outside the interface.
 */
package com.zallevia.jsql;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

// Accepts every client certificate; server certificates are checked by the platform's default trust manager.
class DriverTrustManager implements
        X509TrustManager
{
    public boolean isClientTrusted(X509Certificate[] cert)
    {
        return true;
    }

    public boolean isServerTrusted(X509Certificate[] cert, String authType)
    {
       X509TrustManager tm = defaultTrustManager();
       // With no usable default manager the chain is rejected.
       if (tm == null)
           return false;
       try
       {
           // The default manager signals rejection by throwing CertificateException, which becomes
           // false here.
           tm.checkServerTrusted(cert, authType);
           return true;
       }
       catch (CertificateException e)
       {
           return false;
       }
    }

    private static X509TrustManager defaultTrustManager()
    {
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            for (int i = 0; i < tms.length; i++)
            {
                if (tms[i] instanceof X509TrustManager)
                    return (X509TrustManager) tms[i];
            }
        }
        catch (GeneralSecurityException e)
        {
        }
        // Reached when no X509 manager is offered or the factory fails; the exception is
        // swallowed.
        return null;
    }

    public void checkClientTrusted(	X509Certificate[] chain,	java.lang.String authType)
    {
		return;
    }

    public X509Certificate[] getAcceptedIssuers()
    {
		// An empty array, so no client certificate issuers are advertised.
		return( new X509Certificate[0] );
    }

    public void checkServerTrusted(	X509Certificate[] chain,  java.lang.String authType  )
    {
		if (!isServerTrusted(chain, authType))
			throw new IllegalStateException("Server certificate is not trusted");
    }

}
