/*
 * Holds the state both sides share during one handshake and moves its bytes. processRecord joins
 * incoming handshake messages across records and hands each complete one to the subclass, hashing
 * it afterwards. Outgoing messages go through output, which hashes and sends them. calculateKeys
 * turns the premaster secret into the master secret and then into the pending ciphers.
 * sendChangeCipherAndFinish and receiveChangeCipherSpec switch those ciphers in, and isDone holds
 * once Finished has gone both ways.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * What the client and server handshakers share: the state of one handshake, the handshake
 * messages in and out with their hash, the negotiation helpers, the key derivation, and the
 * bookkeeping of task mode.
 */
abstract class HandshakerBase {

    /** The connection: records and alerts go through it. */
    final HandshakeContext alertSender;
    /**
     * Supplies the SecureRandom given to each new RecordCipher.
     */
    final SSLContextImpl sslContext;
    /** The enabled protocol versions. */
    final HandshakeSettings parameters;
    /** The enabled cipher suites. */
    final CipherSuiteList enabledCipherSuites;
    /** Whether the peer's certificate hash is kept, and checked on renegotiation. */
    final boolean verifyCertHash;
    /**
     * Decides which half of the key block this side writes with and which it reads with.
     */
    final boolean isClient;

    /**
     * Null when debugging is off; every print checks for null first.
     */
    final PrintStream debugOut = Debug.isOn(null) ? Debug.out : null;
    /**
     * Shared by input and output, so messages in both directions enter one transcript in the order
     * they are hashed.
     */
    final HandshakeHash handshakeHashes = new HandshakeHash();
    final HandshakeInStream input = new HandshakeInStream(handshakeHashes);
    final HandshakeOutStream output;
    /** The signature schemes this side offers and accepts. */
    final Collection<SignatureScheme> localSignAlgorithms = SignatureScheme.getDefaultSignatureSchemes();

    /** Task mode: off here, the connection runs each step inline. */
    boolean delegatedTasksEnabled;
    /**
     * Tasks by key; a task counts as pending while its state is 0.
     */
    final Map<String, DelegatedTask> delegatedTasks = new HashMap<>();
    int handshakeStage = -1;

    /**
     * Starts as the highest enabled version; it selects the PRF used in key derivation.
     */
    ProtocolVersion protocolVersion;
    CipherSuite cipherSuite;
    CipherSuite.KeyExchange keyExchange;
    HelloRandom clientRandom;
    HelloRandom serverRandom;
    SSLSessionImpl session;
    boolean resumed;
    /** Whether a new session may be made, rather than only an old one resumed. */
    boolean sessionCreationEnabled = true;
    int lastMessageType = -1;

    /*
     * What to do with a peer that does not signal secure renegotiation (RFC 5746). All are 0
     * here: a first handshake goes on without it, a renegotiation is refused.
     *   authMode (client, first handshake): 1 or 3 refuse the server.
     *   verifyMode (server, first handshake): other than 0 and 1 refuses the client.
     *   renegotiationMode: 1 lets an insecure renegotiation go on (2 too on the server);
     *   the server refuses every renegotiation with 3.
     */
    int authMode;
    int verifyMode;
    int renegotiationMode;

    /** The protection of the records after the next ChangeCipherSpec, each way. */
    RecordCipher pendingRead;
    RecordCipher pendingWrite;

    /**
     * Bytes of a message that is not yet complete, kept between records; isInputPending reports
     * them.
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private boolean finishedSent;
    private boolean finishedReceived;

    HandshakerBase(HandshakeContext context, CipherSuiteList cipherSuites, HandshakeSettings settings,
                   boolean verifyCertHash, boolean isClient) {
        this.alertSender = context;
        this.sslContext = context.getSSLContext();
        this.parameters = settings;
        this.enabledCipherSuites = cipherSuites;
        this.verifyCertHash = verifyCertHash;
        this.isClient = isClient;
        this.protocolVersion = settings.maxVersion;
        this.output = new HandshakeOutStream(context, handshakeHashes);
    }

    abstract void processHandshakeMessage(byte type, int length) throws IOException;

    /** The message that starts a handshake from this side: ClientHello, or HelloRequest. */
    abstract HandshakeMessage initHandshake() throws SSLException;

