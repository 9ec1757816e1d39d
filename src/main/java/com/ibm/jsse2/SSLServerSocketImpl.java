/*
 * Holds the settings that accepted sockets inherit: suites, protocols, client-auth mode, client
 * mode and session creation. accept builds an SSLSocketImpl on the shared context, copies those
 * settings onto it and only then passes it to implAccept to take the incoming connection, so the
 * settings are in place before any traffic. Arrays are cloned in and out, so callers can't change
 * the settings afterwards.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * A server socket whose accepted connections run the server side of TLS.
 */
final class SSLServerSocketImpl extends SSLServerSocket {

    private final SSLContextImpl context;
    /**
     * Suites and protocols start as the defaults, so a socket accepted before any setter call gets
     * those.
     */
    private String[] suites = SSLSocketImpl.defaultCipherSuites();
    private String[] protocols = SSLSocketImpl.defaultProtocols();
    private boolean needClientAuth;
    private boolean wantClientAuth;
    private boolean clientMode;
    private boolean sessionCreation = true;

    SSLServerSocketImpl(SSLContextImpl context) throws IOException {
        this.context = context;
    }

    @Override
    public Socket accept() throws IOException {
        SSLSocketImpl s = new SSLSocketImpl(context, clientMode);
        s.setEnabledCipherSuites(suites);
        s.setEnabledProtocols(protocols);
        s.setWantClientAuth(wantClientAuth);
        // At most one of the two flags is true, because the setters below clear each other; need
        // is applied after want, and only when it is set.
        if (needClientAuth) {
            s.setNeedClientAuth(true);
        }
        s.setEnableSessionCreation(sessionCreation);
        // Joins the waiting connection to the prepared socket, blocking until a connection
        // arrives.
        implAccept(s);
        return s;
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return suites.clone();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        CipherSuiteList.valueOf(suites); // an unknown name fails here, as the API asks
        // The list is stored only after the check above succeeds, so a bad list leaves the earlier
        // setting in place.
        this.suites = suites.clone();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return SSLSocketImpl.defaultCipherSuites();
    }

    @Override
    public String[] getSupportedProtocols() {
        return SSLSocketImpl.defaultProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return protocols.clone();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        new HandshakeSettings(protocols); // an unknown protocol fails here, as the API asks
        // As with suites, the check comes before storing.
        this.protocols = protocols.clone();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        needClientAuth = need;
        // Need and want exclude each other: setting either one clears the other, as the
        // SSLServerSocket contract describes.
        wantClientAuth = false;
    }

    @Override
    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        wantClientAuth = want;
        needClientAuth = false;
    }

    @Override
    public boolean getWantClientAuth() {
        return wantClientAuth;
    }

    @Override
    public void setUseClientMode(boolean mode) {
        clientMode = mode;
    }

    @Override
    public boolean getUseClientMode() {
        return clientMode;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        sessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return sessionCreation;
    }
}
