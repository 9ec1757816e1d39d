/*
 * Parses TLS fields from one handshake message at a time, moving a read position forward, and
 * feeds the full message to the handshake hash at most once. setMessage must be given each
 * message, header included, before reading, and digestNow() decides when that message enters the
 * transcript. The body-only constructor serves nested lists and has no hash.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/**
 * Reads the body of the handshake message being processed, and adds the whole message
 * (header and body) to the handshake hash once, when digestNow() is called.
 */
final class HandshakeInStream {

    private final HandshakeHash handshakeHashes;
    private byte[] message = new byte[0];
    private int pos;
    private boolean digested;

    HandshakeInStream(HandshakeHash handshakeHashes) {
        this.handshakeHashes = handshakeHashes;
    }

    /** A stream over the given bytes alone, with nothing to hash. */
    HandshakeInStream(byte[] body) {
        this((HandshakeHash) null);
        message = body;
    }

    void setMessage(byte[] message) {
        this.message = message;
        // Skips the 4-byte header (type and 24-bit length), though the header still goes into the
        // hash.
        this.pos = 4;
        this.digested = false;
    }

    void digestNow() {
        // digested is set even without a hash, so repeated calls for one message never add it
        // twice.
        if (!digested && handshakeHashes != null) {
            handshakeHashes.update(message, 0, message.length);
        }
        digested = true;
    }

    int available() {
        return message.length - pos;
    }

    int getInt8() throws IOException {
        return getBytes(1)[0] & 0xff;
    }

    int getInt16() throws IOException {
        byte[] b = getBytes(2);
        // Big-endian and unsigned: bytes 01 02 give 258.
        return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    }

    int getInt24() throws IOException {
        byte[] b = getBytes(3);
        // Bytes 01 00 00 give 65536.
        return ((b[0] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[2] & 0xff);
    }

    byte[] getBytes(int n) throws IOException {
        // Nothing is consumed when a read would run past the end, but a length prefix read just
        // before it stays consumed.
        if (n < 0 || n > available()) {
            throw new SSLProtocolException("Handshake message too short");
        }
        byte[] b = Arrays.copyOfRange(message, pos, pos + n);
        pos += n;
        return b;
    }

    byte[] getBytes8() throws IOException {
        // Reads a one-byte length, then that many bytes; a length of 0 gives an empty array.
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }
}
