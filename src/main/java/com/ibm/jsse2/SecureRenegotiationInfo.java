/*
 * Holds the verify data carried in the renegotiation_info extension and converts it to and from
 * its wire form: one length byte followed by the data. read parses what the peer sent, and getData
 * produces the bytes to send. Each instance keeps a private copy of its array, and EMPTY is the
 * value used on a first handshake.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/**
 * The renegotiation_info extension: empty on a first handshake, then the verify data of the
 * previous handshake (the client's, and in a ServerHello the server's after it).
 */
final class SecureRenegotiationInfo extends HandshakeExtensionValue {

    static final SecureRenegotiationInfo EMPTY = new SecureRenegotiationInfo(new byte[0]);

    final byte[] verifyData;
    final int verifyDataLength;

    SecureRenegotiationInfo(byte[] clientVerifyData) {
        super(ExtensionType.RENEGOTIATION_INFO);
        // Cloned so that later changes to the caller's array do not alter the extension.
        verifyData = clientVerifyData.clone();
        verifyDataLength = verifyData.length;
    }

    SecureRenegotiationInfo(byte[] clientVerifyData, byte[] serverVerifyData) {
        this(concat(clientVerifyData, serverVerifyData));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static SecureRenegotiationInfo read(byte[] data) throws IOException {
        // The first byte must equal the number of bytes after it: {3, a, b, c} passes, while empty
        // data or {4, a, b} is refused.
        if (data.length == 0 || (data[0] & 0xff) != data.length - 1) {
            throw new SSLProtocolException("Bad renegotiation_info extension");
        }
        return new SecureRenegotiationInfo(Arrays.copyOfRange(data, 1, data.length));
    }

    @Override
    byte[] getData() {
        HandshakeOutStream out = new HandshakeOutStream();
        // Writes the one-byte length and then the data, the inverse of read.
        out.putBytes8(verifyData);
        return out.toByteArray();
    }
}
