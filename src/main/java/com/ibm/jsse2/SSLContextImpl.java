/*
 * Holds the state a "TLS" context shares with all its sockets. engineInit picks one X509 key
 * manager, one trust manager and a random source. The socket factories it makes pass this context
 * to each socket, which reads that state through the package getters. The two session caches and
 * the ephemeral key manager are created with the context and live as long as it does. Factories
 * can be made only after init has set a trust manager, and SSLEngine is not offered.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSLContext "TLS": its key and trust managers, its random source, the client and server
 * session caches and the temporary RSA keys; it makes the socket factories.
 */
public final class SSLContextImpl extends SSLContextSpi {

    private X509ExtendedKeyManager keyManager;
    private X509TrustManager trustManager;
    private SecureRandom secureRandom;
    private final SessionCache clientCache = new SessionCache();
    private final SessionCache serverCache = new SessionCache();
    private final EphemeralKeyManager ephemeralKeyManager = new EphemeralKeyManager();

    /** The first X509 managers given; for nulls, the JDK's defaults (its trustStore properties apply). */
    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        try {
            if (km == null) {
                // A null array is replaced by the managers of the JDK's default-algorithm factory,
                // started with no key store of its own.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(null, null);
                km = kmf.getKeyManagers();
            }
            if (tm == null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                tm = tmf.getTrustManagers();
            }
        } catch (GeneralSecurityException e) {
            // A failure to build the default managers is reported as KeyManagementException, the
            // only checked exception engineInit declares.
            throw new KeyManagementException(e);
        }
        // Cleared first, so a second engineInit never keeps managers from the first.
        keyManager = null;
        trustManager = null;
        for (KeyManager k : km) {
            // Only the first matching manager is taken and later ones are ignored; an empty array
            // finds none and leads to the exception below.
            if (k instanceof X509ExtendedKeyManager && keyManager == null) {
                keyManager = (X509ExtendedKeyManager) k;
            }
        }
        for (TrustManager t : tm) {
            if (t instanceof X509TrustManager && trustManager == null) {
                trustManager = (X509TrustManager) t;
            }
        }
        if (keyManager == null || trustManager == null) {
            throw new KeyManagementException("An X509ExtendedKeyManager and an X509TrustManager are needed");
        }
        // A null random gets a new SecureRandom owned by this context.
        secureRandom = random != null ? random : new SecureRandom();
    }

    X509ExtendedKeyManager getKeyManager() {
        return keyManager;
    }

    X509TrustManager getX509TrustManager() {
        return trustManager;
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }

    EphemeralKeyManager getEphemeralKeyManager() {
        return ephemeralKeyManager;
    }

    private void checkInit() {
        // trustManager serves as the initialized marker; it stays null until engineInit picks one.
        if (trustManager == null) {
            throw new IllegalStateException("SSLContext is not initialized");
        }
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        checkInit();
        return new SSLSocketFactoryImpl(this);
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        checkInit();
        return new SSLServerSocketFactoryImpl(this);
    }

    /** Connections here are sockets only. */
    @Override
    protected SSLEngine engineCreateSSLEngine() {
        throw new UnsupportedOperationException("SSLEngine is not supported");
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        throw new UnsupportedOperationException("SSLEngine is not supported");
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        // Returns the same cache object on every call; the client cache is a separate object, so
        // client and server sessions are kept apart.
        return serverCache;
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }
}
