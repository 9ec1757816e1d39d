/*
 * Carries the body of a DH client key exchange, either built from a public value to send or parsed
 * from a received message.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;

/**
 * ClientKeyExchange of DH: the client's public value (empty when its certificate holds it).
 */
final class DhClientKeyExchangeData extends HandshakeMessage {

    private final BigInteger publicValue;

    DhClientKeyExchangeData(BigInteger publicValue) {
        this.publicValue = publicValue;
    }

    DhClientKeyExchangeData() {
        this((BigInteger) null);
    }

    DhClientKeyExchangeData(HandshakeInStream in) throws IOException {
        // Reads a 16-bit length and then an unsigned big-endian value, so a parsed value is never
        // null or negative, while the no-argument form holds null.
        this(new BigInteger(1, in.getBytes16()));
    }

    BigInteger getClientPublicKey() {
        return publicValue;
    }

    @Override
    int messageType() {
        // The same type number as the ECDH client key exchange.
        return 16;
    }

    @Override
    void send(HandshakeOutStream out) {
        // A null value writes an empty body.
        if (publicValue != null) {
            out.putBytes16(toBytes(publicValue));
        }
    }
}
