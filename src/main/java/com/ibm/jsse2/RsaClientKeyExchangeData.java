/*
 * Builds or parses the RSA ClientKeyExchange. The client side makes a 48-byte premaster and
 * encrypts it with PKCS#1 padding; the server side decrypts the received bytes with its private
 * key. Both sides keep the premaster as a SecretKey for key derivation and the ciphertext for
 * send. send writes the ciphertext with the 16-bit length prefix that the server constructor
 * reads.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * ClientKeyExchange of RSA: the premaster secret, encrypted with the server's RSA key.
 */
final class RsaClientKeyExchangeData extends HandshakeMessage {

    final SecretKey preMaster;
    private final byte[] encrypted;

    /** The client's: 48 bytes led by the highest version it offered. */
    RsaClientKeyExchangeData(ProtocolVersion protocolVersion, ProtocolVersion maxVersion, SecureRandom random,
                             PublicKey key) throws IOException {
        // Starts as 48 random bytes, of which the first two are then overwritten.
        byte[] pm = new byte[48];
        random.nextBytes(pm);
        pm[0] = maxVersion.major;
        // For a TLS12 maxVersion the premaster starts with the bytes 3 and 3, whatever version is
        // negotiated.
        pm[1] = maxVersion.minor;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key, random);
            encrypted = c.doFinal(pm);
        } catch (GeneralSecurityException e) {
            // Cipher failures surface as an SSLHandshakeException that keeps the original error as
            // its cause.
            throw (IOException) new SSLHandshakeException("RSA premaster encryption failed").initCause(e);
        }
        preMaster = new SecretKeySpec(pm, "TlsPremasterSecret");
    }

    /**
     * The server's: a premaster that does not decrypt to 48 bytes is replaced by random bytes,
     * so that the handshake fails at Finished and tells an attacker nothing.
     */
    RsaClientKeyExchangeData(ProtocolVersion protocolVersion, ProtocolVersion clientVersion, SecureRandom random,
                             HandshakeInStream in, int length, PrivateKey key) throws IOException {
        encrypted = in.getBytes16();
        byte[] pm;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            pm = c.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            // A decryption failure is not thrown; it falls into the wrong-length case below.
            pm = null;
        }
        // A missing or wrong-length result is replaced by 48 fresh random bytes, so both failure
        // cases go on the same way, with a premaster the client does not share.
        if (pm == null || pm.length != 48) {
            pm = new byte[48];
            random.nextBytes(pm);
        }
        preMaster = new SecretKeySpec(pm, "TlsPremasterSecret");
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    void send(HandshakeOutStream out) {
        out.putBytes16(encrypted);
    }
}
