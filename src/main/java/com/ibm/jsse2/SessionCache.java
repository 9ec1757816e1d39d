/*
 * Keeps resumable sessions in two insertion-ordered maps, one keyed by session id for the server
 * side and one keyed by "host:port" for the client side. put stores a session by id, and also by
 * peer when it has a peer host. When the id map grows past cacheSize, put evicts the earliest
 * entries until it fits. Lookups drop a session that is no longer rejoinable and return null for
 * it. All map access is synchronized on the cache.
 */
package com.ibm.jsse2;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The sessions of a context, one cache for each side: found by id (server) or by the peer's
 * host and port (client). The oldest go when it is full.
 */
final class SessionCache implements SSLSessionContext {

    private final Map<SessionId, SSLSessionImpl> byId = new LinkedHashMap<>();
    private final Map<String, SSLSessionImpl> byPeer = new LinkedHashMap<>();
    private int timeout = 86400;
    /**
     * Zero means no limit, because eviction runs only when cacheSize is above 0.
     */
    private int cacheSize = 20480;

    synchronized SSLSessionImpl get(byte[] id) {
        return rejoinable(byId.get(new SessionId(id)));
    }

    synchronized SSLSessionImpl get(String host, int port) {
        // Key is host and port joined by a colon, such as "server:443", the same form put writes.
        return rejoinable(byPeer.get(host + ":" + port));
    }

    private SSLSessionImpl rejoinable(SSLSessionImpl s) {
        if (s != null && !s.isRejoinable()) {
            remove(s);
            return null;
        }
        return s;
    }

    synchronized void put(SSLSessionImpl session) {
        session.setContext(this);
        byId.put(session.getSessionId(), session);
        if (session.getPeerHost() != null) {
            byPeer.put(session.getPeerHost() + ":" + session.getPeerPort(), session);
        }
        // The first value of an insertion-ordered map is its oldest entry: with a size of 2, a
        // third put evicts the first session.
        while (cacheSize > 0 && byId.size() > cacheSize) {
            remove(byId.values().iterator().next());
        }
    }

    synchronized void remove(SSLSessionImpl session) {
        byId.remove(session.getSessionId());
        // Removed by value, since the session's peer key is not stored with it.
        byPeer.values().remove(session);
    }

    @Override
    public synchronized SSLSession getSession(byte[] id) {
        return get(id);
    }

    @Override
    public synchronized Enumeration<byte[]> getIds() {
        // A snapshot taken under the lock, in insertion order.
        return Collections.enumeration(byId.values().stream().map(SSLSessionImpl::getId).toList());
    }

    @Override
    public void setSessionTimeout(int seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException("negative timeout");
        }
        timeout = seconds;
    }

    @Override
    public int getSessionTimeout() {
        return timeout;
    }

    @Override
    public void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("negative size");
        }
        cacheSize = size;
    }

    @Override
    public int getSessionCacheSize() {
        return cacheSize;
    }
}
