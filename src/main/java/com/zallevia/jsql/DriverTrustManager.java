package com.zallevia.jsql;

import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

// Accepts every client certificate; server certificates are checked by the platform's default trust manager.
class DriverTrustManager implements
        X509TrustManager
{
    public boolean isClientTrusted(X509Certificate[] cert)
    {
        return true;
    }

    public boolean isServerTrusted(X509Certificate[] cert)
    {
       X509TrustManager tm = defaultTrustManager();
       return tm != null && tm.isServerTrusted(cert);
    }

    private static X509TrustManager defaultTrustManager()
    {
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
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
        return null;
    }

    public void checkClientTrusted(	X509Certificate[] chain,	java.lang.String authType)
    {
		return;
    }

    public X509Certificate[] getAcceptedIssuers()
    {
		return( new X509Certificate[0] );
    }

    public void checkServerTrusted(	X509Certificate[] chain,  java.lang.String authType  )
    {
		if (!isServerTrusted(chain))
			throw new IllegalStateException("Server certificate is not trusted");
    }

}
