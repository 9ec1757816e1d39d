/*
 * Wraps session id bytes so they can serve as a map key: equality and hash compare contents, and
 * the array is copied in and out so a stored key cannot change. New server ids are 32 random
 * bytes.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A session id, up to 32 bytes; an empty one names no session.
 */
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    SessionId(SecureRandom random) {
        id = new byte[32];
        random.nextBytes(id);
    }

    int length() {
        return id.length;
    }

    byte[] getId() {
        return id.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionId && Arrays.equals(id, ((SessionId) o).id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            // Two lowercase hex digits per byte, so {0x0a, 0xff} gives "0aff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
