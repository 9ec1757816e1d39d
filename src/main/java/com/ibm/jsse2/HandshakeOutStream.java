/*
 * Collects handshake messages, each framed as a type byte and a 24-bit length, hashes them on
 * commit, and on flush writes the whole buffer as one handshake record before emptying it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects outgoing handshake messages. commit() adds what was written since the last commit
 * to the handshake hash (a HelloRequest excepted, as TLS asks); flush() commits and sends it
 * to the peer in handshake records. Without a connection it is a plain buffer.
 */
final class HandshakeOutStream extends ByteArrayOutputStream {

    private final HandshakeContext connection;
    private final HandshakeHash handshakeHashes;
    /**
     * Offset of the first byte not yet hashed; it moves only by whole messages and returns to 0 on
     * flush.
     */
    private int committed;

    HandshakeOutStream(HandshakeContext connection, HandshakeHash handshakeHashes) {
        this.connection = connection;
        this.handshakeHashes = handshakeHashes;
    }

    HandshakeOutStream() {
        this(null, null);
    }

    void commit() {
        // The length is big-endian: header bytes 1,0,0,5 mean type 1 with 5 body bytes, so 9 bytes
        // are hashed and committed moves by 9; fewer than 4 bytes left ends the loop.
        while (committed + 4 <= count) {
            int len = ((buf[committed + 1] & 0xff) << 16) | ((buf[committed + 2] & 0xff) << 8) | (buf[committed + 3] & 0xff);
            if (buf[committed] != 0) {
                handshakeHashes.update(buf, committed, 4 + len);
            }
            committed += 4 + len;
        }
    }

    @Override
    public void flush() throws IOException {
        commit();
        // 22 is the TLS handshake content type; an empty buffer sends no record.
        if (count > 0) {
            connection.writeRecord((byte) 22, buf, 0, count);
        }
        reset();
        committed = 0;
    }

    void putInt8(int i) {
        write(i);
    }

    void putInt16(int i) {
        write(i >>> 8);
        write(i);
    }

    /**
     * write keeps only the low 8 bits, so 0x010203 goes out as 01 02 03.
     */
    void putInt24(int i) {
        write(i >>> 16);
        putInt16(i);
    }

    void putBytes8(byte[] b) {
        putInt8(b.length);
        write(b, 0, b.length);
    }

    void putBytes16(byte[] b) {
        putInt16(b.length);
        write(b, 0, b.length);
    }

    void putBytes24(byte[] b) {
        putInt24(b.length);
        write(b, 0, b.length);
    }
}
