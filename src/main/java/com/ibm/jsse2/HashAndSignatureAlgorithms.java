/*
 * Holds a list of two-byte (hash, signature) pairs, built from a list of arrays or from packed
 * ints, and answers whether a signature byte appears in any pair; toAlgorithmName maps one pair to
 * a JCA name through SignatureScheme. Pairs keep the order they were given in.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of TLS 1.2 (hash, signature) algorithm pairs, each two bytes.
 */
final class HashAndSignatureAlgorithms {

    private final List<byte[]> algorithms;

    HashAndSignatureAlgorithms(List<byte[]> algorithms) {
        // The list is copied, but the byte arrays inside it stay shared with the caller.
        this.algorithms = new ArrayList<>(algorithms);
    }

    /** Each int is hash << 8 | signature. */
    HashAndSignatureAlgorithms(int[] ids) {
        algorithms = new ArrayList<>();
        for (int id : ids) {
            // The high byte goes first: an id of 0x0401 becomes {0x04, 0x01}, and the casts drop
            // any bits above the low 16.
            algorithms.add(new byte[] { (byte) (id >>> 8), (byte) id });
        }
    }

    List<byte[]> getAlgorithms() {
        // Returns the live list, so changes made through it change this object.
        return algorithms;
    }

    boolean supportsSignature(byte signature) {
        for (byte[] alg : algorithms) {
            // Only the second byte is compared, so a pair matches whatever its hash byte is.
            if (alg[1] == signature) {
                return true;
            }
        }
        return false;
    }

    /** The JCA signature name of a pair, such as SHA256withRSA, or null if unknown. */
    static String toAlgorithmName(byte[] alg) {
        SignatureScheme s = SignatureScheme.valueOf(alg[0], alg[1]);
        return s == null ? null : s.getSignatureName();
    }
}
