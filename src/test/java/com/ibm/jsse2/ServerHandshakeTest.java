/*
 * Tests our provider as the server: first against a SunJSSE client, then against our own client
 * for refusal and session resumption. The server context has no key managers, so the tests use the
 * anonymous DH suite. TlsTestSupport.echo supplies the server loop, and its future reports
 * server-side failures.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Our server, with the JDK's client and with ours. */
class ServerHandshakeTest {

    private static final String DH_ANON = "TLS_DH_anon_WITH_AES_128_CBC_SHA";

    @Test
    void serverHandshakesAndEchoesWithJdkClient() throws Exception {
        SSLServerSocket ss = TlsTestSupport.serverSocket(TlsTestSupport.ourContext(null), "TLSv1.2", DH_ANON);
        CompletableFuture<Void> server = TlsTestSupport.echo(ss, 1);
        try (SSLSocket s = TlsTestSupport.connect(TlsTestSupport.jdkContext(), ss, "TLSv1.2", DH_ANON)) {
            assertEquals("hello", TlsTestSupport.roundTrip(s, "hello"));
            // Checks that the JDK client agreed on the only suite the server allowed.
            assertEquals(DH_ANON, s.getSession().getCipherSuite());
        }
        server.get(10, TimeUnit.SECONDS);
    }

    /** A client offering only certificate suites, or only a version below the server's lowest. */
    @ParameterizedTest
    @CsvSource({ "TLSv1.2, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLSv1, " + DH_ANON })
    void refusedClientGetsHandshakeFailure(String clientProtocol, String clientSuite) throws Exception {
        // Unlike serverSocket, this listener keeps the provider's default suites and allows two
        // versions, so refusal comes from the client's offer alone: an ECDHE_RSA-only offer needs
        // a certificate the keyless server lacks, and a TLSv1-only offer is below TLSv1.1.
        SSLServerSocket ss = (SSLServerSocket) TlsTestSupport.ourContext(null).getServerSocketFactory().createServerSocket(0);
        ss.setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
        CompletableFuture<Void> server = TlsTestSupport.echo(ss, 1);
        try (SSLSocket s = TlsTestSupport.connect(TlsTestSupport.ourContext(TlsTestSupport.anonymousTrust()), ss,
                                                  clientProtocol, clientSuite)) {
            SSLException e = assertThrows(SSLException.class, s::startHandshake);
            // The whole message must be exactly handshake_failure, with nothing appended.
            assertEquals("handshake_failure", e.getMessage());
        }
        // The echo lambda wraps its IOException in a RuntimeException, and get wraps that in
        // ExecutionException, hence two getCause steps to reach the SSLHandshakeException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> server.get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause().getCause() instanceof javax.net.ssl.SSLHandshakeException, e.toString());
    }

    /** The second connection resumes; after either side invalidates the session, a full handshake runs. */
    @ParameterizedTest
    @CsvSource({ "none, true", "invalidate, false", "client, false" })
    void sessionResumption(String invalidate, boolean resumed) throws Exception {
        SSLServerSocket ss = TlsTestSupport.serverSocket(TlsTestSupport.ourContext(null), "TLSv1.2", DH_ANON);
        // Two connections are served; the same client context makes both, so its session cache can
        // offer the first session on the second connect.
        CompletableFuture<Void> server = TlsTestSupport.echo(ss, 2);
        SSLContext client = TlsTestSupport.ourContext(TlsTestSupport.anonymousTrust());
        byte[] first;
        try (SSLSocket s = TlsTestSupport.connect(client, ss, "TLSv1.2", DH_ANON)) {
            // The first line doubles as a command: invalidate makes the echo server invalidate its
            // session before replying, while none and client are plainly echoed.
            assertEquals(invalidate, TlsTestSupport.roundTrip(s, invalidate));
            first = s.getSession().getId();
            // Invalidating on the client side before close keeps the session from being offered
            // again.
            if (invalidate.equals("client")) {
                s.getSession().invalidate();
            }
        }
        try (SSLSocket s = TlsTestSupport.connect(client, ss, "TLSv1.2", DH_ANON)) {
            assertEquals("again", TlsTestSupport.roundTrip(s, "again"));
            // Equal ids mean the session was resumed; the invalidate and client rows expect a
            // fresh id from a full handshake.
            assertEquals(resumed, java.util.Arrays.equals(first, s.getSession().getId()));
        }
        server.get(10, TimeUnit.SECONDS);
    }
}
