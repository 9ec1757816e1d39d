/*
 * Carries the encoded EC point of an ECDH client key exchange, either encoded from a key to send
 * or read from a message.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.interfaces.ECPublicKey;

/**
 * ClientKeyExchange of ECDH: the client's public point.
 */
final class EcdhClientKeyExchangeData extends HandshakeMessage {

    private final byte[] point;

    EcdhClientKeyExchangeData(ECPublicKey key) {
        point = ECDHKeyExchange.encodePoint(key);
    }

    EcdhClientKeyExchangeData(HandshakeInStream in) throws IOException {
        // Only the 8-bit length is read here; the point's form is checked when
        // ECDHKeyExchange.decodePoint decodes it.
        point = in.getBytes8();
    }

    byte[] getEncodedPoint() {
        // Returns a copy so callers cannot change the bytes that send() writes.
        return point.clone();
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    void send(HandshakeOutStream out) {
        out.putBytes8(point);
    }
}
