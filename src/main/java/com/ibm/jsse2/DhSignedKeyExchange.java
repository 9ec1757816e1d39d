/*
 * Builds and signs a TLS 1.2 DH ServerKeyExchange whose signature scheme is given by name.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * The server's DH ServerKeyExchange of TLS 1.2, signed with the scheme it names.
 */
final class DhSignedKeyExchange extends HandshakeMessage.DhServerKeyExchangeMessage {

    DhSignedKeyExchange(DHKeyExchange dh, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
                        SecureRandom random, String signatureScheme) throws GeneralSecurityException {
        // ClientHandshaker.getSignatureAlgorithm turns the name into a scheme; passing TLS12 makes
        // sign() keep that scheme and write its id.
        super(dh, key, clientRandom, serverRandom, random, ClientHandshaker.getSignatureAlgorithm(signatureScheme),
              ProtocolVersion.TLS12);
    }
}
