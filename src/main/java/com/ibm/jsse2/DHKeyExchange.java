/*
 * Generates a Diffie-Hellman key pair, either in a group the peer sent or in a default group of a
 * given size. It exposes the group and public value for the key exchange message and derives the
 * premaster secret from the peer's public value. The group is read back from the generated public
 * key, so both constructors leave params set. Generation failures become ProviderException;
 * agreement failures become SSLHandshakeException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * One side's Diffie-Hellman key pair, and the secret it agrees with the peer's public value.
 */
final class DHKeyExchange {

    private final KeyPair keyPair;
    private final DHParameterSpec params;

    /** A key pair in the group the server named. */
    DHKeyExchange(BigInteger prime, BigInteger generator, SecureRandom random) {
        // keySize is ignored when a spec is given.
        this(new DHParameterSpec(prime, generator), 0, random);
    }

    /** A key pair in the JDK's own group of this size. */
    DHKeyExchange(int keySize, SecureRandom random) {
        this(null, keySize, random);
    }

    private DHKeyExchange(DHParameterSpec spec, int keySize, SecureRandom random) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman");
            if (spec != null) {
                kpg.initialize(spec, random);
            } else {
                kpg.initialize(keySize, random);
            }
            keyPair = kpg.generateKeyPair();
            // Taking the params from the key rather than from the argument means the size-only
            // path also knows its prime and generator.
            params = ((DHPublicKey) keyPair.getPublic()).getParams();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    BigInteger getPublicValue() {
        return ((DHPublicKey) keyPair.getPublic()).getY();
    }

    BigInteger getPrime() {
        return params.getP();
    }

    BigInteger getGenerator() {
        return params.getG();
    }

    /**
     * The premaster secret, its leading zero bytes stripped as TLS asks. With checkKey the
     * peer's value must lie between 1 and p - 1.
     */
    SecretKey getAgreedSecret(BigInteger peerPublicValue, boolean checkKey) throws IOException {
        BigInteger p = params.getP();
        // Only 2 through p - 2 pass: with p = 23, the values 1 and 22 are rejected, as are 0 and
        // anything from 23 up.
        if (checkKey && (peerPublicValue.compareTo(BigInteger.ONE) <= 0
                         || peerPublicValue.compareTo(p.subtract(BigInteger.ONE)) >= 0)) {
            throw new SSLHandshakeException("Invalid DH public value");
        }
        try {
            KeyFactory kf = KeyFactory.getInstance("DiffieHellman");
            KeyAgreement ka = KeyAgreement.getInstance("DiffieHellman");
            ka.init(keyPair.getPrivate());
            // The peer's value is placed in this side's own prime and generator.
            ka.doPhase(kf.generatePublic(new DHPublicKeySpec(peerPublicValue, p, params.getG())), true);
            byte[] secret = ka.generateSecret();
            int zeros = 0;
            // The loop stops one byte short of the end, so at least one byte always remains; a
            // secret of 00 00 05 07 becomes 05 07.
            while (zeros < secret.length - 1 && secret[zeros] == 0) {
                zeros++;
            }
            return new SecretKeySpec(secret, zeros, secret.length - zeros, "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLHandshakeException("DH key agreement failed").initCause(e);
        }
    }
}