    /** Ends the handshake on an alert from the peer, unless the handshaker lets it pass. */
    abstract void throwAlert(byte description) throws SSLProtocolException;

    abstract ProtoSSLEngineResult.Status nextHandshakeStatus() throws IOException;

    abstract ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException;

    /** Sends the first message of a handshake from this side. */
    void restartHandshake() throws IOException {
        // commit leaves a type-0 message out of the hash, so a HelloRequest written here is sent
        // but never hashed.
        HandshakeMessage m = initHandshake();
        if (debugOut != null) {
            m.print(debugOut);
        }
        m.write(output);
        output.flush();
    }

    /** Takes in the content of a handshake record, and processes each message it completes. */
    void processRecord(byte[] data) throws IOException {
        incoming.write(data, 0, data.length);
        // Leftover bytes from earlier records come first, so a message may span records.
        byte[] buf = incoming.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 4) {
            // Example: 2 leftover bytes plus a 10-byte record give 12; a header of type 2 with
            // length 6 needs 6 body bytes, and 8 are available, so the message is handled, pos
            // becomes 10, and 2 bytes are kept.
            int length = ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
            if (buf.length - pos - 4 < length) {
                break;
            }
            byte type = buf[pos];
            // Each message gets its own copy, header included, so the handler reads exactly one
            // message.
            input.setMessage(Arrays.copyOfRange(buf, pos, pos + 4 + length));
            pos += 4 + length;
            // Hashing comes after handling, so the handler sees a transcript without the current
            // message, which a Finished check needs; type 0 is never hashed.
            processHandshakeMessage(type, length);
            if (type != 0) {
                input.digestNow();
            }
            // 20 is the Finished message type.
            if (type == 20) {
                finishedReceived = true;
            }
        }
        // Keeps only the unprocessed tail for the next record.
        incoming.reset();
        incoming.write(buf, pos, buf.length - pos);
    }

    /** The read protection that a ChangeCipherSpec from the peer switches to. */
    RecordCipher receiveChangeCipherSpec() throws IOException {
        // pendingRead is set only by calculateConnectionKeys, so a ChangeCipherSpec that arrives
        // before the keys exist is refused.
        if (pendingRead == null) {
            throw new SSLProtocolException("Unexpected ChangeCipherSpec");
        }
        return pendingRead;
    }

    boolean isDone() {
        return finishedSent && finishedReceived;
    }

    boolean isInputPending() {
        return incoming.size() > 0;
    }

    void setVersion(ProtocolVersion version) {
        protocolVersion = version;
    }

    void setCipherSuite(CipherSuite suite) {
        cipherSuite = suite;
        keyExchange = suite.keyExchange;
    }

    boolean isNegotiable(CipherSuite suite) {
        // A suite must be both enabled on this connection and available.
        return enabledCipherSuites.contains(suite) && suite.isAvailable();
    }

    /** Every suite here runs in each of TLS 1.0-1.2, so the version decides nothing. */
    boolean isSupported(CipherSuite suite, ProtocolVersion version) {
        return isNegotiable(suite);
    }

    /** The signature schemes of this host, kept with a new session. */
    Collection<SignatureScheme> getLocalSignatureSchemes() {
        return localSignAlgorithms;
    }

    void throwSSLException(String message, Throwable cause) throws SSLException {
        // initCause returns Throwable, hence the cast; this method always throws.
        throw (SSLException) new SSLHandshakeException(message).initCause(cause);
    }

    /** The master secret from the premaster secret, then the connection's keys. */
    void calculateKeys(SecretKey preMaster, ProtocolVersion clientVersion) {
        // The master secret is 48 bytes, seeded with the client random then the server random; key
        // expansion below uses the opposite order.
        byte[] master = CipherUtil.prf(protocolVersion, preMaster.getEncoded(), "master secret",
                SecureRenegotiationInfo.concat(clientRandom.randomBytes, serverRandom.randomBytes), 48);
        SecretKey masterSecret = new SecretKeySpec(master, "TlsMasterSecret");
        session.setMasterSecret(masterSecret);
        calculateConnectionKeys(masterSecret);
    }

    /** The key block: client and server MAC keys, cipher keys and IVs, in that order. */
    void calculateConnectionKeys(SecretKey masterSecret) {
        // The block has length 2(mac+key+BLOCK_SIZE). For example, with mac 20, key 16 and block
        // 16 it is 104 bytes: MACs at 0 and 20, keys at 40 and 56, IVs at 72 and 88.
        int mac = RecordCipher.MAC_SIZE;
        int key = RecordCipher.KEY_SIZE;
        byte[] kb = CipherUtil.prf(protocolVersion, masterSecret.getEncoded(), "key expansion",
                SecureRenegotiationInfo.concat(serverRandom.randomBytes, clientRandom.randomBytes),
                2 * (mac + key + RecordCipher.BLOCK_SIZE));
        // The boolean is true exactly for the cipher this side writes with: the client's cipher on
        // a client, the server's on a server.
        RecordCipher client = new RecordCipher(protocolVersion, kb, 0, 2 * mac, 2 * (mac + key), isClient,
                                               sslContext.getSecureRandom());
        RecordCipher server = new RecordCipher(protocolVersion, kb, mac, 2 * mac + key,
                                               2 * (mac + key) + RecordCipher.BLOCK_SIZE, !isClient,
                                               sslContext.getSecureRandom());
        pendingWrite = isClient ? client : server;
        pendingRead = isClient ? server : client;
    }

    /**
     * Sends ChangeCipherSpec, switches to the new keys and sends Finished. lastMessage is true
     * when the peer's Finished came first, so this one ends the handshake.
     */
    void sendChangeCipherAndFinish(HandshakeMessage.FinishedMessage finished, boolean lastMessage) throws IOException {
        // Queued messages go out under the old protection before the ChangeCipherSpec record (type
        // 20, body 1). Only after that does the write cipher switch, so Finished is the first
        // message under the new keys.
        output.flush();
        alertSender.writeRecord((byte) 20, new byte[] { 1 }, 0, 1);
        alertSender.setWriteCipher(pendingWrite);
        if (debugOut != null) {
            finished.print(debugOut);
        }
        finished.write(output);
        output.flush();
        finishedSent = true;
    }

    /** A renegotiating client: the server must echo both verify data of the last handshake. */
    void verifyRenegotiation(HandshakeMessage.ServerHelloMessage serverHello) throws IOException {
        // The server must echo the client verify data followed by the server verify data. A
        // missing extension also ends in alert 40, handshake_failure.
        SecureRenegotiationInfo info = (SecureRenegotiationInfo) serverHello.extensions.getExtension(
                ExtensionType.RENEGOTIATION_INFO);
        byte[] expected = SecureRenegotiationInfo.concat(alertSender.getClientVerifyData(),
                                                         alertSender.getServerVerifyData());
        // MessageDigest.isEqual compares without stopping at the first differing byte.
        if (info == null || !MessageDigest.isEqual(info.verifyData, expected)) {
            alertSender.fatal((byte) 40, "renegotiation_info does not match the last handshake");
        }
    }

    /** A renegotiating server: the client must send its verify data of the last handshake. */
    void checkRenegotiationHello(HandshakeMessage.ClientHelloMessage hello) throws IOException {
        SecureRenegotiationInfo info = (SecureRenegotiationInfo) hello.extensions.getExtension(ExtensionType.RENEGOTIATION_INFO);
        // From the client only its own verify data is expected, not the server's.
        if (info == null || !MessageDigest.isEqual(info.verifyData, alertSender.getClientVerifyData())) {
            alertSender.fatal((byte) 40, "renegotiation_info does not match the last handshake");
        }
    }

    DelegatedTask getDelegatedTask() {
        // Returns any pending task; HashMap iteration sets no order among several.
        for (DelegatedTask t : delegatedTasks.values()) {
            if (t.state == 0) {
                return t;
            }
        }
        return null;
    }

    boolean isTaskDone(String key) {
        DelegatedTask t = delegatedTasks.get(key);
        // An unknown key counts as done, as does any state other than 0.
        return t == null || t.state != 0;
    }

    String stageName(int stage) {
        return "stage " + stage;
    }

    /** Derives the keys of a resumed session apart from the handshake. */
    class ResumeTask extends DelegatedTask {

        private final SecretKey masterSecret;

        ResumeTask(SecretKey masterSecret) {
            this.masterSecret = masterSecret;
        }

        @Override
        public void run() {
            // The state check makes a second run do nothing.
            if (state == 0) {
                calculateConnectionKeys(masterSecret);
                state = 1;
            }
        }
    }
}
