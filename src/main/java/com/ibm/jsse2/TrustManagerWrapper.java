/*
 * Adds two overloads beside X509TrustManager's own checks: the server check takes the peer host as
 * a string, the client check takes the connection's Socket, and both take a server name. An
 * implementer must supply all four checks and getAcceptedIssuers.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager a caller may hand to the context to be told the host and server name a
 * certificate is checked for.
 */
public interface TrustManagerWrapper extends X509TrustManager {

    void checkServerTrusted(X509Certificate[] chain, String authType, String peerHost, String serverName)
            throws CertificateException;

    void checkClientTrusted(X509Certificate[] chain, String authType, Socket connection, String serverName)
            throws CertificateException;
}
