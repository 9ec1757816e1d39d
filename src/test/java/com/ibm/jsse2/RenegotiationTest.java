/*
 * Puts our provider on both ends of a TLSv1.1 anonymous Diffie-Hellman connection, so no keys are
 * needed, and drives renegotiation from client and server through the echo helper. The second test
 * corrupts the client socket's stored verify data before renegotiating and expects both ends to
 * fail.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Secure renegotiation between our client and our server. */
class RenegotiationTest {

    private static final String DH_ANON = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

    /**
     * Every client here uses anonymousTrust, which accepts the certificate-less server this suite
     * implies.
     */
    private static SSLSocket connect(SSLServerSocket ss) throws Exception {
        return TlsTestSupport.connect(TlsTestSupport.ourContext(TlsTestSupport.anonymousTrust()), ss, "TLSv1.1", DH_ANON);
    }

    @Test
    void renegotiatedFromEachSide() throws Exception {
        // A context without key managers suffices for the server, since the anonymous suite sends
        // no certificate.
        SSLServerSocket ss = TlsTestSupport.serverSocket(TlsTestSupport.ourContext(null), "TLSv1.1", DH_ANON);
        CompletableFuture<Void> server = TlsTestSupport.echo(ss, 1);
        try (SSLSocket s = connect(ss)) {
            assertEquals("before", TlsTestSupport.roundTrip(s, "before"));
            // Client-initiated renegotiation on an open connection; the next round trip checks
            // that data still flows afterward.
            s.startHandshake();
            assertEquals("client renegotiated", TlsTestSupport.roundTrip(s, "client renegotiated"));
            // the server sends a HelloRequest, which the client answers with a new handshake
            assertEquals("renegotiate", TlsTestSupport.roundTrip(s, "renegotiate"));
            assertEquals("after", TlsTestSupport.roundTrip(s, "after"));
        }
        server.get(10, TimeUnit.SECONDS);
    }

    /** Verify data that does not match the last handshake ends the renegotiation, on either side. */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void wrongVerifyDataRefused(boolean clientData) throws Exception {
        SSLServerSocket ss = TlsTestSupport.serverSocket(TlsTestSupport.ourContext(null), "TLSv1.1", DH_ANON);
        CompletableFuture<Void> server = TlsTestSupport.echo(ss, 1);
        try (SSLSocket s = connect(ss)) {
            assertEquals("before", TlsTestSupport.roundTrip(s, "before"));
            // Twelve zero bytes match the length of TLS 1.0-1.2 Finished verify data but not its
            // value, so the renegotiation_info check on one end sees a mismatch.
            if (clientData) {
                ((SSLSocketImpl) s).setClientVerifyData(new byte[12]);
            } else {
                ((SSLSocketImpl) s).setServerVerifyData(new byte[12]);
            }
            SSLException e = assertThrows(SSLException.class, s::startHandshake);
            // Only the alert name before the first colon is compared, so any detail after it may
            // vary.
            assertEquals("handshake_failure", e.getMessage().split(":")[0]);
        }
        // The server's side of the failed renegotiation ends its echo loop with an error.
        assertThrows(Exception.class, () -> server.get(10, TimeUnit.SECONDS));
    }
}
