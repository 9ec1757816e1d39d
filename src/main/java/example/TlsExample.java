/*
 * Parses the command line into four settings, builds a TLS context from the provider, then runs
 * either a client that sends standard input line by line or an echo server. Both sides restrict
 * protocol and suite the same way: the client per socket through configure, the server once on its
 * listening socket. With --renegotiate each side starts a new handshake around the first line.
 * With --resume the client opens a second connection from the same context after the first closes,
 * and printSession shows each session's protocol, suite and id for comparison. Any error ends the
 * program with a printed message and exit status 1.
 */
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.TlsProvider;

/**
 * A caller of the provider, as the README's start command:
 *   client HOST PORT [--protocol P] [--suite NAME] [--resume] [--renegotiate]
 *   server PORT [--protocol P] [--suite NAME] [--renegotiate]
 * The client sends each line of standard input and prints each reply; the server echoes lines.
 */
public final class TlsExample {

    /**
     * Null leaves the socket's enabled protocols as they are; --protocol sets exactly one name.
     */
    private String protocol;
    /**
     * Null leaves the enabled suites as they are; a name containing _anon_ also switches context()
     * to the certificate-less trust manager.
     */
    private String suite;
    /**
     * Read only by the client, after its first connection closes.
     */
    private boolean resume;
    /**
     * Read by both sides, and acted on only around the first line of a connection.
     */
    private boolean renegotiate;

    public static void main(String[] args) {
        try {
            TlsExample example = new TlsExample();
            // Options start after the fixed arguments: index 3 for client HOST PORT, 2 for server
            // PORT. An empty args throws ArrayIndexOutOfBoundsException here, which the catch
            // below reports; a mode word that is neither client nor server still has its options
            // parsed from index 2 before being rejected.
            int options = args[0].equals("client") ? 3 : 2;
            for (int i = options; i < args.length; i++) {
                switch (args[i]) {
                // A value-taking option at the end of args reads past the array and fails the same
                // way as a missing argument.
                case "--protocol" -> example.protocol = args[++i];
                case "--suite" -> example.suite = args[++i];
                case "--resume" -> example.resume = true;
                case "--renegotiate" -> example.renegotiate = true;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
                }
            }
            if (args[0].equals("client")) {
                example.client(args[1], Integer.parseInt(args[2]));
            } else if (args[0].equals("server")) {
                example.server(Integer.parseInt(args[1]));
            } else {
                throw new IllegalArgumentException("client or server?");
            }
        } catch (IOException | RuntimeException | java.security.GeneralSecurityException e) {
            System.out.println("error: " + e);
            System.exit(1);
        }
    }

    /** For an anonymous suite, a trust manager that accepts a server without a chain, and no other. */
    private SSLContext context() throws java.security.GeneralSecurityException {
        // A new provider instance is passed directly, so it need not be installed in the security
        // settings.
        SSLContext context = SSLContext.getInstance("TLS", new TlsProvider());
        TrustManager[] tm = null;
        // Only an _anon_ suite gets the custom trust manager; otherwise init receives null trust
        // managers and the provider chooses.
        if (suite != null && suite.contains("_anon_")) {
            tm = new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("no client certificate is trusted");
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // An anonymous server sends no certificate, so a null or empty chain is the
                    // only case that passes.
                    if (chain != null && chain.length > 0) {
                        throw new CertificateException("only a server without a certificate is accepted");
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };
        }
        context.init(null, tm, null);
        return context;
    }

    private void configure(SSLSocket s) {
        if (protocol != null) {
            s.setEnabledProtocols(new String[] { protocol });
        }
        if (suite != null) {
            s.setEnabledCipherSuites(new String[] { suite });
        }
    }

    /**
     * Hex-encodes the session id two lowercase digits per byte: bytes 0x0a, 0xff print as 0aff,
     * and an empty id prints nothing after session=.
     */
    private static void printSession(SSLSession session) {
        StringBuilder id = new StringBuilder();
        for (byte b : session.getId()) {
            id.append(String.format("%02x", b));
        }
        System.out.println("protocol=" + session.getProtocol() + " suite=" + session.getCipherSuite() + " session=" + id);
    }

    private void client(String host, int port) throws IOException, java.security.GeneralSecurityException {
        SSLContext context = context();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The socket connects on creation, but the handshake starts only after configure has
        // narrowed protocols and suites, so the handshake uses those choices.
        try (SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
            configure(s);
            s.startHandshake();
            printSession(s.getSession());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintStream out = new PrintStream(s.getOutputStream(), true, StandardCharsets.UTF_8);
            boolean first = true;
            // One reply line is read per line sent, so the client blocks until the server echoes;
            // end of standard input ends the loop and closes the socket.
            for (String line; (line = stdin.readLine()) != null;) {
                out.print(line + "\n");
                out.flush();
                System.out.println(in.readLine());
                // Renegotiation runs once, after the first reply, so the first line travels under
                // the initial handshake and the rest under the new one.
                if (first && renegotiate) {
                    s.startHandshake();
                    printSession(s.getSession());
                }
                first = false;
            }
        }
        // The second connection comes from the same context, whose client session cache can offer
        // the first session; comparing the two printed ids shows whether it was resumed. No data
        // is exchanged on it.
        if (resume) {
            try (SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
                configure(s);
                s.startHandshake();
                printSession(s.getSession());
            }
        }
    }

    private void server(int port) throws IOException, java.security.GeneralSecurityException {
        SSLContext context = context();
        // Settings on the listening socket carry over to each accepted socket, which is why no
        // per-socket configure call is made here.
        try (ServerSocket ss = context.getServerSocketFactory().createServerSocket(port)) {
            if (protocol != null) {
                ((SSLServerSocket) ss).setEnabledProtocols(new String[] { protocol });
            }
            if (suite != null) {
                ((SSLServerSocket) ss).setEnabledCipherSuites(new String[] { suite });
            }
            // Serves one client at a time without end; accept errors are caught per connection, so
            // only a failure creating or configuring the listener reaches main.
            while (true) {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    s.startHandshake();
                    printSession(s.getSession());
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintStream out = new PrintStream(s.getOutputStream(), true, StandardCharsets.UTF_8);
                    boolean first = true;
                    for (String line; (line = in.readLine()) != null;) {
                        // The server renegotiates after reading the first line but before echoing
                        // it, so the client's first reply arrives after the new handshake.
                        if (first && renegotiate) {
                            s.startHandshake();
                            printSession(s.getSession());
                        }
                        first = false;
                        out.print(line + "\n");
                        out.flush();
                    }
                } catch (IOException e) {
                    // A failing connection is reported and the loop goes on to the next client.
                    System.out.println("error: " + e);
                }
            }
        }
    }
}
