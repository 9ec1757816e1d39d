/*
 * Declares what a handshaker needs from its connection: writing records and switching the write
 * cipher, sending warning and fatal alerts, naming the peer's host and port and the requested
 * server name, and storing values for later handshakes. The verify data, certificate hash and
 * secure-renegotiation flag are set during one handshake and read back by a later one on the same
 * connection.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.Socket;

/**
 * The connection a handshaker works for (the handshakers' alertSender): it sends records and
 * alerts, and keeps what outlives one handshake (the verify data and certificate hash that
 * secure renegotiation checks).
 */
interface HandshakeContext {

    SSLContextImpl getSSLContext();

    void writeRecord(byte contentType, byte[] b, int off, int len) throws IOException;

    /** The protection of the records written from now on. */
    void setWriteCipher(RecordCipher cipher);

    void warning(byte description) throws IOException;

    /** Sends a fatal alert, closes the connection and throws an exception naming the alert. */
    void fatal(byte description, String message) throws IOException;

    void fatalWithCause(byte description, String message, Throwable cause) throws IOException;

    void fatalFromThrowable(byte description, Throwable cause) throws IOException;

    boolean isSecureRenegotiation();

    void setSecureRenegotiation(boolean secure);

    /** The hash of the peer's certificate from the first handshake. */
    byte[] getServerCertHash();

    void setCertHash(byte[] hash);

    byte[] getClientVerifyData();

    void setClientVerifyData(byte[] data);

    byte[] getServerVerifyData();

    void setServerVerifyData(byte[] data);

    String getPeerHost();

    int getPeerPort();

    /** The server name the client asked for, if any; none is sent here. */
    String getSniHost();

    /** The server name the client asked this server for, if any. */
    String getHostName();

    Socket getConnection();

    /** The id of the connection's current session. */
    SessionId getSessionId();
}
