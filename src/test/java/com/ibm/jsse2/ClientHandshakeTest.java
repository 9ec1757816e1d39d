/*
 * Runs our provider as the client against a SunJSSE server holding the test keys, using
 * TlsTestSupport for the listener, an echo thread serving one connection, and a client socket
 * limited to one protocol and suite. Each test joins the echo future at the end, so a server-side
 * failure fails the test; the refusal test instead asserts that the future completed
 * exceptionally.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Our client against the JDK's server. */
class ClientHandshakeTest {

    @Test
    void clientHandshakesAndEchoes() throws Exception {
        // ECDHE_RSA needs the RSA key, whose CN=localhost subject the peer principal assertion
        // below reads.
        SSLServerSocket ss = TlsTestSupport.serverSocket(TlsTestSupport.jdkContext(), "TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        CompletableFuture<Void> server = TlsTestSupport.echo(ss, 1);
        try (SSLSocket s = TlsTestSupport.connect(TlsTestSupport.ourContext(TlsTestSupport.trust()), ss, "TLSv1.2",
                                                  "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA")) {
            assertEquals("hello", TlsTestSupport.roundTrip(s, "hello"));
            assertEquals("TLSv1.2", s.getSession().getProtocol());
            assertEquals("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", s.getSession().getCipherSuite());
            assertEquals("CN=localhost", s.getSession().getPeerPrincipal().getName());
        }
        // The echo thread ends once the client closes its socket and readLine sees end of stream,
        // so this join only returns after the try block.
        server.get(10, TimeUnit.SECONDS);
    }

    @ParameterizedTest
    @CsvSource({
        "TLSv1.2, TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2, TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLSv1.2, TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLSv1.2, TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
        "TLSv1.2, TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2, TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
        "TLSv1.2, TLS_DH_anon_WITH_AES_128_CBC_SHA", "TLSv1.2, TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
        "TLSv1, TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLSv1.1, TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
        "TLSv1, TLS_RSA_WITH_AES_128_CBC_SHA" })
    void eachKeyExchangeAndVersion(String protocol, String suite) throws Exception {
        SSLServerSocket ss = TlsTestSupport.serverSocket(TlsTestSupport.jdkContext(), protocol, suite);
        CompletableFuture<Void> server = TlsTestSupport.echo(ss, 1);
        // Anonymous suites bring no server certificate, so they get anonymousTrust, which accepts
        // only an empty chain.
        boolean anonymous = suite.contains("_anon_");
        try (SSLSocket s = TlsTestSupport.connect(TlsTestSupport.ourContext(
                anonymous ? TlsTestSupport.anonymousTrust() : TlsTestSupport.trust()), ss, protocol, suite)) {
            // more than one record each way, so the CBC state runs on between records
            String longLine = "x".repeat(20000);
            assertEquals(longLine, TlsTestSupport.roundTrip(s, longLine));
            // A short line after the long one checks that the record state left by the
            // multi-record exchange still decrypts.
            assertEquals("again", TlsTestSupport.roundTrip(s, "again"));
            assertEquals(protocol, s.getSession().getProtocol());
        }
        server.get(10, TimeUnit.SECONDS);
    }

    /** No suite in common (the JDK's server refuses), and a server certificate nothing trusts. */
    @ParameterizedTest
    @CsvSource({ "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, true, handshake_failure",
                 "TLS_RSA_WITH_AES_128_CBC_SHA, false, certificate_" })
    void handshakeRefused(String clientSuite, boolean trusted, String alert) throws Exception {
        // The server allows only TLS_RSA, so the first row's ECDHE_RSA client has no suite in
        // common, while the second row matches but lacks trust.
        SSLServerSocket ss = TlsTestSupport.serverSocket(TlsTestSupport.jdkContext(), "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA");
        CompletableFuture<Void> server = TlsTestSupport.echo(ss, 1);
        // the JDK's default trust store knows nothing of the test keys
        try (SSLSocket s = TlsTestSupport.connect(TlsTestSupport.ourContext(trusted ? TlsTestSupport.trust() : null), ss,
                                                  "TLSv1.2", clientSuite)) {
            SSLException e = assertThrows(SSLException.class, s::startHandshake);
            // which certificate alert is sent depends on hidden strings matched in the trust manager's message
            assertTrue(e.getMessage().startsWith(alert), e.getMessage());
        }
        // The server's handshake fails as well, so its echo future completes exceptionally within
        // the timeout.
        assertThrows(Exception.class, () -> server.get(10, TimeUnit.SECONDS));
    }

    /** A connection that fails reaches the caller as the socket's own error. */
    @Test
    void connectionRefused() throws Exception {
        int port;
        // Binding to port 0 and closing at once yields a port that was just free, so the connect
        // below normally finds no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // createSocket(host, port) connects immediately, so the refusal surfaces there, before any
        // handshake.
        assertThrows(ConnectException.class,
                     () -> TlsTestSupport.ourContext(TlsTestSupport.trust()).getSocketFactory().createSocket("localhost", port));
    }
}
