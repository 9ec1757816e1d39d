/*
 * Runs TLS over a plain connection, which is either this socket's own superclass connection or a
 * layered socket that it wraps. It frames and protects records and reads them one at a time.
 * Handshake records go to a handshaker that is created on demand and dropped once it reports done.
 * Reading, handshaking and renegotiation all run on whichever thread holds readLock, from
 * startHandshake or the application input stream, while writeLock serialises record writes from
 * any thread. The handshaker calls back through the HandshakeContext methods to send alerts,
 * switch write keys and store renegotiation state, and any failure sends one fatal alert, closes
 * the socket and surfaces as an SSLException.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * A TLS connection: the record layer, and a ClientHandshaker or ServerHandshaker for each
 * handshake (the first, a renegotiation, a HelloRequest answered), run inline as records come.
 */
final class SSLSocketImpl extends SSLSocket implements HandshakeContext {

    /**
     * Largest plaintext fragment per record, 2^14 bytes; writes are split at this size, and
     * inbound records may exceed it by at most 2048 bytes of protection overhead.
     */
    private static final int MAX_FRAGMENT = 16384;

    private final SSLContextImpl context;
    /**
     * Read by newHandshaker to pick the client or server role, so a change applies from the next
     * handshaker on.
     */
    private boolean clientMode;
    private String host;
    private int port;
    /**
     * Non-null when this socket wraps another connected socket; all I/O then goes through that
     * socket and the superclass connection stays unused.
     */
    private Socket layered;
    /**
     * Matters only for a layered socket: when false, closing this socket leaves the wrapped one
     * open.
     */
    private boolean autoClose = true;
    private InputStream sockIn;
    private OutputStream sockOut;

    private CipherSuiteList enabledSuites = new CipherSuiteList(CipherSuite.supported());
    private HandshakeSettings settings = new HandshakeSettings(defaultProtocols());
    /**
     * 0 means none, 1 wanted, 2 needed, as the client-auth setters store it.
     */
    private byte clientAuthMode;
    private boolean sessionCreation = true;

    /**
     * Non-null exactly while a handshake is running; it also decides whether end of stream counts
     * as a clean close or as a truncated handshake.
     */
    private HandshakerBase handshaker;
    /**
     * Session of the last completed handshake; it stays null until the first one finishes, and
     * both application streams wait for it.
     */
    private SSLSessionImpl session;
    /**
     * Stays null until the peer's ChangeCipherSpec; after that every record is opened with the
     * cipher the handshaker returned.
     */
    private RecordCipher readCipher;
    private RecordCipher writeCipher;
    private boolean secureRenegotiation;
    private byte[] certHash;
    /**
     * Starts empty, so a first handshake carries no previous verify data.
     */
    private byte[] clientVerifyData = new byte[0];
    private byte[] serverVerifyData = new byte[0];

    /**
     * Buffered plaintext: the bytes from appPos to the end are unread, and appPos never goes past
     * appData.length.
     */
    private byte[] appData = new byte[0];
    private int appPos;
    /**
     * Volatile because the output stream and close check it without holding readLock.
     */
    private volatile boolean closed;
    /**
     * Set on a clean end of stream or a close_notify; readers then get -1 once the buffer is
     * drained.
     */
    private boolean inboundDone;
    /**
     * readLock serialises record reading and handshaking; writeLock keeps records from different
     * threads from interleaving on the wire.
     */
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    private final List<HandshakeCompletedListener> listeners = new ArrayList<>();
    private final InputStream appIn = new AppInputStream();
    private final OutputStream appOut = new AppOutputStream();

    /** An unconnected socket: a client's to connect, or one a server socket accepts into. */
    SSLSocketImpl(SSLContextImpl context, boolean clientMode) {
        this.context = context;
        this.clientMode = clientMode;
    }

    /**
     * Connects at once and keeps host for getPeerHost; port need not be stored, because with no
     * layered socket getPeerPort asks the superclass.
     */
    SSLSocketImpl(SSLContextImpl context, String host, int port) throws IOException {
        this(context, true);
        this.host = host;
        connect(new InetSocketAddress(host, port));
    }

