/*
 * Gathers the cryptographic steps of the handshake as static helpers over the JCA: one shared
 * SecureRandom, the TLS PRF built from HMAC, a choice of Signature per key and scheme, and sign
 * and verify. sign and verify both go through signature() and update(), so both ends pick the same
 * algorithm and feed the same input for a given key and scheme. Missing providers turn into
 * ProviderException. A bad signature comes back as false or as a GeneralSecurityException.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.security.util.KeyUtil;

/**
 * The crypto the handshake rests on, over the JDK's providers: the PRF of TLS 1.0-1.2,
 * digests, and the signatures of key exchanges and CertificateVerify.
 */
final class CipherUtil {

    /**
     * Shared by every caller of getSecureRandom() for the life of the class.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CipherUtil() {
    }

    static SecureRandom getSecureRandom() {
        return RANDOM;
    }

    /** The digest of a certificate that renegotiation compares. */
    static MessageDigest getDigest() {
        try {
            // A new digest object is returned on each call, so callers never share its state.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }

    static int getKeySize(PublicKey key) {
        return KeyUtil.getKeySize(key);
    }

    static HashAndSignatureAlgorithms getDefaultSignatureAlgorithms() {
        // Each int is one two-byte pair; getSupportedAlgorithms compares the peer's pairs against
        // this list byte by byte.
        return new HashAndSignatureAlgorithms(new int[] {
            0x0401, 0x0403, 0x0402, 0x0501, 0x0503, 0x0601, 0x0603, 0x0201, 0x0203, 0x0202 });
    }

    /** The pairs of a peer's list that this side can sign or verify. */
    static HashAndSignatureAlgorithms getSupportedAlgorithms(HashAndSignatureAlgorithms algorithms) {
        List<byte[]> supported = getDefaultSignatureAlgorithms().getAlgorithms();
        List<byte[]> l = new ArrayList<>();
        // The result keeps the peer's order and any duplicates it sent, and drops pairs this side
        // lacks; an empty result means nothing in common.
        for (byte[] alg : algorithms.getAlgorithms()) {
            for (byte[] s : supported) {
                if (s[0] == alg[0] && s[1] == alg[1]) {
                    l.add(alg);
                }
            }
        }
        return new HashAndSignatureAlgorithms(l);
    }

    /** The PRF: P_SHA256 in TLS 1.2, P_MD5 xor P_SHA1 before. */
    static byte[] prf(ProtocolVersion pv, byte[] secret, String label, byte[] seed, int length) {
        try {
            // The PRF runs over the label bytes followed by the seed.
            byte[] labelSeed = SecureRenegotiationInfo.concat(label.getBytes("US-ASCII"), seed);
            // TLS 1.2 and later always use HMAC-SHA256 here, whatever the suite.
            if (pv.v >= ProtocolVersion.TLS12.v) {
                return pHash(CipherSuite.PRF.P_SHA256.macAlgorithm, secret, labelSeed, length);
            }
            // The halves overlap by one byte for odd lengths. A 47-byte secret gives half 24, with
            // s1 as bytes 0-23 and s2 as bytes 23-46; a 48-byte master secret splits evenly at 24.
            int half = (secret.length + 1) / 2;
            byte[] s1 = java.util.Arrays.copyOfRange(secret, 0, half);
            byte[] s2 = java.util.Arrays.copyOfRange(secret, secret.length - half, secret.length);
            byte[] out = pHash("HmacMD5", s1, labelSeed, length);
            byte[] sha = pHash("HmacSHA1", s2, labelSeed, length);
            // Both streams are exactly length bytes long, so the XOR covers every output byte.
            for (int i = 0; i < length; i++) {
                out[i] ^= sha[i];
            }
            return out;
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * P_hash: A(0) is the seed and A(i) = HMAC(A(i-1)); each output block is HMAC(A(i) followed by
     * seed), and the blocks are joined and cut to length. With HMAC-SHA1, whose blocks are 20
     * bytes, a length of 48 runs three blocks and keeps only 8 bytes of the third. A length of 0
     * returns an empty array.
     */
    private static byte[] pHash(String macAlgorithm, byte[] secret, byte[] seed, int length)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(macAlgorithm);
        mac.init(new SecretKeySpec(secret, macAlgorithm));
        byte[] out = new byte[length];
        byte[] a = seed;
        for (int done = 0; done < length;) {
            // doFinal resets the Mac but keeps its key, so the following update starts a fresh
            // HMAC under the same secret.
            a = mac.doFinal(a);
            mac.update(a);
            byte[] block = mac.doFinal(seed);
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }

    /**
     * A signature over the given parts. With a scheme (TLS 1.2) it is that scheme's; without,
     * as TLS 1.0 and 1.1 sign: RSA over MD5 and SHA-1 of the parts, DSA and ECDSA over SHA-1.
     */
    static Signature signature(Key key, SignatureScheme scheme) throws GeneralSecurityException {
        if (scheme != null) {
            return Signature.getInstance(scheme.getSignatureName());
        }
        // Without a scheme, the key's algorithm decides. NONEwithRSA signs whatever bytes update()
        // feeds it, which for RSA are the 36 bytes of MD5 then SHA-1. Any algorithm other than RSA
        // and DSA is taken as ECDSA.
        switch (key.getAlgorithm()) {
        case "RSA":
            return Signature.getInstance("NONEwithRSA");
        case "DSA":
            return Signature.getInstance("SHA1withDSA");
        default:
            return Signature.getInstance("SHA1withECDSA");
        }
    }

    /** What the signature of legacy RSA takes in: MD5 and SHA-1 of the parts; else the parts. */
    private static void update(Signature s, Key key, SignatureScheme scheme, byte[]... parts)
            throws GeneralSecurityException {
        // Parts are hashed in the order given, so signer and verifier must pass them in the same
        // order, such as client random, server random, parameters.
        if (scheme == null && key.getAlgorithm().equals("RSA")) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) {
                md5.update(p);
                sha.update(p);
            }
            s.update(md5.digest());
            s.update(sha.digest());
        } else {
            for (byte[] p : parts) {
                s.update(p);
            }
        }
    }

    static byte[] sign(PrivateKey key, SignatureScheme scheme, SecureRandom random, byte[]... parts)
            throws GeneralSecurityException {
        Signature s = signature(key, scheme);
        // The given random is passed to the Signature for algorithms that draw random values.
        s.initSign(key, random);
        update(s, key, scheme, parts);
        return s.sign();
    }

    static boolean verify(PublicKey key, SignatureScheme scheme, byte[] signature, byte[]... parts)
            throws GeneralSecurityException {
        Signature s = signature(key, scheme);
        s.initVerify(key);
        update(s, key, scheme, parts);
        return s.verify(signature);
    }
}
