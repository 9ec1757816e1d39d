/*
 * Holds an EC key pair and runs ECDH with a peer key to get the premaster secret. The pair is
 * either generated on given parameters or a named curve, or taken from existing keys. The static
 * helpers convert between public keys and the uncompressed point encoding used on the wire, using
 * the curve's field size to fix the width of each coordinate. Generation failures become
 * ProviderException; agreement and decoding failures become SSLHandshakeException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * One side's ECDH key pair (ephemeral, or the static key of a certificate), and the secret it
 * agrees with the peer's public key.
 */
final class ECDHKeyExchange {

    private final PrivateKey privateKey;
    private final ECPublicKey publicKey;

    ECDHKeyExchange(ECParameterSpec params, SecureRandom random) {
        this(generate(params, random));
    }

    ECDHKeyExchange(String curveName, SecureRandom random) {
        this(generate(new ECGenParameterSpec(curveName), random));
    }

    ECDHKeyExchange(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        // A public key that is not an EC key fails here with ClassCastException.
        this.publicKey = (ECPublicKey) publicKey;
    }

    private ECDHKeyExchange(KeyPair kp) {
        this(kp.getPrivate(), kp.getPublic());
    }

    private static KeyPair generate(java.security.spec.AlgorithmParameterSpec spec, SecureRandom random) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(spec, random);
            return kpg.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    ECPublicKey getPublicKey() {
        return publicKey;
    }

    SecretKey getAgreedSecret(PublicKey peerKey) throws IOException {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(privateKey);
            ka.doPhase(peerKey, true);
            // Unlike the DH path, leading zero bytes of the shared secret are kept.
            return new SecretKeySpec(ka.generateSecret(), "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLHandshakeException("ECDH key agreement failed").initCause(e);
        }
    }

    /** The secret agreed with a peer's point on this key pair's curve. */
    SecretKey getAgreedSecret(byte[] encodedPoint) throws IOException {
        // Decodes with this pair's own curve parameters, so the peer's point is read as a point on
        // this curve.
        return getAgreedSecret(decodePoint(encodedPoint, publicKey.getParams()));
    }

    /** The uncompressed form of a public key's point. */
    static byte[] encodePoint(ECPublicKey key) {
        // The coordinate width in bytes, rounded up: a 256-bit field gives 32, for a 65-byte
        // output, and a 521-bit field gives 66, for 133 bytes.
        int n = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        byte[] out = new byte[1 + 2 * n];
        // Prefix 4 marks the uncompressed form, the only form decodePoint accepts.
        out[0] = 4;
        copy(key.getW().getAffineX(), out, 1, n);
        copy(key.getW().getAffineY(), out, 1 + n, n);
        return out;
    }

    private static void copy(BigInteger i, byte[] out, int off, int n) {
        // toByteArray may add a leading sign byte (33 bytes for a 256-bit value with its top bit
        // set) or be shorter than n. Taking the last len bytes and right-aligning them drops the
        // sign byte and leaves zero padding in front.
        byte[] b = i.toByteArray();
        int len = Math.min(b.length, n);
        System.arraycopy(b, b.length - len, out, off + n - len, len);
    }

    static ECPublicKey decodePoint(byte[] encoded, ECParameterSpec params) throws IOException {
        int n = (params.getCurve().getField().getFieldSize() + 7) / 8;
        // The length must match the curve exactly, so a compressed point or one sized for another
        // curve is rejected before any key is built.
        if (encoded.length != 1 + 2 * n || encoded[0] != 4) {
            throw new SSLHandshakeException("Unsupported EC point");
        }
        // Both coordinates are read as unsigned, matching the zero-padded form encodePoint writes.
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + n)),
                                new BigInteger(1, Arrays.copyOfRange(encoded, 1 + n, encoded.length)));
        try {
            // Any GeneralSecurityException from the key factory is reported as an invalid point.
            return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params));
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLHandshakeException("Invalid EC point").initCause(e);
        }
    }
}