    /** A client connection over a socket already connected. */
    SSLSocketImpl(SSLContextImpl context, Socket socket, String host, int port, boolean autoClose) {
        // Nothing is read from or written to the wrapped socket until a handshake starts.
        this(context, true);
        this.layered = socket;
        this.host = host;
        this.port = port;
        this.autoClose = autoClose;
    }

    static String[] defaultProtocols() {
        // Returns a new array on each call, so callers may change it.
        return new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };
    }

    static String[] defaultCipherSuites() {
        return new CipherSuiteList(CipherSuite.supported()).toStringArray();
    }

    // ---- the record layer ----

    private InputStream sockIn() throws IOException {
        // Opened on first use and then cached, because an unconnected socket has no stream yet.
        if (sockIn == null) {
            sockIn = layered != null ? layered.getInputStream() : super.getInputStream();
        }
        return sockIn;
    }

    @Override
    public void writeRecord(byte type, byte[] b, int off, int len) throws IOException {
        synchronized (writeLock) {
            if (sockOut == null) {
                sockOut = layered != null ? layered.getOutputStream() : super.getOutputStream();
            }
            // Record version comes from the active write keys, else from the version the running
            // handshaker chose, else TLS 1.0 for the very first hello.
            ProtocolVersion v = writeCipher != null ? writeCipher.version
                    : handshaker != null ? handshaker.protocolVersion : ProtocolVersion.TLS10;
            // Splits the data into records of at most MAX_FRAGMENT bytes, so 40000 bytes go out as
            // 16384, 16384 and 7232. A len of 0 still writes one empty record, which is why the
            // output stream skips empty writes.
            do {
                int n = Math.min(len, MAX_FRAGMENT);
                // With write keys, seal protects the fragment and may make it longer; without
                // them, the plaintext is copied as is.
                byte[] fragment = writeCipher != null ? writeCipher.seal(type, b, off, n) : Arrays.copyOfRange(b, off, off + n);
                // Five-byte header: type, version major and minor, then the fragment length in
                // big-endian order.
                byte[] record = new byte[5 + fragment.length];
                record[0] = type;
                record[1] = v.major;
                record[2] = v.minor;
                record[3] = (byte) (fragment.length >>> 8);
                record[4] = (byte) fragment.length;
                System.arraycopy(fragment, 0, record, 5, fragment.length);
                sockOut.write(record);
                off += n;
                len -= n;
            } while (len > 0);
            // Flushed once, after all fragments are written and still under writeLock.
            sockOut.flush();
        }
    }

    @Override
    public void setWriteCipher(RecordCipher cipher) {
        writeCipher = cipher;
    }

    /**
     * Loops because a socket read may return fewer bytes than asked. It returns null only when end
     * of stream comes before any byte and eofAllowed is set; end of stream after a partial read
     * always throws EOFException.
     */
    private byte[] readFully(int n, boolean eofAllowed) throws IOException {
        byte[] b = new byte[n];
        for (int done = 0; done < n;) {
            int r = sockIn().read(b, done, n - done);
            if (r < 0) {
                if (eofAllowed && done == 0) {
                    return null;
                }
                throw new EOFException("Connection closed by the peer");
            }
            done += r;
        }
        return b;
    }

    /** Reads and takes in one record; a failure sends the alert it calls for and closes. */
    private void readRecord() throws IOException {
        try {
            readRecordContent();
        } catch (IOException | RuntimeException e) {
            // Errors raised through fatal have already sent their alert and closed the socket, so
            // closed is true and no second alert goes out.
            if (!closed) {
                // Maps the failure to an alert: protocol errors get unexpected_message (10),
                // handshake errors get handshake_failure (40), and anything else gets
                // internal_error (80).
                byte alert = e instanceof SSLProtocolException ? (byte) 10
                        : e instanceof SSLHandshakeException ? (byte) 40 : (byte) 80;
                try {
                    sendAlert((byte) 2, alert);
                } catch (IOException ignored) {
                    // the peer is gone already
                }
                closeSocket();
            }
            // Unchecked errors are wrapped in SSLException, so callers see only IOExceptions.
            if (e instanceof RuntimeException) {
                throw new SSLException(e);
            }
            throw e;
        }
    }

    private void readRecordContent() throws IOException {
        // End of stream between records is a clean close only when no handshake is running; in the
        // middle of a handshake it throws.
        byte[] header = readFully(5, handshaker == null);
        if (header == null) {
            inboundDone = true;
            return;
        }
        byte type = header[0];
        // Length comes from header bytes 3 and 4 in big-endian order; for example 0x40, 0x00 gives
        // 16384.
        int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
        // Anything above 18432 bytes is refused with record_overflow (22) before the body is read.
        if (length > MAX_FRAGMENT + 2048) {
            fatal((byte) 22, "record too long");
        }
        byte[] content = readFully(length, false);
        // Once read keys are active, every record type is opened; a failure to open is reported as
        // bad_record_mac (20) with no detail.
        if (readCipher != null) {
            try {
                content = readCipher.open(type, content);
            } catch (SSLException e) {
                fatal((byte) 20, null);
            }
        }
        // Record types as TLS numbers them: 20 ChangeCipherSpec, 21 alert, 22 handshake, 23
        // application data.
        switch (type) {
        case 20:
            // A ChangeCipherSpec is valid only during a handshake and holds exactly one byte.
            if (handshaker == null || content.length != 1) {
                fatal((byte) 10, "unexpected ChangeCipherSpec");
            }
            // The handshaker supplies the new read cipher, which applies from the next record on.
            readCipher = handshaker.receiveChangeCipherSpec();
            break;
        case 21:
            receiveAlert(content);
            break;
        case 22:
            // A handshake record that arrives with no handshaker running starts one, so the peer's
            // hello or renegotiation request is handled inline.
            if (handshaker == null) {
                handshaker = newHandshaker();
            }
            handshaker.processRecord(content);
            // Completion is checked after every record, because any record may hold the last
            // message.
            if (handshaker.isDone()) {
                handshakeCompleted();
            }
            break;
        case 23:
            // Application data is refused until the first handshake has produced a session.
            if (session == null) {
                fatal((byte) 10, "application data before the handshake");
            }
            // Appends the new bytes to the unread part and drops what was read: with 10 buffered,
            // appPos at 7 and 5 new bytes, the new buffer holds 8 bytes and appPos goes back to 0.
            int unread = appData.length - appPos;
            byte[] b = new byte[unread + content.length];
            System.arraycopy(appData, appPos, b, 0, unread);
            System.arraycopy(content, 0, b, unread, content.length);
            appData = b;
            appPos = 0;
            break;
        default:
            fatal((byte) 10, "unknown record type " + type);
        }
    }

    private void receiveAlert(byte[] content) throws IOException {
        // An alert is exactly a level byte and a description byte; any other length is
        // decode_error (50).
        if (content.length != 2) {
            fatal((byte) 50, "bad alert");
        }
        if (Debug.isOn(null)) {
            Debug.println(Debug.out, "received alert " + (content[0] == 2 ? "fatal " : "warning ")
                          + AlertDescription.getDescription(content[1]));
        }
        // Description 0 is close_notify. During a handshake it is an error; otherwise close
        // answers it with this side's own close_notify.
        if (content[1] == 0) {
            inboundDone = true;
            if (handshaker != null) {
                closeSocket();
                throw new SSLHandshakeException("close_notify received during the handshake");
            }
            close();
        } else if (handshaker != null) {
            try {
                handshaker.throwAlert(content[1]);
            } catch (SSLProtocolException e) {
                closeSocket();
                throw e;
            }
        } else if (content[0] == 2) {
            closeSocket();
            throw new SSLException(AlertDescription.getDescription(content[1]) + " received");
        }
    }

    private HandshakerBase newHandshaker() {
        // An existing session means this handshake is a renegotiation.
        boolean renegotiating = session != null;
        HandshakerBase h = clientMode ? new ClientHandshaker(this, enabledSuites, settings, renegotiating)
                : new ServerHandshaker(this, enabledSuites, settings, clientAuthMode, renegotiating);
        // Suites and settings are handed over as the current objects, and the session-creation
        // flag is copied. The setters replace those fields, so they affect only later handshakers.
        h.sessionCreationEnabled = sessionCreation;
        return h;
    }

    private void handshakeCompleted() {
        // Clearing handshaker ends the startHandshake loop and marks the connection as between
        // handshakes.
        session = handshaker.session;
        handshaker = null;
        HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
        // Listeners run on the thread that read the last record. They iterate over a copy, so a
        // listener may add or remove listeners.
        for (HandshakeCompletedListener l : new ArrayList<>(listeners)) {
            l.handshakeCompleted(event);
        }
    }

    private void sendAlert(byte level, byte description) throws IOException {
        if (Debug.isOn(null)) {
            Debug.println(Debug.out, "sending alert " + (level == 2 ? "fatal " : "warning ")
                          + AlertDescription.getDescription(description));
        }
        // Alerts go out under the current write keys, through the same record path as data.
        writeRecord((byte) 21, new byte[] { level, description }, 0, 2);
    }

    private void closeSocket() throws IOException {
        // Marked closed first, so the alert paths that call this never send a second alert.
        closed = true;
        // The socket's own connection is always closed; a layered one is closed only when
        // autoClose is set.
        if (layered == null) {
            super.close();
        } else if (autoClose) {
            layered.close();
        }
    }

    // ---- the handshakers' connection ----

    @Override
    public SSLContextImpl getSSLContext() {
        return context;
    }

    @Override
    public void warning(byte description) throws IOException {
        sendAlert((byte) 1, description);
    }

    @Override
    public void fatal(byte description, String message) throws IOException {
        fatalWithCause(description, message, null);
    }

    @Override
    public void fatalWithCause(byte description, String message, Throwable cause) throws IOException {
        // The alert is sent only once, and the socket is closed even if sending fails.
        if (!closed) {
            try {
                sendAlert((byte) 2, description);
            } catch (IOException ignored) {
                // the peer is gone already
            }
            closeSocket();
        }
        String text = AlertDescription.getDescription(description)
                      + (message == null || message.isEmpty() ? "" : ": " + message);
        // Throws SSLHandshakeException while a handshake is running, otherwise plain SSLException;
        // the text is the alert's name plus any message.
        SSLException e = handshaker != null ? new SSLHandshakeException(text) : new SSLException(text);
        if (cause != null) {
            e.initCause(cause);
        }
        throw e;
    }

    @Override
    public void fatalFromThrowable(byte description, Throwable cause) throws IOException {
        // The cause's message becomes the detail; a null message leaves only the alert name.
        fatalWithCause(description, cause.getMessage(), cause);
    }

    @Override
    public boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    @Override
    public void setSecureRenegotiation(boolean secure) {
        secureRenegotiation = secure;
    }

    @Override
    public byte[] getServerCertHash() {
        return certHash;
    }

    @Override
    public void setCertHash(byte[] hash) {
        certHash = hash;
    }

    @Override
    public byte[] getClientVerifyData() {
        return clientVerifyData;
    }

    @Override
    public void setClientVerifyData(byte[] data) {
        clientVerifyData = data;
    }

    @Override
    public byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    @Override
    public void setServerVerifyData(byte[] data) {
        serverVerifyData = data;
    }

    @Override
    public String getPeerHost() {
        // Without a host name, falls back to the peer's textual IP address and keeps it; stays
        // null while unconnected.
        if (host == null && getInetAddress() != null) {
            host = getInetAddress().getHostAddress();
        }
        return host;
    }

    @Override
    public int getPeerPort() {
        // A layered socket's own superclass is never connected, so the port given at construction
        // is used.
        return layered != null ? port : getPort();
    }

    @Override
    public String getSniHost() {
        return null;
    }

    @Override
    public String getHostName() {
        return null;
    }

    @Override
    public Socket getConnection() {
        return this;
    }

    @Override
    public SessionId getSessionId() {
        // Before any handshake completes, the id of the null session is returned.
        return (session != null ? session : SSLSessionImpl.nullSession).getSessionId();
    }

    // ---- SSLSocket ----

    @Override
    public void startHandshake() throws IOException {
        // Holds readLock for the whole handshake, so a handshake and a reader never run at the
        // same time.
        synchronized (readLock) {
            if (closed) {
                throw new SocketException("Socket is closed");
            }
            if (handshaker == null) {
                handshaker = newHandshaker();
                // A client always speaks first. A server restarts only when renegotiating; on a
                // first handshake it waits for the ClientHello in the loop below.
                if (clientMode || session != null) {
                    try {
                        handshaker.restartHandshake();
                    } catch (IOException e) {
                        // A failed start closes the socket, unless an alert path has already
                        // closed it.
                        if (!closed) {
                            closeSocket();
                        }
                        throw e;
                    }
                }
            }
            // Reads records until handshakeCompleted clears handshaker; application data that
            // arrives meanwhile is buffered.
            while (handshaker != null) {
                readRecord();
            }
        }
    }

    @Override
    public SSLSession getSession() {
        // Runs the handshake on the first call; if it fails, the null session is returned instead
        // of an exception.
        if (session == null) {
            try {
                startHandshake();
            } catch (IOException e) {
                return SSLSessionImpl.nullSession;
            }
        }
        return session;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return appIn;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return appOut;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            try {
                // Sends close_notify as a warning before closing; a failure to send does not stop
                // the close.
                sendAlert((byte) 1, (byte) 0);
            } catch (IOException ignored) {
                // the peer is gone already
            }
            closeSocket();
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return defaultCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return enabledSuites.toStringArray();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        // Takes effect from the next handshaker; a running one keeps the list it was created with.
        enabledSuites = CipherSuiteList.valueOf(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return defaultProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return settings.getNames();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        // Takes effect from the next handshaker; a running one keeps the settings it was created
        // with.
        settings = new HandshakeSettings(protocols);
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        clientMode = mode;
    }

    @Override
    public boolean getUseClientMode() {
        return clientMode;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        // Need and want share one field, so calling either setter with false clears both.
        clientAuthMode = need ? (byte) 2 : 0;
    }

    @Override
    public boolean getNeedClientAuth() {
        return clientAuthMode == 2;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        clientAuthMode = want ? (byte) 1 : 0;
    }

    @Override
    public boolean getWantClientAuth() {
        return clientAuthMode == 1;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        sessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return sessionCreation;
    }

    /** Application data in: the first read runs the handshake; a renegotiation runs as its records come. */
    private final class AppInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masks the byte to 0..255, so a byte 0xff is not taken for end of stream (-1).
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (readLock) {
                // A zero-length read returns at once, without starting a handshake.
                if (len == 0) {
                    return 0;
                }
                if (session == null) {
                    startHandshake();
                }
                // Reads records until data is buffered; handshake and alert records, a
                // renegotiation included, are processed in between.
                while (appPos >= appData.length) {
                    // Signals end of stream only once the buffer is empty, so data received before
                    // a close_notify is still delivered.
                    if (inboundDone || closed) {
                        return -1;
                    }
                    readRecord();
                }
                int n = Math.min(len, appData.length - appPos);
                System.arraycopy(appData, appPos, b, off, n);
                appPos += n;
                return n;
            }
        }

        @Override
        public int available() {
            // Counts only buffered bytes and never reads from the socket.
            return appData.length - appPos;
        }
    }

    /** Application data out, in records under the current keys. */
    private final class AppOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The first write runs the handshake. Once a session exists, writes go straight out
            // under the current write keys, even while a renegotiation runs on the reading thread.
            if (session == null) {
                startHandshake();
            }
            if (closed) {
                throw new SocketException("Socket is closed");
            }
            // Empty writes send nothing, because writeRecord always emits at least one record.
            if (len > 0) {
                writeRecord((byte) 23, b, off, len);
            }
        }
    }
}
