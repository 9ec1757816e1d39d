/*
 * Describes a TLS 1.2 signature scheme as a pair of hash and key algorithm, and converts lists of
 * schemes between wire bytes and objects. Parsing goes from extension_data to raw two-byte pairs
 * and then to schemes, skipping pairs it does not know. Encoding writes each scheme's two id bytes
 * behind a 16-bit length. valueOf creates a fresh instance on every call, so find matches schemes
 * by their id bytes rather than by identity.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A TLS 1.2 signature scheme: a hash and a key algorithm, their JCA signature name, and the
 * two bytes that stand for them on the wire.
 */
final class SignatureScheme {

    enum HashAlgorithm {
        /**
         * Ids are the TLS 1.2 hash algorithm codes sent on the wire.
         */
        MD5(1), SHA1(2), SHA224(3), SHA256(4), SHA384(5), SHA512(6);

        final int id;

        HashAlgorithm(int id) {
            this.id = id;
        }
    }

    enum KeyAlgorithm {
        RSA(1), DSA(2), ECDSA(3);

        final int id;

        KeyAlgorithm(int id) {
            this.id = id;
        }
    }

    private final HashAlgorithm hashAlgorithm;
    private final KeyAlgorithm keyAlgorithm;
    private final String signatureName;
    final int padMode;

    SignatureScheme(HashAlgorithm hashAlgorithm, KeyAlgorithm keyAlgorithm, String signatureName, int padMode) {
        this.hashAlgorithm = hashAlgorithm;
        this.keyAlgorithm = keyAlgorithm;
        this.signatureName = signatureName;
        this.padMode = padMode;
    }

    String getSignatureName() {
        return signatureName;
    }

    byte[] getId() {
        return new byte[] { (byte) hashAlgorithm.id, (byte) keyAlgorithm.id };
    }

    /** The scheme of a (hash, signature) pair, or null if either is unknown. */
    static SignatureScheme valueOf(int hash, int signature) {
        for (HashAlgorithm h : HashAlgorithm.values()) {
            for (KeyAlgorithm k : KeyAlgorithm.values()) {
                if (h.id == hash && k.id == signature) {
                    // The name joins the two enum names, so (4, 1) gives SHA256withRSA.
                    return new SignatureScheme(h, k, h.name() + "with" + k.name(), 240);
                }
            }
        }
        return null;
    }

    /** The schemes this side offers and accepts, most preferred first. */
    static Collection<SignatureScheme> getDefaultSignatureSchemes() {
        return toSignatureSchemes(CipherUtil.getDefaultSignatureAlgorithms());
    }

    static HashAndSignatureAlgorithms parseSignatureAlgorithms(byte[] value) {
        List<byte[]> l = new ArrayList<>();
        // Starts at 2 to skip the list length and takes pairs while both bytes are present, so {0,
        // 4, 4, 1, 2, 3} yields (4, 1) and (2, 3), and a trailing odd byte is ignored.
        for (int i = 2; i + 1 < value.length; i += 2) {
            l.add(new byte[] { value[i], value[i + 1] });
        }
        return new HashAndSignatureAlgorithms(l);
    }

    /** The known schemes of a list; without one, the defaults. */
    static Collection<SignatureScheme> toSignatureSchemes(HashAndSignatureAlgorithms algorithms) {
        if (algorithms == null) {
            return getDefaultSignatureSchemes();
        }
        List<SignatureScheme> l = new ArrayList<>();
        for (byte[] alg : algorithms.getAlgorithms()) {
            // Bytes are sign-extended, so values above 127 become negative, match no id and are
            // dropped.
            SignatureScheme s = valueOf(alg[0], alg[1]);
            if (s != null) {
                l.add(s);
            }
        }
        return l;
    }

    /** The wire form of a list of schemes: a 16-bit length, then two bytes each. */
    static byte[] encode(Collection<SignatureScheme> schemes) {
        HandshakeOutStream list = new HandshakeOutStream();
        for (SignatureScheme s : schemes) {
            // For example, SHA256withRSA followed by SHA1withECDSA encodes to 00 04 04 01 02 03.
            list.write(s.getId(), 0, 2);
        }
        HandshakeOutStream out = new HandshakeOutStream();
        out.putBytes16(list.toByteArray());
        return out.toByteArray();
    }

    /** The scheme that the peer names with these two bytes, if it is one of ours. */
    static SignatureScheme find(Collection<SignatureScheme> schemes, byte[] id) {
        for (SignatureScheme s : schemes) {
            if (java.util.Arrays.equals(s.getId(), id)) {
                return s;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return signatureName;
    }
}
