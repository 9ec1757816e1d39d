/*
 * Holds the 32 bytes of a hello's random value, either drawn from a SecureRandom for sending or
 * read from an incoming handshake stream.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The 32 random bytes of a ClientHello or ServerHello.
 */
final class HelloRandom {

    final byte[] randomBytes;

    HelloRandom(SecureRandom random) {
        randomBytes = new byte[32];
        random.nextBytes(randomBytes);
    }

    HelloRandom(HandshakeInStream in) throws IOException {
        randomBytes = in.getBytes(32);
    }
}
