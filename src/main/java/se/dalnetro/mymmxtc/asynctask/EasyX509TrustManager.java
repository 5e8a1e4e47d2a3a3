/*
 * Trust manager that hands every client, server and issuer check to the first X509 manager built
 * by the default TrustManagerFactory for the given keystore.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager
{
    private X509TrustManager standardTrustManager = null;
    /**
     * Constructor for EasyX509TrustManager.
     */
    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException
    {
        super();
        // With a null keystore the factory falls back to the platform's default trusted
        // certificates.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        TrustManager[] trustmanagers = factory.getTrustManagers();
        // With no manager to delegate to, construction fails instead of leaving
        // standardTrustManager null.
        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        this.standardTrustManager = (X509TrustManager)trustmanagers[0];
    }
    /**
     * @see X509TrustManager#checkClientTrusted(X509Certificate[],String authType)
     */
    public void checkClientTrusted(X509Certificate[] certificates,String authType) throws CertificateException
    {
        standardTrustManager.checkClientTrusted(certificates, authType);
    }
    /**
     * @see X509TrustManager#checkServerTrusted(X509Certificate[],String authType)
     */
    public void checkServerTrusted(X509Certificate[] certificates,String authType) throws CertificateException
    {
        Log.d("myMMXtc","checkServerTrusted");
        boolean allowedServerName = false;
        // Testing stops once any subject name has CN= followed somewhere later by MMX, matched
        // case-sensitively; CN=mail.MMX.example, O=Org matches, while CN=mmx.example does not.
        for (X509Certificate certificate : certificates) {
            if (!allowedServerName) {
                String cn = certificate.getSubjectDN().getName();
                if (cn.matches("(.*)CN=(.*)MMX(.*)")) {
                    allowedServerName = true;
                }
            }
        }
        // The match only selects which debug line is logged; the delegate below decides trust in
        // both cases and throws CertificateException to reject the chain.
        if (!allowedServerName) {
            Log.d("myMMXtc","Using default trust manager:");
        }
        standardTrustManager.checkServerTrusted(certificates, authType);
    }
    /**
     * @see X509TrustManager#getAcceptedIssuers()
     */
    public X509Certificate[] getAcceptedIssuers()
    {
        return standardTrustManager.getAcceptedIssuers();
    }
}
