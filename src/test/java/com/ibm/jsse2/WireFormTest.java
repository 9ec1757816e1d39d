/*
 * Exercises the provider's internals without sockets. Handshake messages are written with
 * HandshakeOutStream and parsed back from HandshakeInStream, and RecordCipher pairs built from one
 * random key block seal and open records. The record tests rely on the sealing and opening ciphers
 * advancing in step, so each test keeps one pair for its whole sequence.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** The rules under the handshake: a hello's wire form read back, and the record's MAC and padding. */
class WireFormTest {

    /**
     * The HandshakeHash cast picks the constructor overload that takes a hash.
     */
    private static HandshakeInStream readBack(HandshakeMessage m) throws Exception {
        HandshakeOutStream out = new HandshakeOutStream();
        m.write(out);
        HandshakeInStream in = new HandshakeInStream((HandshakeHash) null);
        in.setMessage(out.toByteArray());
        return in;
    }

    @Test
    void clientHelloReadBack() throws Exception {
        SecureRandom random = new SecureRandom();
        HandshakeMessage.ClientHelloMessage hello = new HandshakeMessage.ClientHelloMessage(random, ProtocolVersion.TLS12,
                new SessionId(random), new CipherSuiteList(CipherSuite.supported()));
        // Only renegotiation info is added here; the curve and signature checks below show the
        // constructor adds those extensions itself.
        hello.extensions.addExtension(new SecureRenegotiationInfo(new byte[] { 1, 2, 3 }));
        HandshakeInStream in = readBack(hello);
        HandshakeMessage.ClientHelloMessage read = new HandshakeMessage.ClientHelloMessage(in, 0);

        // Zero bytes left means the parser consumed exactly what write produced.
        assertEquals(0, in.available());
        assertEquals(ProtocolVersion.TLS12, read.protocolVersion);
        assertArrayEquals(hello.clientRandom.randomBytes, read.clientRandom.randomBytes);
        assertEquals(hello.sessionId, read.sessionId);
        assertEquals(hello.cipherSuites.toString(), read.cipherSuites.toString());
        assertArrayEquals(new byte[] { 1, 2, 3 },
                          ((SecureRenegotiationInfo) read.extensions.getExtension(ExtensionType.RENEGOTIATION_INFO)).verifyData);
        assertArrayEquals(NamedCurves.DEFAULT.getCurveIds(),
                          ((NamedCurves) read.extensions.getExtension(ExtensionType.ELLIPTIC_CURVES)).getCurveIds());
        assertEquals(SignatureScheme.getDefaultSignatureSchemes().toString(),
                     ((SignatureAlgorithmsExtension) read.extensions.getExtension(ExtensionType.SIGNATURE_ALGORITHMS))
                             .getSignatureAlgorithms().toString());
    }

    @Test
    void truncatedHelloIsRefused() throws Exception {
        HandshakeMessage.ServerHelloMessage hello = new HandshakeMessage.ServerHelloMessage();
        hello.serverVersion = ProtocolVersion.TLS11;
        hello.serverRandom = new HelloRandom(new SecureRandom());
        hello.sessionId = new SessionId(new byte[32]);
        hello.cipherSuite = CipherSuite.RENEGOTIATION_SCSV;
        HandshakeOutStream out = new HandshakeOutStream();
        hello.write(out);
        HandshakeInStream in = new HandshakeInStream((HandshakeHash) null);
        // 40 bytes stops short of a full hello: a 2-byte version, a 32-byte random and a 32-byte
        // session id alone need 66, so parsing runs out inside the session id.
        in.setMessage(Arrays.copyOf(out.toByteArray(), 40));
        assertThrows(SSLProtocolException.class, () -> new HandshakeMessage.ServerHelloMessage(in, 36));
    }

    private static RecordCipher[] pair(ProtocolVersion pv) {
        // The block holds 2 * (20 + 16 + 16) = 104 random bytes. Both ciphers get the same block
        // and the same offsets 0, 40 and 72, so whatever one seals the other can open.
        byte[] keyBlock = new byte[2 * (20 + 16 + 16)];
        new SecureRandom().nextBytes(keyBlock);
        return new RecordCipher[] {
            new RecordCipher(pv, keyBlock, 0, 40, 72, true, new SecureRandom()),
            new RecordCipher(pv, keyBlock, 0, 40, 72, false, new SecureRandom()) };
    }

    /** Records in sequence open as sealed: TLS 1.0's chained IV, TLS 1.1's explicit one. */
    @ParameterizedTest
    @ValueSource(ints = { 0x0301, 0x0302 })
    void recordsOpenInSequence(int version) throws Exception {
        // 0x0301 splits into 3 and 1, and 0x0302 into 3 and 2, the major and minor bytes of TLS
        // 1.0 and 1.1.
        RecordCipher[] c = pair(ProtocolVersion.valueOf(version >> 8, version & 0xff));
        // Lengths run from empty to more than one block, and the fill value equals the length, so
        // each record differs. Records are opened in the order sealed, because each side's
        // sequence, and for TLS 1.0 the carried IV, advances per record.
        for (int len : new int[] { 0, 1, 15, 16, 100 }) {
            byte[] data = new byte[len];
            Arrays.fill(data, (byte) len);
            byte[] sealed = c[0].seal((byte) 23, data, 0, len);
            // CBC output is whole 16-byte blocks whatever the length, including the empty record,
            // which still carries MAC and padding.
            assertEquals(0, sealed.length % 16);
            assertArrayEquals(data, c[1].open((byte) 23, sealed));
        }
    }

    /** A changed byte (IV, data, MAC or padding), a changed content type, or a replay fails. */
    @ParameterizedTest
    @ValueSource(ints = { 0, 17, 47, -1, -2 })
    void tamperedRecordFails(int where) throws Exception {
        // The 16 bytes of application data fill exactly one block; byte 0 lies in the first
        // 16-byte block of the sealed record, 17 in the second and 47 in the third.
        RecordCipher[] c = pair(ProtocolVersion.TLS11);
        byte[] data = "application data".getBytes();
        byte[] sealed = c[0].seal((byte) 23, data, 0, data.length);
        byte type = 23;
        if (where >= 0) {
            sealed[where] ^= 1;
        } else if (where == -1) {
            // 22 differs from the 23 used when sealing, and the content type is covered by the
            // MAC, so the record fails.
            type = 22;
        } else {
            // Opening a copy once succeeds and advances the receiver's sequence, so the untouched
            // original is then out of sequence.
            c[1].open((byte) 23, sealed.clone()); // the same record again is a replay
        }
        final byte t = type;
        SSLException e = assertThrows(SSLException.class, () -> c[1].open(t, sealed));
        // Every kind of change yields the same bad_record_mac message.
        assertTrue(e.getMessage().contains("bad_record_mac"));
    }
}
