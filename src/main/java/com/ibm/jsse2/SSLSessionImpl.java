/*
 * Holds one session's negotiated values for later resumption, plus the session view that JSSE
 * callers see: id, version, suite, master secret, certificate chains, times and application
 * values. A session belongs to the cache set by setContext; that cache supplies the timeout
 * isValid applies, and invalidate removes the session from it. isRejoinable needs a valid session
 * with a non-empty id and a master secret, so the master secret must be set before a session can
 * be resumed. nullSession stands for a connection without a session and is never valid.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * A TLS session: what a resumed handshake takes up again (version, suite, master secret,
 * certificates), under its id.
 */
final class SSLSessionImpl implements SSLSession {

    /** The session of a connection that has none. */
    static final SSLSessionImpl nullSession = new SSLSessionImpl(null, null, null, new SessionId(new byte[0]), null, -1);

    private final ProtocolVersion protocolVersion;
    private final CipherSuite suite;
    private final SessionId sessionId;
    private final String peerHost;
    private final int peerPort;
    private final Collection<SignatureScheme> localSignAlgorithms;
    /**
     * Times are in epoch milliseconds; lastAccessedTime starts equal to creationTime and changes
     * only through setLastAccessedTime.
     */
    private final long creationTime = System.currentTimeMillis();
    private long lastAccessedTime = creationTime;
    private SecretKey masterSecret;
    private X509Certificate[] peerCertificates;
    private X509Certificate[] localCertificates;
    private PrivateKey localPrivateKey;
    /**
     * Once set, the flag is never cleared.
     */
    private boolean invalidated;
    /**
     * Null until setContext is called; invalidate and the timeout both depend on it.
     */
    private SessionCache context;
    /**
     * Application values by name; putValue and removeValue notify any value that is a binding
     * listener.
     */
    private final Map<String, Object> values = new HashMap<>();

    /** A session the server names. */
    SSLSessionImpl(ProtocolVersion protocolVersion, CipherSuite suite, Collection<SignatureScheme> localSignAlgorithms,
                   SessionId sessionId, String peerHost, int peerPort) {
        this.protocolVersion = protocolVersion;
        this.suite = suite;
        this.localSignAlgorithms = localSignAlgorithms;
        this.sessionId = sessionId;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    /** A new session of this server, with a new random id. */
    SSLSessionImpl(ProtocolVersion protocolVersion, CipherSuite suite, Collection<SignatureScheme> localSignAlgorithms,
                   SecureRandom random, String peerHost, int peerPort) {
        // The id comes from the random source through SessionId; everything else is as in the main
        // constructor.
        this(protocolVersion, suite, localSignAlgorithms, new SessionId(random), peerHost, peerPort);
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    CipherSuite getSuite() {
        return suite;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    SecretKey getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(SecretKey masterSecret) {
        this.masterSecret = masterSecret;
    }

    byte getCompressionMethod() {
        return 0;
    }

    void setPeerCertificates(X509Certificate[] chain) {
        // Chains are cloned on the way in and out, so callers can't alter them inside the session;
        // null stays null.
        peerCertificates = chain == null ? null : chain.clone();
    }

    void setLocalCertificates(X509Certificate[] chain) {
        localCertificates = chain == null ? null : chain.clone();
    }

    void setLocalPrivateKey(PrivateKey key) {
        localPrivateKey = key;
    }

    void setLastAccessedTime(long time) {
        lastAccessedTime = time;
    }

    void setContext(SessionCache context) {
        this.context = context;
    }

    /** Whether a later handshake may resume it: valid, named, keyed and not timed out. */
    boolean isRejoinable() {
        // isValid already covers invalidation, nullSession and the timeout; the extra checks
        // refuse a session with no id or no master secret.
        return isValid() && sessionId.length() != 0 && masterSecret != null;
    }

    @Override
    public byte[] getId() {
        return sessionId.getId();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public void invalidate() {
        invalidated = true;
        if (context != null) {
            // Removes this session from its cache, so later lookups there don't find it; without a
            // cache, only the flag is set.
            context.remove(this);
        }
    }

    @Override
    public boolean isValid() {
        if (invalidated || this == nullSession) {
            return false;
        }
        int timeout = context == null ? 0 : context.getSessionTimeout();
        // The cache timeout is in seconds, and 0 means none. With a timeout of 3600, a session
        // stays valid for 3,600,000 ms from creation, however often it is accessed.
        return timeout == 0 || System.currentTimeMillis() - creationTime < timeout * 1000L;
    }

    @Override
    public void putValue(String name, Object value) {
        // A value replaced under the same name is unbound before the new one is bound; both events
        // name this session and the key.
        Object old = values.put(name, value);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public void removeValue(String name) {
        Object old = values.remove(name);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public String[] getValueNames() {
        // Returns a fresh array on each call; names added later do not appear in it.
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // A missing or empty peer chain counts as an unauthenticated peer and throws.
        if (peerCertificates == null || peerCertificates.length == 0) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return peerCertificates.clone();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return localCertificates == null ? null : localCertificates.clone();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // The principal is the subject of the chain's first certificate, which is the peer's own.
        return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    @Override
    public Principal getLocalPrincipal() {
        // Null when no local chain was set or when it is empty.
        return localCertificates == null || localCertificates.length == 0 ? null
                : localCertificates[0].getSubjectX500Principal();
    }

    @Override
    public String getCipherSuite() {
        // Without a suite or version, as in nullSession, the placeholder names are returned.
        return suite == null ? "SSL_NULL_WITH_NULL_NULL" : suite.name;
    }

    @Override
    public String getProtocol() {
        return protocolVersion == null ? "NONE" : protocolVersion.name;
    }

    @Override
    public String getPeerHost() {
        return peerHost;
    }

    @Override
    public int getPeerPort() {
        return peerPort;
    }

    @Override
    public int getPacketBufferSize() {
        // Room for the 5-byte record header, the largest 16384-byte fragment and up to 2048 bytes
        // of protection overhead, 18437 bytes in all.
        return 5 + 16384 + 2048;
    }

    @Override
    public int getApplicationBufferSize() {
        // The largest plaintext a single record carries.
        return 16384;
    }

    @Override
    public String toString() {
        return "Session(" + creationTime + "|" + getCipherSuite() + ")";
    }
}
