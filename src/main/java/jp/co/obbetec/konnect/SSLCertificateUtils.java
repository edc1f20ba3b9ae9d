/*
 * Helpers for HTTPS connections that skip certificate and host checks. They offer a URL scheme
 * test, a TLS socket factory whose trust manager accepts any server chain, and a host name
 * verifier that accepts any host.
 */
package jp.co.obbetec.konnect;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * For a server whose certificate is not to be checked (validateSSLCertificate false).
 */
class SSLCertificateUtils {

    private SSLCertificateUtils() {}

    static boolean isHttpsUrl(String url) {
        // Case-insensitive prefix test; null gives false.
        return url != null && url.toLowerCase().startsWith("https://");
    }

    static SSLSocketFactory getSSLSocketFactoryIgnoreSSLCertificate() throws GeneralSecurityException {
        TrustManager trustAll = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            // Returns without throwing for any chain, so no server chain is rejected.
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random source make SSLContext use its defaults; only the
        // trust manager is replaced.
        context.init(null, new TrustManager[] {trustAll}, null);
        return context.getSocketFactory();
    }

    static HostnameVerifier getHostnameVerifierIgnoreSSLCertificate() {
        // Returns true for every host name and session.
        return (hostname, session) -> true;
    }

}
