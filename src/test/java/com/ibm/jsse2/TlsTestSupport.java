/*
 * Shared fixtures for the handshake tests: a lazily built PKCS12 key store, trust managers,
 * contexts for SunJSSE and for our provider, and socket helpers. A typical test calls
 * serverSocket, starts echo on it, opens a client with connect and exchanges lines with roundTrip;
 * echo's future then reports any server error. Enabled protocols and suites are set before any
 * I/O, so the handshake triggered by the first send or startHandshake uses only the one version
 * and suite given.
 */
package com.ibm.jsse2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Keys made once with keytool (RSA, EC, DSA, and an EC key certified by the RSA key for
 * ECDH_RSA), the JDK's own TLS as the peer, our provider, and a line echoed over a socket.
 */
final class TlsTestSupport {

    /**
     * Used to load the store and to init the key manager; it must match the store password passed
     * to keytool below.
     */
    static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Built once per JVM by keyStore() and shared by every later caller.
     */
    private static KeyStore keyStore;

    static {
        // the JDK's peer must run TLS 1.0/1.1, anonymous and static ECDH suites
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
    }

    private TlsTestSupport() {
    }

    /**
     * Creates the keys in a fresh temporary directory by running keytool as a child process, then
     * loads the file; later calls return the cached store. Synchronized so concurrent callers do
     * not generate the keys twice.
     */
    static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            File dir = Files.createTempDirectory("tls-test").toFile();
            String ks = new File(dir, "keys.p12").getPath();
            keytool("-genkeypair", "-alias", "rsa", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-keystore", ks);
            keytool("-genkeypair", "-alias", "ec", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost", "-keystore", ks);
            keytool("-genkeypair", "-alias", "dsa", "-keyalg", "DSA", "-keysize", "2048", "-dname", "CN=localhost", "-keystore", ks);
            // ecrsa starts out self-signed like the others; the three steps below replace its
            // chain.
            keytool("-genkeypair", "-alias", "ecrsa", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost", "-keystore", ks);
            String req = new File(dir, "ecrsa.csr").getPath();
            String crt = new File(dir, "ecrsa.crt").getPath();
            // A certificate request for ecrsa is signed by the rsa key, and the reply is imported
            // over ecrsa's entry.
            keytool("-certreq", "-alias", "ecrsa", "-file", req, "-keystore", ks);
            keytool("-gencert", "-alias", "rsa", "-infile", req, "-outfile", crt, "-keystore", ks);
            keytool("-importcert", "-noprompt", "-alias", "ecrsa", "-file", crt, "-keystore", ks);
            keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(ks)) {
                keyStore.load(in, PASSWORD);
            }
        }
        return keyStore;
    }

    private static void keytool(String... args) throws Exception {
        // Five extra slots: one for the keytool path and four for the store options appended after
        // args. For example, four args give a nine-element command: path at 0, args at 1-4,
        // options at 5-8.
        String[] cmd = new String[args.length + 5];
        // keytool comes from the running JDK's java.home, so it matches the runtime.
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        System.arraycopy(new String[] { "-storepass", "changeit", "-storetype", "PKCS12" }, 0, cmd, args.length + 1, 4);
        // stderr is merged into stdout and read to the end before waitFor, so the child cannot
        // block on a full pipe and its messages land in the failure text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
    }

    /** Trust in the certificates of the test keys. */
    static TrustManager[] trust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The first call from any helper triggers key generation.
        tmf.init(keyStore());
        return tmf.getTrustManagers();
    }

    /** Accepts a server without a certificate, and no other. */
    static TrustManager[] anonymousTrust() {
        return new TrustManager[] { new X509TrustManager() {
            // Rejects any client chain.
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client is trusted");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Null and zero-length chains both pass, matching a server that sends no
                // certificate.
                if (chain != null && chain.length > 0) {
                    throw new CertificateException("a server with a certificate");
                }
            }

            // Empty, so no issuer names are offered to a peer.
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
    }

    /** The JDK's own TLS, with the test keys. */
    static SSLContext jdkContext() throws Exception {
        // The key manager holds all four keys, so the JDK server can pick RSA, EC, DSA or the
        // RSA-signed EC key to match the suite under test.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keyStore(), PASSWORD);
        // SunJSSE is named explicitly, so the peer is the JDK's own implementation even if another
        // TLS provider ranks ahead of it.
        SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
        c.init(kmf.getKeyManagers(), trust(), null);
        return c;
    }

    static SSLContext ourContext(TrustManager[] tm) throws Exception {
        // No key managers, so a server from this context has no certificate; tm may be null,
        // leaving trust to the provider.
        SSLContext c = SSLContext.getInstance("TLS", new TlsProvider());
        c.init(null, tm, null);
        return c;
    }

    static SSLServerSocket serverSocket(SSLContext c, String protocol, String suite) throws IOException {
        // Port 0 picks a free ephemeral port; connect reads it back through getLocalPort.
        SSLServerSocket ss = (SSLServerSocket) c.getServerSocketFactory().createServerSocket(0);
        ss.setEnabledProtocols(new String[] { protocol });
        ss.setEnabledCipherSuites(new String[] { suite });
        return ss;
    }

    /** Accepts connections in the background and echoes lines; the future holds the first failure. */
    static CompletableFuture<Void> echo(ServerSocket ss, int connections) {
        return CompletableFuture.runAsync(() -> {
            // try (ss) closes the listener after the last expected connection or on the first
            // error, so an extra client is refused.
            try (ss) {
                for (int i = 0; i < connections; i++) {
                    try (SSLSocket s = (SSLSocket) ss.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        // Echo ends for a connection when the client closes; renegotiate and
                        // invalidate act before they are echoed, so the reply to renegotiate
                        // travels after the new handshake.
                        for (String line; (line = in.readLine()) != null;) {
                            if (line.equals("renegotiate")) {
                                s.startHandshake();
                            } else if (line.equals("invalidate")) {
                                s.getSession().invalidate();
                            }
                            send(s, line);
                        }
                    }
                }
            } catch (IOException e) {
                // Wrapped because runAsync takes a Runnable; the future then completes
                // exceptionally with this RuntimeException, which tests unwrap.
                throw new RuntimeException(e);
            }
        });
    }

    static SSLSocket connect(SSLContext c, ServerSocket ss, String protocol, String suite) throws IOException {
        // The socket is connected here but no handshake has run, so the settings below still
        // govern it.
        SSLSocket s = (SSLSocket) c.getSocketFactory().createSocket("localhost", ss.getLocalPort());
        s.setEnabledProtocols(new String[] { protocol });
        s.setEnabledCipherSuites(new String[] { suite });
        return s;
    }

    static void send(SSLSocket s, String line) throws IOException {
        // A fresh PrintStream for each line, left open, since closing it would close the socket's
        // output.
        PrintStream out = new PrintStream(s.getOutputStream(), true, StandardCharsets.UTF_8);
        out.print(line + "\n");
        out.flush();
    }

    /** Sends a line and reads the reply. */
    static String roundTrip(SSLSocket s, String line) throws IOException {
        send(s, line);
        StringBuilder sb = new StringBuilder();
        // Bytes are read one at a time straight from the socket stream, so nothing after the
        // newline is held back from the next call. Each byte becomes one char, so only single-byte
        // characters come back unchanged. End of stream before a newline throws instead of looping
        // on -1.
        for (int c; (c = s.getInputStream().read()) != '\n';) {
            if (c < 0) {
                throw new IOException("closed");
            }
            sb.append((char) c);
        }
        return sb.toString();
    }
}
