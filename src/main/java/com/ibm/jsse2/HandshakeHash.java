/*
 * Keeps the raw bytes of every handshake message fed to update(). Any digest can then be computed
 * later over the whole transcript, once the algorithm is known.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

/**
 * The handshake hash: every handshake message of the current handshake, in order. The
 * digests that TLS 1.0 and 1.1 use (MD5 and SHA-1) and the messages themselves, which a
 * TLS 1.2 signature or the PRF hash, are all taken from it.
 */
final class HandshakeHash {

    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();

    void update(byte[] b, int off, int len) {
        messages.write(b, off, len);
    }

    /** The handshake messages so far. */
    byte[] getHandshakeHash() {
        // Despite the name, this returns a copy of the messages themselves, not a digest.
        return messages.toByteArray();
    }

    MessageDigest getMd5() {
        return digest("MD5");
    }

    MessageDigest getSha1() {
        return digest("SHA-1");
    }

    /** A digest that has taken in the handshake messages so far. */
    MessageDigest digest(String algorithm) {
        // Each call hashes the full transcript from the start, so the digest returned does not
        // depend on earlier calls; an unknown algorithm becomes ProviderException.
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(messages.toByteArray());
            return md;
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }
}
