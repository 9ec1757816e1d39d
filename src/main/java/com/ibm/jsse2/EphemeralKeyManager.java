/*
 * Caches up to two generated RSA key pairs, one for export and one otherwise, creating each on its
 * first request.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * The temporary RSA key pairs a server signs into its key exchange: 512 bits for export
 * suites, 1024 otherwise, each made once and kept.
 */
final class EphemeralKeyManager {

    private final KeyPair[] keys = new KeyPair[2];

    /**
     * Synchronized, so concurrent first callers get the same pair rather than each generating one.
     */
    synchronized KeyPair getRsaKeyPair(boolean export, SecureRandom random) {
        // Slot 0 holds the export pair, slot 1 the other.
        int i = export ? 0 : 1;
        if (keys[i] == null) {
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(export ? 512 : 1024, random);
                keys[i] = kpg.generateKeyPair();
            } catch (GeneralSecurityException e) {
                // A failed generation returns null and leaves the slot empty, so the next call
                // tries again.
                return null;
            }
        }
        return keys[i];
    }
}
