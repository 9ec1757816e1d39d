/*
 * Runs the client side of a TLS handshake. It builds the ClientHello, then takes the server's
 * messages in type order, checking extensions, renegotiation data, certificates and key-exchange
 * parameters. It answers with the client Certificate, ClientKeyExchange, CertificateVerify and
 * Finished messages. The work runs either inline from processHandshakeMessage or, when delegated
 * tasks are enabled, in the inner task classes; nextHandshakeStatus then gathers their results
 * through handshakeStage and the delegatedTasks map under fixed keys. Both paths fill the same
 * shared fields (peer keys, local key pairs, session, certificate request), so they must fill them
 * in the same order. Message texts and debug switches are read from a string table built when the
 * class loads.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * One instance serves one handshake. The renegotiating flag decides whether the pinned server
 * certificate hash is checked or stored, which renegotiation branch serverHello takes, and which
 * verify data the ClientHello carries.
 */
final class ClientHandshaker extends HandshakerBase {

    private PublicKey serverPublicKey;  // used for RSA and ECDH handshaking

    /**
     * Holds the key taken from the ServerKeyExchange: the temporary RSA key for export suites or
     * the server's ephemeral EC key. The RSA path uses it instead of the certificate key only once
     * serverKeyExchangeSeen is true.
     */
    private PublicKey ephemeralPublicKey;  // used for RSA and ECDH handshaking

    /**
     * The server's DH public value, stored by processDhKeyExchange and used as the peer value when
     * the DH premaster secret is agreed.
     */
    private BigInteger dhServerPublic;  // used for DH handshaking

    /**
     * Created either inline in processDhKeyExchange or by DhKeyGenTask, from the prime and
     * generator the server sent. It stays null if no DH ServerKeyExchange arrived, and the
     * key-exchange step checks for that.
     */
    private DHKeyExchange localDhKeys;  // used for DH handshaking

    /**
     * Holds an ephemeral pair on the server's ECDHE curve, or, for fixed ECDH suites, a pair on
     * the curve of the server certificate's key. It is filled by processEcKeyExchange,
     * EcKeyGenTask, sendClientCertificate or KeyExchangeTask.
     */
    private ECDHKeyExchange localEcKeys;  // used for ECDH handshaking

    /**
     * Non-null only after the server sent a CertificateRequest. It decides whether any client
     * Certificate message is produced, and its types drive the choice of key type.
     */
    private HandshakeMessage.CertificateRequestMessage certificateRequest;

    /**
     * Cleared at each ServerHello and set when a ServerKeyExchange arrives. For RSA suites it
     * chooses between the certificate key and the ephemeral key, and it decides which key-exchange
     * name the trust manager is given.
     */
    private boolean serverKeyExchangeSeen;

    private boolean renegotiating;

    /**
     * The signature algorithms from the server's CertificateRequest, filtered to the supported
     * ones. In TLS 1.2 the first entry whose signature byte matches the client key type signs the
     * CertificateVerify.
     */
    HashAndSignatureAlgorithms signatureAlgorithms = null;

    /**
     * Leaf of the client chain, set only on the inline path. Its public key sets the key type for
     * the TLS 1.2 CertificateVerify.
     */
    X509Certificate clientCertificate = null;

    /**
     * Extensions the ClientHello carried. They are saved again after the renegotiation info is
     * added, so serverHello and checkSignatureAlgorithms compare against what was actually sent.
     */
    private HelloExtensions clientHelloExtensions;

    /**
     * Decoded message and debug texts, indexed by getString. It is filled once in the static block
     * below before any handshake code can run.
     */
    private static final String[] strings;

    static {
        // Thirteen rows of eight give 104 entries. getString is called with indexes up to 103, so
        // the table must keep at least that many entries.
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            // Every entry goes through decode with the same five keys, so entry order is the only
            // link between an index and its text.
            strings[index] = decode(encoded[index], 54, 28, 98, 98, 30);
        }
    }

    /**
     * There is no bounds check beyond the array's own, so an index outside 0 to 103 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String getString(int index) {
        return strings[index];
    }

    // Removes the XOR mask from an encoded string.
    private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
        // Works on a copy of the characters, so the caller's string is not changed.
        char[] ca = encoded.toCharArray();

        for (int i = 0; i < ca.length; i++) {
            int mask;

            // The mask cycles through the five keys by character position. For example, position 7
            // gives 7 % 5 = 2 and uses key2, while position 10 wraps back to key0.
            switch (i % 5) {
            case 0:
                mask = key0;
                break;

            case 1:
                mask = key1;
                break;

            case 2:
                mask = key2;
                break;

            case 3:
                mask = key3;
                break;

            default:
                mask = key4;
                break;
            }
            // XOR is its own inverse, so applying the same five keys again to the result gives
            // back the input.
            ca[i] = (char) (ca[i] ^ mask);
        }
        // Interned so that equal decoded texts share one instance across the tables of the outer
        // and inner classes.
        return new String(ca).intern();
    }

    /**
     * Only the renegotiation flag is kept here; cipher suites, settings and the shared context go
     * to the base class.
     */
    ClientHandshaker(HandshakeContext context, CipherSuiteList cipherSuites, HandshakeSettings settings, boolean renegotiating) {
        super(context, cipherSuites, settings, true, true);
        this.renegotiating = renegotiating;
    }

    /**
     * Dispatches one received handshake message by type. Types must strictly rise within a
     * handshake, so the sequence is ServerHello (2), Certificate (11), ServerKeyExchange (12),
     * CertificateRequest (13), ServerHelloDone (14), Finished (20), with optional steps skipped. A
     * hello request (0) may come at any time.
     */
    @Override
    void processHandshakeMessage(byte msgType, int length) throws IOException {
        // Type 0 is always allowed.
        if ((lastMessageType >= msgType) && msgType != 0) {
            // A repeated or backward message fails here. For example, after a Certificate sets
            // lastMessageType to 11, another Certificate (11 >= 11) or a ServerHello (11 >= 2) is
            // rejected.
            throw new SSLProtocolException(getString(60) + msgType);
        }

        switch (msgType) {
            case 2: {
                serverHello(new HandshakeMessage.ServerHelloMessage(input,
                        length));
                break;
            }

            case 0: {
                handleHelloRequest(new HandshakeMessage.EmptyHandshakeMessage(input));
                break;
            }

            case 11: {
                // For anonymous DH and ECDH suites the server has no certificate to present, so
                // receiving one is a fatal error.
                if ((keyExchange == CipherSuite.KeyExchange.K_DH_ANON)
                    || (keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)) {
                    // server shouldn't send cert message for anonymous cipher
                    alertSender.fatal((byte) 10, getString(66));
                }

                // On the delegated path the chain is parsed and checked for form here, but the
                // trust manager call is deferred to ServerTrustTask, which nextHandshakeStatus
                // waits for under the same key.
                if (delegatedTasksEnabled) {
                    HandshakeMessage.CertificateMessage certificateMessage = new HandshakeMessage.CertificateMessage(
                            input);
                    X509Certificate[] chain = certificateMessage.getCertificates();

                    if ((debugOut != null)
                        && Debug.isOn(getString(1))) {
                        certificateMessage.print(System.out);
                    }
                    // An empty chain is refused because only the suites that reach this case
                    // expect a certificate; the anonymous suites were rejected above.
                    if (chain.length == 0) {
                        // Handshaker gets to manage requirement for server cert
                        // (depends on ciphersuite), but if it must be sent we
                        // are not willing to talk with a server that has none.
                        alertSender.fatal((byte) 42, getString(10));
                    }
                    // This check applies only to exactly TLS 1.2. Every certificate in the chain
                    // must use a signature algorithm the ClientHello offered.
                    if (protocolVersion.v == ProtocolVersion.TLS12.v) {
                        if (checkSignatureAlgorithms(chain) == false) {
                            alertSender.fatal((byte) 42, getString(5));
                        }
                    }
                    ServerTrustTask serverTrustTask = new ServerTrustTask(chain);

                    delegatedTasks.put(getString(24), serverTrustTask);

                    //
                    // verify the cert hash if required
                    //
                    if (verifyCertHash) {
                        // The digest covers the DER encoding of the leaf certificate only, so a
                        // renegotiation that presents the same leaf with a different chain still
                        // matches.
                        MessageDigest md = CipherUtil.getDigest();
                        byte[] digest = null;
                        try {
                            digest = md.digest(chain[0].getEncoded());
                        } catch (CertificateEncodingException ex) {
                            alertSender.fatal((byte) 40, getString(11));
                        }

                        // In a renegotiation the new leaf's hash must equal the one stored by the
                        // first handshake. A missing stored hash also fails, since the first
                        // handshake then had no server certificate.
                        if (renegotiating) {
                            byte[] pinnedHash = alertSender.getServerCertHash();

                            if ((pinnedHash == null) || !MessageDigest.isEqual(pinnedHash, digest)) {
                                alertSender.fatal((byte) 40, getString(6));
                            }
                        } else {
                            // store the hash of the cert
                            alertSender.setCertHash(digest);
                        }
                    }

                    // The chain goes into the session and the leaf key is taken before trust is
                    // decided, so that a later ServerKeyExchange can be verified against that key.
                    session.setPeerCertificates(chain);
                    serverPublicKey = chain[0].getPublicKey();

                    if (Debug.isOn(getString(15))) {
                        Debug.println(Debug.out, getString(59));
                    }
                } else {
                    // The inline path runs the trust manager at once, and processCertificate
                    // stores the chain in the session before the leaf key is read back from it.
                    processCertificate(new HandshakeMessage.CertificateMessage(input));
                    serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
                }

                break;
            }

            case 12: {
                // Set before the message is parsed, so the RSA key choice and the key-exchange
                // name given to the trust manager see it even if processing fails later.
                serverKeyExchangeSeen = true;

                switch (keyExchange) {
                // Anonymous DH parameters carry no signature, so this constructor is given neither
                // the server key nor the randoms.
                case K_DH_ANON:
                    // DH_anon required server key exchange
                    try {
                        processDhKeyExchange(new HandshakeMessage.DhServerKeyExchangeMessage(input, protocolVersion, cipherSuite.keyLimit));
                    } catch (GeneralSecurityException e) {
                        throwSSLException(getString(64), e);
                    }
                    break;

                case K_DHE_DSS:
                case K_DHE_RSA:
                    // these cipher suites involve signing the DH information.
                    try {
                        // A signed DH message is checked against the certificate key and both
                        // randoms, under the client's local signature algorithms and the suite's
                        // key limit.
                        processDhKeyExchange(new HandshakeMessage.DhServerKeyExchangeMessage(input, serverPublicKey, clientRandom.randomBytes, serverRandom.randomBytes, length, localSignAlgorithms, protocolVersion, cipherSuite.keyLimit));
                    } catch (GeneralSecurityException e) {
                        throwSSLException(getString(64), e);
                    }
                    break;

                case K_ECDH_ANON:
                case K_ECDHE_RSA:
                case K_ECDHE_ECDSA:
                    // these cipher suites involve signing the ECDH information.
                    try {
                        // The ECDH message is checked against the certificate key with both
                        // randoms, and its EC point then becomes the peer key.
                        processEcKeyExchange(
                                new HandshakeMessage.EcdhServerKeyExchangeMessage(input, serverPublicKey, clientRandom.randomBytes, serverRandom.randomBytes, localSignAlgorithms, protocolVersion));
                    } catch (GeneralSecurityException e) {
                        throwSSLException(getString(64), e);
                    }
                    break;

                case K_RSA_EXPORT:
                    // import the public key in the message.
                    try {
                        // For export RSA, the temporary key in this message replaces the
                        // certificate key when the premaster secret is encrypted.
                        processRsaKeyExchange(
                                              new HandshakeMessage.RsaServerKeyExchangeMessage(input, serverPublicKey));
                    } catch (GeneralSecurityException e) {
                        throwSSLException(getString(64), e);
                    }
                    break;

                // Plain RSA and fixed ECDH suites take their key from the certificate, so a
                // ServerKeyExchange for them breaks the protocol.
                case K_RSA:
                case K_ECDH_RSA:
                case K_ECDH_ECDSA:
                    // these cipher suites don't allow a server message afterall.
                    throw new SSLProtocolException(getString(62) + keyExchange);

                // Kerberos key exchange is not handled by this handshaker.
                case K_KRB5_EXPORT:
                case K_KRB5:
                    throw new SSLProtocolException(getString(65));

                default:
                    throw new SSLProtocolException(getString(63) + keyExchange);
                }

                break;
            }

            case 13: {
                // anonymous DH and anonymous ECDH cipher suites
                // must not request a client certificate
                if ((keyExchange == CipherSuite.KeyExchange.K_DH_ANON) || (keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)) {
                    // An anonymous server cannot ask the client to authenticate itself, so the
                    // request ends the handshake.
                    throw new SSLHandshakeException(getString(61));
                }
                certificateRequest = new HandshakeMessage.CertificateRequestMessage(input, protocolVersion);

                // save the signature algorithms for certificate selection
                signatureAlgorithms = certificateRequest.supportedAlgorithms;
                // filter to only keep supported signature algorithms
                signatureAlgorithms = CipherUtil.getSupportedAlgorithms(signatureAlgorithms);

                // Debug printing happens after parsing, so it shows the request as parsed even
                // when the filtering above dropped some of its algorithms.
                if ((debugOut != null) && Debug.isOn(getString(1))) {
                    certificateRequest.print(System.out);
                }
                break;
            }

            case 14: {
                // ServerHelloDone ends the server's flight; the whole client reply is built from
                // it.
                sendClientCertificate(new HandshakeMessage.ServerHelloDoneMessage(input));
                break;
            }

            case 20: {
                // The Finished message is parsed with the negotiated version and suite, which must
                // already be set by serverHello.
                processFinished(new HandshakeMessage.FinishedMessage(protocolVersion, input, cipherSuite));
                break;
            }

            default:
                // Any other type ends the handshake with a protocol error that names the type.
                throw new SSLProtocolException(getString(67) + msgType);
        }
        // Raised only when the new type is higher, so a hello request (0) never lowers the order
        // reached so far.
        if (lastMessageType < msgType) {
            lastMessageType = msgType;
        }
    }

    // A hello request that arrives before any other message starts the handshake.
    private void handleHelloRequest(HandshakeMessage.EmptyHandshakeMessage helloRequest) throws IOException {
        if ((debugOut != null) && Debug.isOn(getString(1))) {
            helloRequest.print(System.out);
        }
        // A value below 1 means nothing past a hello request has been handled yet. Once a
        // ServerHello has been processed, further hello requests are logged and otherwise ignored.
        if ( lastMessageType < 1 ){
            restartHandshake();
        }
    }

    /**
     * Validates the ServerHello and adopts its version, random and suite, then settles
     * renegotiation safety. It either resumes the cached session or creates a new one, so later
     * messages always find a session.
     */
    private void serverHello(HandshakeMessage.ServerHelloMessage serverHello) throws IOException {

        // Cleared so that only a ServerKeyExchange following this ServerHello affects the RSA key
        // choice.
        serverKeyExchangeSeen = false;

        if ((debugOut != null) && Debug.isOn(getString(1))) {
            serverHello.print(System.out);
        }
        //
        // perform sanity checking of the server extensions.
        //
        if (serverHello.serverVersion.v == ProtocolVersion.TLS12.v) {
            // A TLS 1.2 ServerHello may carry only extensions the client offered, apart from
            // renegotiation info. Even an offered signature_algorithms extension must not come
            // back.
            if (serverHello.extensions != null) {

                List<HandshakeExtensionValue> l = serverHello.extensions.getExtensions();

                if (l != null) {
                    for (HandshakeExtensionValue ex : l) {
                        ExtensionType extype = ex.type;

                        if (extype.equals(ExtensionType.RENEGOTIATION_INFO)) {
                            // the renegotiation info extension is always accepted
                            if ((debugOut != null) && Debug.isOn(getString(1))) {
                                debugOut.println(getString(39));
                            }
                            continue;
                        } else if ((clientHelloExtensions == null) || (clientHelloExtensions.getExtensions().isEmpty())) {
                            // No extension was sent in the client hello, so
                            // none is expected in the server hello.
                            alertSender.fatal((byte) 110, getString(56));
                        } else {
                            HandshakeExtensionValue val = clientHelloExtensions.getExtension(extype);

                            if (val != null) {
                                // the server must not send this offered extension back
                                if (extype.equals(ExtensionType.SIGNATURE_ALGORITHMS)) {
                                    alertSender.fatal((byte) 110, getString(50));
                                }
                            } else {
                                // the extension was not offered in the client hello
                                alertSender.fatal((byte) 110, getString(43));
                            }
                        }
                    }
                }
            }
        } else {
            // Below TLS 1.2 only server_name, max_fragment_length and renegotiation_info are
            // allowed from the server, whatever the client offered.
            for (HandshakeExtensionValue ex : serverHello.extensions.getExtensions()) {
                ExtensionType extype = ex.type;
                //
                // Before TLS 1.2 only these extensions are accepted from the server.
                //
                if (extype != ExtensionType.SERVER_NAME
                    && extype != ExtensionType.MAX_FRAGMENT_LENGTH
                    && extype != ExtensionType.RENEGOTIATION_INFO) {
                    alertSender.fatal((byte) 110, getString(34) + extype);
                }
            }

        }

        // Anonymous DH has no certificate, so the trust manager is consulted with a null chain to
        // check that it allows a handshake without one.
        if (serverHello.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON) {
            X509TrustManager tm = sslContext.getX509TrustManager();

            // if the trust manager is wrapped, assume that it does not
            // support cert-less handshaking
            if (tm instanceof ProxyTrustManager) {
                // A ProxyTrustManager wrapper is refused outright instead of being probed.
                throw new SSLHandshakeException(getString(52) + serverHello.cipherSuite);
            }
            String algorithm = serverHello.cipherSuite.keyExchange.name;

            if (!delegatedTasksEnabled) {
                // verify that the trust manager supports handshaking sans certs
                try {
                    tm.checkServerTrusted(null, algorithm);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException and a CertificateException lead to the same
                    // failure message, which names the trust manager class and the suite.
                    throw new SSLHandshakeException(getString(46) +
                        tm.getClass().getName() + getString(37) + serverHello.cipherSuite);
                } catch (CertificateException e) {
                    throw new SSLHandshakeException(getString(46) +
                        tm.getClass().getName() + getString(37) + serverHello.cipherSuite);
                }
            } else {
                // do the check during handshaking - we don't have a chain
                ServerTrustTask serverTrustTask = new ServerTrustTask(null);
                // ServerTrustTask passes peerName to checkServerTrusted as the auth type, so it
                // carries the key-exchange name here because there is no chain.
                serverTrustTask.setPeerName(algorithm);

                // The task is stored under a different key from the certificate trust task;
                // nextHandshakeStatus waits on both keys.
                delegatedTasks.put(getString(22), serverTrustTask);
                if (Debug.isOn(getString(15))) {
                    Debug.println(Debug.out, getString(53));
                }
            }

            // an anonymous suite has no certificate whose hash could be checked or stored
            if (verifyCertHash) {
                // Renegotiating into an anonymous suite after a handshake that pinned a server
                // certificate is refused. The first handshake instead records a null hash, so a
                // later certificate fails the pin check.
                if (renegotiating) {
                    byte[] pinnedHash = alertSender.getServerCertHash();

                    if (pinnedHash != null) {
                        alertSender.fatal((byte) 40, getString(47));
                    }
                } else {
                    alertSender.setCertHash(null);
                }
            }
        }

        // update the negotiated protocol version
        ProtocolVersion version = serverHello.serverVersion;

        // The server's version must be one this side enables. setVersion then switches the
        // handshaker, so the suite, resumption and Finished checks that follow use the server's
        // version.
        if (!parameters.isEnabled(version)) {
            throw new SSLHandshakeException(getString(40) + version);
        }

        // switch to the server's protocol version
        setVersion(version);

        // Record the server random.
        serverRandom = serverHello.serverRandom;

        // verify the cipher suite sent by the server is one that we
        // offered.

        if (!isNegotiable(serverHello.cipherSuite)) {
            alertSender.fatal((byte) 47, getString(57) + cipherSuite);
        }
        // adopt the server's cipher suite
        setCipherSuite(serverHello.cipherSuite);

        // we only support the null compression algorithm
        if (serverHello.compressionMethod != 0) {
            // Only compression method 0 is accepted; any other value is an illegal-parameter
            // failure.
            alertSender.fatal((byte) 47, getString(49) + serverHello.compressionMethod);
        }
        // There are four outcomes: the first handshake records whether the server signals secure
        // renegotiation; a secure renegotiation goes through verifyRenegotiation; an insecure one
        // is allowed only when renegotiationMode is 1 and the server sends no renegotiation info;
        // otherwise the handshake fails.
        if (!renegotiating) {
            boolean safeRenegotiation = checkRenegotiationInfo(serverHello);

            alertSender.setSecureRenegotiation(safeRenegotiation);

            if (!safeRenegotiation) {
                // With authMode 1 or 3 a server without secure renegotiation is refused; in the
                // other modes it is only logged.
                if (authMode == 1 || authMode == 3) {
                    alertSender.fatal((byte) 40, getString(45));
                } else {
                    if ((debugOut != null) && Debug.isOn(getString(1))) {
                        System.out.println(getString(36));
                    }
                }
            }
        } else if (alertSender.isSecureRenegotiation()) {
            verifyRenegotiation(serverHello);
        } else if (renegotiationMode == 1) {
            // the renegotiation info extension is not expected here
            if (serverHello.extensions.getExtension(ExtensionType.RENEGOTIATION_INFO) != null) {
                alertSender.fatal((byte) 40, getString(54));
            }
            if ((debugOut != null) && Debug.isOn(getString(1))) {
                System.out.println(getString(48));
            }
        } else {
            // renegotiating, but the renegotiation cannot go on
            if ((debugOut != null) && Debug.isOn(getString(1))) {
                System.out.println(getString(41));
            }

            // From TLS 1.0 on, a warning alert 100 goes out before the fatal alert. Older versions
            // send only the fatal one.
            if (protocolVersion.v >= ProtocolVersion.TLS10.v) {
                alertSender.warning((byte) 100);
                alertSender.fatal((byte) 40, getString(33));
            } else {
                alertSender.fatal((byte) 40, getString(33));
            }
        }

        if (session != null) {
            // A server echoing the cached session id agrees to resume. The suite and version
            // chosen in this ServerHello must equal those stored in the session.
            if (session.getSessionId().equals(serverHello.sessionId)) {
                // we can reuse a session
                if (cipherSuite != session.getSuite()) {
                    throw new SSLProtocolException(getString(38));
                }
                // reuse the secret for this session
                ProtocolVersion oldProtocolVersion = session.getProtocolVersion();

                if (protocolVersion != oldProtocolVersion) {
                    throw new SSLProtocolException(getString(55));
                }
                // Resumption skips certificates and key exchange. resumed makes processFinished
                // answer the server's Finished, and setting lastMessageType to 19 just below lets
                // only a Finished (20) or a hello request through next.
                resumed = true;

                // Skip reading unneeded messages, go read the finished message
                lastMessageType = 19;
                if (delegatedTasksEnabled) {
                    // The keys come from the cached master secret in a ResumeTask. Stage 19 makes
                    // nextHandshakeStatus report NEED_TASK until that task has left state 0.
                    ResumeTask resumeTask = new ResumeTask(session.getMasterSecret());

                    delegatedTasks.put(getString(23), resumeTask);
                    handshakeStage = 19;

                    if (Debug.isOn(getString(15))) {
                        Debug.println(Debug.out, getString(42));
                    }
                } else {
                    // On the inline path the connection keys come from the stored master secret at
                    // once.
                    calculateConnectionKeys(session.getMasterSecret());
                }

                if ((debugOut != null)
                    && Debug.isOn(getString(28))) {
                    System.out.println(getString(51) + session);
                }
                return;
            } else {
                // this server's session id was different anyway
                // assume it isn't valid
                session = null;

                // if we don't allow new sessions,
                // then we must fail the handshake.
                if (!sessionCreationEnabled) {
                    // A different id means the server started a full handshake, which fails when
                    // new sessions may not be created.
                    throw new SSLException(getString(44));
                }
            }
        }

        // we've created the new session at this point
        session = new SSLSessionImpl(protocolVersion, cipherSuite, getLocalSignatureSchemes(),
                serverHello.sessionId, alertSender.getPeerHost(), alertSender.getPeerPort());

        // From here on session holds a new SSLSessionImpl bound to the server's session id, the
        // peer host and port, and the local signature schemes; later messages attach the peer and
        // local certificates to it.
        if ((debugOut != null) && Debug.isOn(getString(1))) {
            System.out.println(getString(35) + cipherSuite);
        }
    }

    /**
     * Handles the export-RSA ServerKeyExchange. The signature must check out against the
     * certificate key and both randoms before the temporary key is accepted.
     */
    private void processRsaKeyExchange(HandshakeMessage.RsaServerKeyExchangeMessage rsaKeyExchange) throws IOException, GeneralSecurityException {
        if ((debugOut != null) && Debug.isOn(getString(1))) {
            rsaKeyExchange.print(System.out);
        }

        // Verify the signed key params we got from the server
        if (!rsaKeyExchange.verifySignature(serverPublicKey, clientRandom, serverRandom)) {
            alertSender.fatal((byte) 40, getString(32));
        }
        // Stored here; the RSA key exchange uses it because serverKeyExchangeSeen was set before
        // this call.
        ephemeralPublicKey = rsaKeyExchange.getPublicKey();
    }

    // called when server sends a DH key exchange message
    // process the server's public key.
    private void processDhKeyExchange(HandshakeMessage.DhServerKeyExchangeMessage dhKeyExchange) throws IOException {
        if ((debugOut != null) && Debug.isOn(getString(1))) {
            dhKeyExchange.print(System.out);
        }
        // The local DH pair is made on the server's prime and generator, either by a task or at
        // once. dhServerPublic is stored on both paths so the agreement step has the peer value.
        if (delegatedTasksEnabled) {
            DhKeyGenTask dhKeyGenTask = new DhKeyGenTask(dhKeyExchange.getPrime(), dhKeyExchange.getGenerator());
            delegatedTasks.put(getString(13), dhKeyGenTask);
            if (Debug.isOn(getString(15))) {
                Debug.println(Debug.out, getString(14));
            }

        } else {
            localDhKeys = new DHKeyExchange(dhKeyExchange.getPrime(), dhKeyExchange.getGenerator(), sslContext.getSecureRandom());
        }
        dhServerPublic = dhKeyExchange.getPublicValue();
    }

    // called when server sends a EC key exchange message
    // process the server's public key.
    private void processEcKeyExchange(HandshakeMessage.EcdhServerKeyExchangeMessage ecKeyExchange) throws IOException {
        if ((debugOut != null) && Debug.isOn(getString(1))) {
            ecKeyExchange.print(System.out);
        }
        // The server's curve parameters decide the curve of the local pair, and the server point
        // itself is kept as the peer key for agreement.
        ECPublicKey serverKey = ecKeyExchange.getPublicKey();

        if (delegatedTasksEnabled) {
            EcKeyGenTask ecKeyGenTask = new EcKeyGenTask(serverKey.getParams(), sslContext.getSecureRandom());
            delegatedTasks.put(getString(16), ecKeyGenTask);

            if (Debug.isOn(getString(15))) {
                Debug.println(Debug.out, getString(29));
            }
        } else {
            localEcKeys = new ECDHKeyExchange(serverKey.getParams(), sslContext.getSecureRandom());
        }
        ephemeralPublicKey = serverKey;
    }

    // called when the client receives the server hello done message;
    // sends the client certificate (if requested), the key exchange
    // and the certificate verify messages to the server
    private void sendClientCertificate(HandshakeMessage.ServerHelloDoneMessage helloDone) throws IOException {
        // Builds and sends the client's whole reply flight once ServerHelloDone arrives. On the
        // delegated path it queues the work and returns early with handshakeStage set to 14;
        // otherwise it writes Certificate, ClientKeyExchange, CertificateVerify and Finished in
        // that order.
        if ((debugOut != null) && Debug.isOn(getString(1))) {
            helloDone.print(System.out);
        }
        input.digestNow();

        X509Certificate certChain[];
        PrivateKey privateKey = null;
        HandshakeMessage.CertificateMessage certificateMessage = null;
        String certType = null;

        // the client should send a certificate only if one is requested
        if (certificateRequest != null) {
            // The key manager is asked for a client alias only when the server requested a
            // certificate.
            X509ExtendedKeyManager keyManager = sslContext.getKeyManager();

            if ((debugOut != null) && Debug.isOn(getString(1))) {
                System.out.println(getString(96) + keyManager.getClass().getName());
            }

            // Requested certificate types become key-type names without duplicates, in order of
            // first appearance. For example, types {1, 64, 2, 1} give two names: the one for type
            // 1, then the one for type 2.
            List<String> validtypes = new ArrayList<String>(4);

            // Select the key types matching the requested certificate types.
            for (int i = 0; i < certificateRequest.types.length; i++) {
                // Only types 1 and 2 map to a key type; 64 and every other value set certType to
                // null and add nothing.
                switch (certificateRequest.types[i]) {
                case 1:
                    certType = getString(93);
                    break;

                case 2:
                    certType = getString(95);
                    break;

                // other certificate types are skipped
                case 64:
                default:
                    certType = null;
                    break;
                }
                // Only add a type if it is not already included in validtypes.
                if ((certType != null) && !validtypes.contains(certType)) {
                    validtypes.add(certType);
                }
            }

            String alias = null;
            int numberOfValidKeyType = validtypes.size();

            // With no usable type no alias is chosen, so the inline path falls through to the
            // empty Certificate or the warning alert.
            if (numberOfValidKeyType != 0) {
                String[] validKeyType = new String[numberOfValidKeyType];

                validKeyType = validtypes.toArray(validKeyType);
                if (delegatedTasksEnabled) {
                    // choose the client alias in a delegated task
                    ClientAliasTask aliasTask = null;

                    // If building the request's authorities throws, no alias task is queued.
                    // nextHandshakeStatus then finds no task and sends an empty Certificate.
                    try {
                        aliasTask = new ClientAliasTask(validKeyType, certificateRequest.getAuthorities());
                    } catch (IOException e) {
                        if (Debug.isOn(getString(15))) {
                            Debug.print(Debug.out, e.toString());
                            e.printStackTrace();
                        }
                    }
                    if (aliasTask != null) {
                        delegatedTasks.put(getString(17), aliasTask);
                    }
                } else {
                    // The null third argument means no socket is passed to the key manager.
                    alias = keyManager.chooseClientAlias(validKeyType, certificateRequest.getAuthorities(), null);
                }
            }

            if (!delegatedTasksEnabled) {
                if (alias != null) {
                    certChain = keyManager.getCertificateChain(alias);
                    // An empty chain is treated like a missing one, so no certificate is sent for
                    // it.
                    if (certChain == null || certChain.length == 0) {
                        certChain = null;
                    }
                    if (certChain != null) {
                        // Set before the curve check, so the CertificateVerify key type comes from
                        // this leaf whenever a certificate is sent.
                        clientCertificate = certChain[0];
                        // Ensure when sending the KeyExchange Message, the right
                        // algorithm for KeyExchangeData
                        PublicKey publicKey = certChain[0].getPublicKey();

                        if (publicKey instanceof ECPublicKey) {
                            // An EC key on a curve NamedCurves does not support clears publicKey,
                            // which stops the chain from being sent.
                            if (!NamedCurves.isSupported(NamedCurves.getCurveId(((ECPublicKey) publicKey).getParams()))) {
                                publicKey = null;
                            }
                            // Remember the client certificate signature algorithm
                            // to compare it with the requested certificate types
                            String clientCertSigAlgName;
                            boolean found = false;

                            clientCertSigAlgName = certChain[0].getSigAlgName().toUpperCase();

                            for (int i = 0; i < certificateRequest.types.length; i++) {
                                if ((certificateRequest.types[i] == 64) && (clientCertSigAlgName.contains(getString(101)))) {
                                    break;
                                } else if ((certificateRequest.types[i] == 66) && (clientCertSigAlgName.contains(getString(101)))) {
                                    found = true;
                                    break;

                                } else if ((certificateRequest.types[i] == 65) && (clientCertSigAlgName.contains(getString(93)))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found && (debugOut != null) && Debug.isOn(getString(1))) {
                                System.out.println(getString(97));
                            }
                        }
                        // The private key and chain are recorded in the session only when the
                        // chain will be sent, which keeps the session's local identity in step
                        // with what the server sees.
                        if (publicKey != null) {
                            certificateMessage = new HandshakeMessage.CertificateMessage(certChain);
                            privateKey = keyManager.getPrivateKey(alias);
                            session.setLocalPrivateKey(privateKey);
                            session.setLocalCertificates(certChain);
                        }
                    }
                }

                // No suitable certificate gives an empty Certificate message from TLS 1.0 on, and
                // a warning alert 41 for older versions.
                if (certificateMessage == null) {
                    // Without a suitable client certificate an empty Certificate
                    // message is sent, or a no_certificate alert for older versions.
                    if (protocolVersion.v >= ProtocolVersion.TLS10.v) {
                        certificateMessage = new HandshakeMessage.CertificateMessage(new X509Certificate[0]);
                    } else {
                        alertSender.warning((byte) 41);
                    }
                }

                //ok, sending the certificate
                if (certificateMessage != null) {
                    if ((debugOut != null) && Debug.isOn(getString(1))) {
                        certificateMessage.print(System.out);
                    }
                    certificateMessage.write(output);
                }
            }
        }
        // KeyExchangeTask builds the RSA message, or the fixed-ECDH key pair, in its constructor.
        // Stage 14 then makes nextHandshakeStatus wait for all queued tasks before writing
        // anything.
        if (delegatedTasksEnabled) {
            // create a KeyExchangeTask for key exchange message crafting
            KeyExchangeTask keyExchangeTask = new KeyExchangeTask();

            delegatedTasks.put(getString(18), keyExchangeTask);
            handshakeStage = 14;

            if (Debug.isOn(getString(15))) {
                Debug.println(Debug.out, getString(103));
            }
            return;
        }
        HandshakeMessage outMsg;
        switch (keyExchange) {

        case K_RSA:
        case K_RSA_EXPORT:
            /*
             * The client generates the premaster secret and encrypts it with
             * the key from the server's certificate, or with the temporary
             * key of a server key exchange message when one was received.
             */
            PublicKey key = (!serverKeyExchangeSeen) ? serverPublicKey : ephemeralPublicKey;
            // For example, export RSA with a ServerKeyExchange encrypts the premaster under
            // ephemeralPublicKey; plain RSA uses the certificate key. The client's highest enabled
            // version is passed in as well.
            outMsg = new RsaClientKeyExchangeData(protocolVersion, parameters.maxVersion, sslContext.getSecureRandom(), key);
            break;

        case K_DH_ANON:
        case K_DHE_DSS:
        case K_DHE_RSA:
            // The client sends its DH public value.
            if (localDhKeys == null) {
                // localDhKeys is set only by processDhKeyExchange, so a DH suite whose server
                // skipped the ServerKeyExchange stops here.
                throw new SSLProtocolException(getString(99));
            }
            outMsg = new DhClientKeyExchangeData(localDhKeys.getPublicValue());
            break;

        case K_ECDHE_ECDSA:
        case K_ECDHE_RSA:
        case K_ECDH_ANON:
            // The client sends its ECDH public key.
            if (localEcKeys == null) {
                // localEcKeys is set only by processEcKeyExchange for these suites, so a missing
                // server EC key exchange stops here.
                throw new SSLProtocolException(getString(94));
            }
            outMsg = new EcdhClientKeyExchangeData(localEcKeys.getPublicKey());
            break;

        case K_ECDH_ECDSA:
        case K_ECDH_RSA:
            // The client obtains the curve for the key exchange
            // from the server certificate.
            if (serverPublicKey == null) {
                // Fixed ECDH takes its curve from the server certificate, so that key must be
                // present and must be an EC key.
                throw new SSLProtocolException(getString(91));
            }
            if (!(serverPublicKey instanceof ECPublicKey)) {
                throw new SSLProtocolException(getString(100));
            }
            ECParameterSpec params = ((ECPublicKey) serverPublicKey).getParams();

            // The local pair is made on the certificate key's curve; agreement later uses the
            // certificate key itself as the peer.
            localEcKeys = new ECDHKeyExchange(params, sslContext.getSecureRandom());
            outMsg = new EcdhClientKeyExchangeData(localEcKeys.getPublicKey());
            break;

        // For these suites the message is sent with no client value.
        case K_DH_RSA:
        case K_DH_DSS:
            // The client does NOT send any further information for the key exchange.
            outMsg = new DhClientKeyExchangeData();
            break;
        default:
            // A suite outside the cases above is a programming error, so it is reported as a
            // RuntimeException that names the key exchange.
            throw new RuntimeException(getString(21) + keyExchange);
        }

        if ((debugOut != null) && Debug.isOn(getString(1))) {
            outMsg.print(System.out);
        }
        // The key exchange is written, committed and flushed before the premaster secret is
        // derived.
        outMsg.write(output);
        output.commit();
        output.flush();

        SecretKey premaster;

        // Picks the premaster source by suite: the secret generated inside the RSA message, DH
        // agreement with the server value, ECDH with the ephemeral key, or ECDH with the
        // certificate key for fixed suites.
        switch (keyExchange) {
        case K_RSA:
        case K_RSA_EXPORT:
            premaster = ((RsaClientKeyExchangeData) outMsg).preMaster;
            break;

        case K_DH_ANON:
        case K_DHE_DSS:
        case K_DHE_RSA:
            // The true flag is passed to the DH agreement.
            premaster = localDhKeys.getAgreedSecret(dhServerPublic, true);
            break;

        case K_ECDHE_ECDSA:
        case K_ECDHE_RSA:
        case K_ECDH_ANON:
            premaster = localEcKeys.getAgreedSecret(ephemeralPublicKey);
            break;

        case K_ECDH_ECDSA:
        case K_ECDH_RSA:
            premaster = localEcKeys.getAgreedSecret(serverPublicKey);
            break;

        default:
            throw new IOException(getString(92) + keyExchange);
        }
        // Keys are derived before the CertificateVerify is built, because that message is signed
        // with the session's master secret.
        calculateKeys(premaster, null);

        /*
         * When a client certificate was sent, a certificate verify message
         * proves the possession of the client's private key.
         */
        if (certificateMessage != null && privateKey != null) {
            HandshakeMessage.CertificateVerifyMessage verifyMessage = null;

            try {
                if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
                    PublicKey publicKey = clientCertificate.getPublicKey();
                    int keyType;

                    // The key type is compared below with the signature byte of each requested
                    // algorithm pair: 1 for RSA, 2 for DSA and 3 for EC keys.
                    if (publicKey instanceof RSAPublicKey) {
                        keyType = 1;
                    } else if (publicKey instanceof DSAPublicKey) {
                        keyType = 2;
                    } else if (publicKey instanceof ECPublicKey) {
                        keyType = 3;
                    } else {
                        throw new GeneralSecurityException(getString(102));
                    }

                    String signatureAlgorithm = null;
                    List<byte[]> algorithms = signatureAlgorithms.getAlgorithms();

                    for (int x = 0; x < algorithms.size(); x++) {
                        // Match public key signature algorithm
                        byte[] alg = algorithms.get(x);

                        // The first pair in the server's list wins. For example, a list of {(4,1),
                        // (4,3)} with an EC key gives keyType 3 and picks the second pair.
                        if (alg[1] == keyType) {
                            signatureAlgorithm = HashAndSignatureAlgorithms.toAlgorithmName(alg);
                            break;
                        }
                    }

                    if (signatureAlgorithm == null) {
                        // No requested algorithm fits the key type, which fails through the
                        // handshake alert below.
                        throw new GeneralSecurityException(getString(98));
                    }
                    verifyMessage = new HandshakeMessage.CertificateVerifyMessage(protocolVersion, handshakeHashes, privateKey, session.getMasterSecret(), sslContext.getSecureRandom(), getSignatureAlgorithm(signatureAlgorithm));
                } else {
                    // Before TLS 1.2 no signature scheme is passed.
                    verifyMessage = new HandshakeMessage.CertificateVerifyMessage(protocolVersion, handshakeHashes, privateKey, session.getMasterSecret(), sslContext.getSecureRandom(), null);
                }
            } catch (GeneralSecurityException e) {
                // Failures of either branch become a handshake failure alert that keeps the
                // original exception as its cause.
                alertSender.fatalWithCause((byte) 40, getString(19), e);
            }
            if ((debugOut != null) && Debug.isOn(getString(1))) {
                verifyMessage.print(System.out);
            }
            verifyMessage.write(output);

            output.commit();
        }

        // The client Finished ends the flight; false is passed because the server's Finished is
        // still to come.
        sendFinished(false);
    }

    // process the server's finished message
    // the client doesn't send any messages after this till the handshake
    // completes.
    private void processFinished(HandshakeMessage.FinishedMessage finishedMessage) throws IOException {
        // Checks the server's Finished against the handshake hashes. In a resumed handshake it
        // then sends the client's Finished; after a full handshake it caches the session if that
        // is allowed.
        if ((debugOut != null) && Debug.isOn(getString(1))) {
            finishedMessage.print(System.out);
        }

        // The value 2 selects the server-side Finished computation over the current handshake
        // hashes and master secret.
        boolean verified = finishedMessage.verify(handshakeHashes, 2, session.getMasterSecret());
        // The server's verify data is stored before the result is checked, and is kept for secure
        // renegotiation.
        alertSender.setServerVerifyData(finishedMessage.getVerifyData());

        if (!verified) {
            alertSender.fatal((byte) 47, getString(25));
        }

        // In a resumed handshake the server finishes first, so the client's ChangeCipherSpec and
        // Finished follow here, and stage 20 marks the handshake complete.
        if (resumed) {
            // we have already generated the session keys
            input.digestNow();
            sendFinished(true);

            handshakeStage = 20;
        }
        session.setLastAccessedTime(System.currentTimeMillis());
        // Only a full handshake adds the session to the client cache, since a resumed one is
        // already there. Non-rejoinable sessions are only logged.
        if (!resumed) {
            // make the session available for reuse
            if (session.isRejoinable()) {
                if ((debugOut != null) && Debug.isOn(getString(28))) {
                    System.out.println(getString(26));
                }
                ((SessionCache) sslContext.engineGetClientSessionContext()).put(session);
            } else {
                if ((debugOut != null) && Debug.isOn(getString(28))) {
                    System.out.println(getString(27) + session);
                }
            }
        }
    }

    // send the client finished message
    private void sendFinished(boolean read) throws IOException {
        // The value 1 selects the client-side Finished, computed over the same hashes and master
        // secret under the session's suite.
        HandshakeMessage.FinishedMessage finishedMessage = new HandshakeMessage.FinishedMessage(protocolVersion, handshakeHashes, 1, session.getMasterSecret(), session.getSuite());
        // The client verify data is kept; initHandshake places it in the renegotiation info of the
        // next renegotiation's ClientHello.
        alertSender.setClientVerifyData(finishedMessage.getVerifyData());

        // After the Finished is sent, lastMessageType becomes 19, so the next message accepted
        // from the server is its Finished (20).
        sendChangeCipherAndFinish(finishedMessage, read);

        //
        // update the last received message type
        //
        lastMessageType = 19;
    }

    /*
     * Begins the client side handshaking: generate and send client_hello
     * message.
     */
    @Override
    HandshakeMessage initHandshake() throws SSLException {
        //
        // check if a session is reusable immediately.
        //

        // create the ClientHello message
        HandshakeMessage.ClientHelloMessage mesg = new HandshakeMessage.ClientHelloMessage(sslContext.getSecureRandom(), protocolVersion, null, null);

        // The random is kept for signature checks and key derivation. The extensions are recorded
        // again at each return because renegotiation info may be added.
        clientHelloExtensions = mesg.extensions;
        clientRandom = mesg.clientRandom;
        // The cached session is looked up by peer host and port, so each host and port pair gets
        // its own entry.
        session = ((SessionCache) sslContext.engineGetClientSessionContext()).get(alertSender.getPeerHost(), alertSender.getPeerPort());
        if ((debugOut != null) && Debug.isOn(getString(28))) {
            if (session != null) {
                System.out.println(getString(81) + session + (session.isRejoinable() ? "" : getString(84)));
            } else {
                System.out.println(getString(82));
            }
        }
        if (session != null) {
            // validate that session is not invalid or expired
            if (!session.isRejoinable()) {
                // A session that can no longer be joined is dropped before its suite and version
                // are considered.
                session = null;
            }
        }

        if (session != null) {
            CipherSuite cs = session.getSuite();
            ProtocolVersion pv = protocolVersion;
            // The cached suite must still be negotiable. The version checked is the handshaker's
            // current one, not the session's, and that same value is offered in the ClientHello.
            if (!isNegotiable(cs)) {
                if ((debugOut != null) && Debug.isOn(getString(28))) {
                    System.out.println(getString(87));
                }
                session = null;
            }

            if ((session != null) && !parameters.isEnabled(pv)) {
                if ((debugOut != null) && Debug.isOn(getString(28))) {
                    System.out.println(getString(85));
                }
                session = null;
            }

            if (session != null) {
                if ((debugOut != null) && (Debug.isOn(getString(1)) || Debug.isOn(getString(28)))) {
                    System.out.println(getString(83) + session);
                }
                // Offering the cached id asks the server to resume; serverHello compares the reply
                // id with it.
                mesg.sessionId = session.getSessionId();
                mesg.protocolVersion = pv;
                setVersion(pv);
            }
            // When new sessions are not allowed, a resumable session is required, and only its
            // suite is offered so the server cannot pick another.
            if (sessionCreationEnabled == false) {
                if (session == null) {
                    throw new SSLException(getString(88));
                }
                mesg.setCipherSuites(new CipherSuiteList(cs));
                if (renegotiating) {
                    // add the verify data as an extension
                    mesg.extensions.addExtension(new SecureRenegotiationInfo(alertSender.getClientVerifyData()));
                } else {
                    // if the cipher suites do not signal secure renegotiation,
                    // send an empty renegotiation info extension
                    if (!mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
                        // The empty renegotiation info extension signals secure renegotiation only
                        // when the suite list does not already carry the signalling suite.
                        mesg.extensions.addExtension(SecureRenegotiationInfo.EMPTY);
                    }
                }
                clientHelloExtensions = mesg.extensions;
                return mesg;
            }
        } else {
            // No cached session and no permission to create one means the handshake cannot start.
            if (sessionCreationEnabled == false) {
                throw new SSLException(getString(86));
            }
        }

        // without a session to resume, send the empty session id
        if (session == null) {
            // Without a resumable session, the empty id from nullSession asks the server for a new
            // session.
            mesg.sessionId = SSLSessionImpl.nullSession.getSessionId();
        }

        // Full handshakes offer every enabled suite; the renegotiation info follows the same rule
        // as the resumption path above.
        mesg.setCipherSuites(enabledCipherSuites);
        if (renegotiating) {
            // add the verify data as an extension
            mesg.extensions.addExtension(new SecureRenegotiationInfo(alertSender.getClientVerifyData()));
        } else {
            // if the cipher suites do not signal secure renegotiation,
            // send an empty renegotiation info extension
            if (!mesg.getCipherSuites().contains(CipherSuite.RENEGOTIATION_SCSV)) {
                mesg.extensions.addExtension(SecureRenegotiationInfo.EMPTY);
            }
        }
        clientHelloExtensions = mesg.extensions;
        return mesg;
    }

    // reports the alert and fails the handshake
    @Override
    void throwAlert(byte alertLevel) throws SSLProtocolException {
        // The byte is mapped to its text, and the method always throws an SSLProtocolException
        // that names it.
        String alertDescription = AlertDescription.getDescription(alertLevel);

        if ((debugOut != null) && Debug.isOn(getString(1))) {
            System.out.println(getString(31) + alertDescription);
        }
        throw new SSLProtocolException(getString(30) + alertDescription);
    }

    /*
     * Examine the peer's certificate chain.
     * Save the peer's certificate, both X509 and otherwise
     * for future use
     */
    private void processCertificate(HandshakeMessage.CertificateMessage mesg) throws IOException {
        // Validates the server chain inline. It refuses an empty chain, checks TLS 1.2 signature
        // algorithms, calls the trust manager, maps its failure to an alert, then pins or checks
        // the leaf hash and stores the chain in the session.
        if ((debugOut != null) && Debug.isOn(getString(1))) {
            mesg.print(System.out);
        }

        // validate chain using the registered trust manager
        X509Certificate[] peerCertChain = mesg.getCertificates();

        if (peerCertChain.length == 0) {
            // Handshaker gets to manage requirement for server cert
            // (depends on ciphersuite), but if it must be sent we
            // are not willing to talk with a server that has none.
            alertSender.fatal((byte) 42, getString(10));
        }
        if (protocolVersion.v == ProtocolVersion.TLS12.v) {
            if (checkSignatureAlgorithms(peerCertChain) == false) {
                alertSender.fatal((byte) 42, getString(5));
            }
        }
        X509TrustManager tm = sslContext.getX509TrustManager();

        try {
            String keyExchangeString;

            // Because message order puts Certificate before any ServerKeyExchange, the flag is
            // false here. An export RSA suite is therefore checked under the plain RSA name.
            if (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT
                && !serverKeyExchangeSeen) {
                keyExchangeString = CipherSuite.KeyExchange.K_RSA.name;
            } else {
                keyExchangeString = keyExchange.name;
            }
            String peerName = alertSender.getSniHost();


            // A TrustManagerWrapper also gets the peer host and the SNI host. The chain is cloned
            // so the trust manager cannot change the handshaker's array.
            if (tm instanceof TrustManagerWrapper) {
                ((TrustManagerWrapper) tm).checkServerTrusted(peerCertChain != null ? peerCertChain.clone() : null,
                                                              keyExchangeString, alertSender.getPeerHost(), peerName);
            } else {
                // A plain X509TrustManager cannot take the SNI host, so a set SNI name stops the
                // handshake with a RuntimeException.
                if (peerName != null) {
                    // An SNI host name needs the wrapping trust manager.
                    throw new RuntimeException(getString(8));
                }
                tm.checkServerTrusted(peerCertChain != null ? peerCertChain.clone() : peerCertChain, keyExchangeString);
            }
        } catch (CertificateException e) {

            /*
             * Send a more specific alert when the exception message
             * tells the cause of the failed validation.
             */
            String detailedException = e.getMessage();

            // The exception text chooses the alert: two markers lead to alert 45, a third to alert
            // 44, and alert 46 is raised last as the general case.
            if (detailedException != null) {
                if (detailedException.contains(getString(12)) || detailedException.contains(getString(7))) {
                    alertSender.fatalFromThrowable((byte) 45, e);
                }
                if (detailedException.contains(getString(9))) {
                    alertSender.fatalFromThrowable((byte) 44, e);
                }
            }
            alertSender.fatalFromThrowable((byte) 46, e);
        }
        // This pins or checks the leaf hash as on the delegated path, but only after the trust
        // manager has accepted the chain.
        if (verifyCertHash) {
            MessageDigest md = CipherUtil.getDigest();
            byte[] certDigest = null;

            try {
                certDigest = md.digest(peerCertChain[0].getEncoded());
            } catch (CertificateEncodingException ex) {
                alertSender.fatal((byte) 40, getString(11));
            }
            // check the cert hash or store it
            if (renegotiating) {
                // check the cert hash
                byte[] pinnedHash = alertSender.getServerCertHash();

                if ((pinnedHash == null) || !MessageDigest.isEqual(pinnedHash, certDigest)) {
                    alertSender.fatal((byte) 40, getString(6));
                }
            } else {
                // store the hash of the cert
                alertSender.setCertHash(certDigest);
            }
        }
        // The chain is stored only after the checks above have run.
        session.setPeerCertificates(peerCertChain);
    }

    /**
     * Returns true only when the server sent renegotiation info with empty verify data, which is
     * what a first handshake expects; if the extension is missing the result is false. Non-empty
     * data on a first handshake is fatal.
     */
    private boolean checkRenegotiationInfo(HandshakeMessage.ServerHelloMessage helloMesg) throws IOException {
        // Check the secure renegotiation indication of the server
        boolean supportsRenegoExtension = false;
        // The cast assumes the extension registry returns a SecureRenegotiationInfo for this type.
        SecureRenegotiationInfo info = (SecureRenegotiationInfo) helloMesg.extensions.getExtension(ExtensionType.RENEGOTIATION_INFO);

        if (info != null) {
            if (info.verifyDataLength == 0) {
                supportsRenegoExtension = true;
            } else {
                if ((debugOut != null) && Debug.isOn(getString(1))) {
                    System.out.println(getString(58));
                }
                alertSender.fatal((byte) 40, getString(58));
            }
        }
        return supportsRenegoExtension;
    }

    /**
     * Advances the delegated-task handshake by stage. Stage 14 waits for the tasks and then writes
     * Certificate and ClientKeyExchange; stage 16 writes the CertificateVerify; stage 15 waits for
     * key derivation and then sends Finished. Stage 19 waits for a ResumeTask, and stage 20
     * reports completion.
     */
    @Override
    ProtoSSLEngineResult.Status nextHandshakeStatus() throws IOException {
        DelegatedTask keyGenTask;
        DelegatedTask resumeTask;
        boolean finished = false;

        switch (handshakeStage) {
        case 14: // wait for delegated tasks
            // The handshake moves on only when the certificate trust, DH, EC, alias and anonymous
            // trust tasks all report done. The key exchange task is checked later, in stage 15.
            finished = (isTaskDone(getString(24)) && isTaskDone(getString(13)) && isTaskDone(getString(16))
                        && isTaskDone(getString(17)) && isTaskDone(getString(22)));
            if (finished) {
                HandshakeMessage.CertificateMessage certificateMessage = null;

                if (certificateRequest != null) {
                    // need to send client certificate
                    keyGenTask = delegatedTasks.get(getString(17));

                    // A missing alias task or a null chain leads to the same fallback as the
                    // inline path: an empty Certificate, or warning 41 before TLS 1.0.
                    X509Certificate[] certChain = (keyGenTask == null) ? null : ((ClientAliasTask) keyGenTask).getCertificateChain();

                    if (certChain != null) {
                        certificateMessage = new HandshakeMessage.CertificateMessage(certChain);
                        session.setLocalCertificates(certChain);
                    } else if (protocolVersion.v >= ProtocolVersion.TLS10.v) {
                        certificateMessage = new HandshakeMessage.CertificateMessage(new X509Certificate[0]);
                    } else {
                        alertSender.warning((byte) 41);
                    }
                }

                // the key exchange message to send
                HandshakeMessage outMsg = null;

                switch (keyExchange) {
                case K_RSA:
                case K_RSA_EXPORT:
                    // For RSA the message was built when KeyExchangeTask was created, so it is
                    // ready before the task runs.
                    keyGenTask = delegatedTasks.get(getString(18));
                    outMsg = ((KeyExchangeTask) keyGenTask).getKeyExchange();
                    break;

                case K_DHE_RSA:
                case K_DHE_DSS:
                case K_DH_ANON:
                    keyGenTask = delegatedTasks.get(getString(13));
                    // localDhKeys was filled by DhKeyGenTask, which the wait above required to be
                    // done.
                    outMsg = new DhClientKeyExchangeData(localDhKeys.getPublicValue());
                    break;

                case K_ECDHE_ECDSA:
                case K_ECDHE_RSA:
                case K_ECDH_ANON:
                    keyGenTask = delegatedTasks.get(getString(16));
                    outMsg = new EcdhClientKeyExchangeData(localEcKeys.getPublicKey());
                    break;

                case K_ECDH_RSA:
                case K_ECDH_ECDSA:
                    // the key exchange task made the keys on the server certificate's curve
                    outMsg = new EcdhClientKeyExchangeData(localEcKeys.getPublicKey());
                    break;

                case K_DH_RSA:
                case K_DH_DSS:
                    outMsg = new DhClientKeyExchangeData();
                    break;

                default:
                    throw new RuntimeException(getString(21) + keyExchange);
                }
                // The Certificate must go before the ClientKeyExchange, so both are written in
                // that order and committed together.
                if (certificateMessage != null) {

                    // need to send client certificate
                    if ((debugOut != null) && Debug.isOn(getString(1))) {
                        certificateMessage.print(System.out);
                    }
                    certificateMessage.write(output);
                }
                // send key exchange message to server
                if ((debugOut != null) && Debug.isOn(getString(1))) {
                    outMsg.print(System.out);
                }
                outMsg.write(output);
                // Flush out the stuff
                output.commit();
                output.flush();
                // Stage 16 comes next, and NEED_WRAP tells the engine to send what was just
                // written.
                handshakeStage = 16;
                return ProtoSSLEngineResult.Status.HS_NEED_WRAP; // include an outbound message
            } else {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK; // wait for tasks to complete
            }

        case 16: {
            // An alias task that found a key makes a CertificateVerify. Otherwise no verify
            // message is sent and the stage moves straight to 15.
            ClientAliasTask aliasTask = (ClientAliasTask) delegatedTasks.get(getString(17));

            if (aliasTask != null) {
                PrivateKey privateKey = aliasTask.getPrivateKey();
                String sigAlgName = aliasTask.getSigAlgName();
                HandshakeMessage.CertificateVerifyMessage verify = null;

                if (privateKey != null) {
                    // create a CertificateVerifyMessage for outbound message
                    try {
                        // The scheme comes from the client certificate's own signature algorithm
                        // name; getSignatureAlgorithm ignores case, so the uppercasing in
                        // ClientAliasTask does not stop a match.
                        verify = new HandshakeMessage.CertificateVerifyMessage(protocolVersion, handshakeHashes, privateKey, session.getMasterSecret(), sslContext.getSecureRandom(), getSignatureAlgorithm(sigAlgName));
                    } catch (GeneralSecurityException e) {
                        if (Debug.isOn(getString(15))) {
                            Debug.print(Debug.out, e.toString());
                            e.printStackTrace();
                        }
                        // A signing failure becomes a fatal handshake-failure alert that keeps the
                        // cause.
                        alertSender.fatalWithCause((byte) 40, getString(19), e);
                    }
                    if ((debugOut != null) && Debug.isOn(getString(1))) {
                        verify.print(System.out);
                    }
                    verify.write(output);
                    // Flush out the stuff
                    output.commit();
                    output.flush();
                    // Returning at stage 15 sends the verify message first; the next call then
                    // checks the key exchange task.
                    handshakeStage = 15;
                    return ProtoSSLEngineResult.Status.HS_NEED_WRAP; // include an outbound message
                }
            }

            // Without a private key the switch falls through into stage 15 in this same call.
            handshakeStage = 15;
        }
            // no break;
        case 15: // client authentication path

            // check to see if key exchange is finished
            keyGenTask = delegatedTasks.get(getString(18));

            // Task states are 0 for pending, 1 for done and 2 for failed, as set by the task
            // classes below. Any other value falls through to the resume check.
            switch (keyGenTask.getState()) {
            case 0:
                return ProtoSSLEngineResult.Status.HS_NEED_TASK; // wait for tasks to complete

            case 1:

                // debug statement will be printed in the sendFinished method
                sendFinished(false);
                // With keys derived, ChangeCipherSpec and Finished go out. Stage 20 then makes
                // later calls report OK.
                handshakeStage = 20;
                return ProtoSSLEngineResult.Status.HS_NEED_WRAP;

            case 2:
                // A failed key derivation ends the handshake here; the task's own exception is not
                // rethrown.
                throw new SSLException(getString(20));
            }

            // no break;
        case 19:
            // Stage 19 goes to the resume check below, which waits only while a ResumeTask exists
            // and is still pending.
            break;
        case 20:
            return ProtoSSLEngineResult.Status.OK; //client has sent finished msg, we better be complete.
        default: // wait for inbound message
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }

        resumeTask = delegatedTasks.get(getString(23));
        if (resumeTask != null) {
            if (resumeTask.getState() == 0) {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK; // wait for tasks to complete
            }
        }
        // Otherwise the server's Finished is awaited.
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP; // wait for inbound message
    }

    /**
     * Reports the engine status without advancing the handshake. Completion maps to NEED_UNWRAP,
     * and a pending delegated task overrides the stage value.
     */
    @Override
    ProtoSSLEngineResult.Status getHandshakeStatus() {
        ProtoSSLEngineResult.Status status;

        if (isDone()) {
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        } else if (getDelegatedTask() != null) {
            status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
        } else {
            switch (handshakeStage) {
            // Stage -1 means the ClientHello still has to be wrapped.
            case -1: // need client Hello
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            // Stages 16, 15 and 14 all report NEED_WRAP; nextHandshakeStatus returns NEED_TASK
            // instead when tasks are still pending.
            case 16:

            case 15:

            case 14: // wait for delegated tasks
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP; // assume we'll need to send a message
                break;

            // Stage 20 means the client Finished was sent, so the handshake is reported finished.
            case 20:
                status = ProtoSSLEngineResult.Status.HS_FINISHED; // client has sent finished msg, we better be complete.
                break;

            case 19:
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP; // wait for inbound message
                break;

            default:
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP; // need to unwrap something
                break;
            }
        }
        if (Debug.isOn(getString(15))) {
            Debug.println(Debug.out, getString(90) + status + getString(89) + stageName(handshakeStage));
        }
        return status;
    }

    // inner class for client cert selection
    class ClientAliasTask extends DelegatedTask implements Runnable {

        /**
         * Filled by run and read by nextHandshakeStatus: the key and chain to send, the request's
         * key types and issuers, and the certificate's signature algorithm name.
         */
        private PrivateKey privateKey;
        private X509Certificate[] chain;
        private X500Principal[] issuers;
        private String[] keyTypes;
        private String sigAlgName;
        /**
         * Set only for EC keys whose signature algorithm name fits one of the request's
         * certificate types.
         */
        private boolean matched;

        /**
         * The issuers come from the request's authorities and narrow the key manager's choice, as
         * on the inline path.
         */
        ClientAliasTask(String[] keyTypes, X500Principal[] issuers) {
            this.keyTypes = keyTypes;
            this.issuers = issuers;
        }

        @Override
        public void run() {

            // Runs once: state 0 is the only entry point, and state becomes 1 even when no alias
            // is found, so the waiting stage can move on.
            if (state == 0) {
                X509ExtendedKeyManager keyManager = sslContext.getKeyManager();
                // The same key manager call as the inline path, with no socket passed.
                String alias = keyManager.chooseClientAlias(keyTypes, issuers, null);
                if (alias != null) {
                    chain = keyManager.getCertificateChain(alias);
                    // Ensure when sending the KeyExchange Message, the right
                    // algorithm for KeyExchangeData

                    PublicKey publicKey = chain[0].getPublicKey();
                    // Remember the client certificate signature algorithm
                    // to compare it with the requested certificate types
                    sigAlgName = chain[0].getSigAlgName().toUpperCase();

                    // An EC key on a curve NamedCurves does not support clears publicKey here; the
                    // chain and private key are still recorded below.
                    if (publicKey instanceof ECPublicKey) {
                        if (!NamedCurves.isSupported(NamedCurves.getCurveId(((ECPublicKey) publicKey).getParams()))) {
                            publicKey = null;
                        }

                        // The loop stops at the first request type it can decide, so the order of
                        // types in the request affects matched.
                        for (int i = 0; i < certificateRequest.types.length; i++) {
                            if ((certificateRequest.types[i] == 64) && (sigAlgName.contains(strings[1]))) {
                                break;
                            } else if ((certificateRequest.types[i] == 66) && (sigAlgName.contains(strings[1]))) {
                                matched = true;
                                break;

                            } else if ((certificateRequest.types[i] == 65) && (sigAlgName.contains(strings[3]))) {
                                matched = true;
                                break;
                            }
                        }
                        if (matched && (debugOut != null) && Debug.isOn(strings[0])) {
                            System.out.println(strings[2]);
                        }
                    }
                    // The private key goes into the session; stage 16 signs the CertificateVerify
                    // with it.
                    privateKey = keyManager.getPrivateKey(alias);
                    session.setLocalPrivateKey(privateKey);
                }
                state = 1;
            }
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        public X509Certificate[] getCertificateChain() {
            return chain;
        }

        public boolean isMatched() {
            return matched;
        }

        public String getSigAlgName() {
            return sigAlgName;
        }

        /**
         * Decoded with the same five keys as this class's strings table.
         */
        static final String lookupKey;
        private static final String[] strings;

        static {
            lookupKey = decode("", 127, 49, 43, 111, 21);

            String[] encoded = { "", "", "", "" };
            strings = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                strings[i] = decode(encoded[i], 127, 49, 43, 111, 21);
            }
        }
    }
    // inner class for key generation

    class DhKeyGenTask extends DelegatedTask implements Runnable {

        /**
         * The prime and generator come from the server's DH message and fix the group of the local
         * pair.
         */
        BigInteger prime;
        BigInteger generator;
        boolean done;

        DhKeyGenTask(BigInteger prime, BigInteger generator) {
            this.prime = prime;
            this.generator = generator;
        }

        @Override
        public void run() {
            // Runs once; after state 1, further calls do nothing. localDhKeys is written for stage
            // 14 to read.
            if (state == 0) {
                localDhKeys = new DHKeyExchange(prime, generator, sslContext.getSecureRandom());
                state = 1;
            }
        }
        static final String lookupKey;

        static {
            lookupKey = decode("", 2, 68, 112, 16, 70);
        }
    }
    // inner class for key generation

    class EcKeyGenTask extends DelegatedTask implements Runnable {

        /**
         * The curve parameters come from the server's EC point, and the random source comes from
         * the SSL context.
         */
        ECParameterSpec params;
        SecureRandom random;
        boolean done;

        EcKeyGenTask(ECParameterSpec params, SecureRandom random) {
            this.params = params;
            this.random = random;
        }

        @Override
        public void run() {
            // Runs once, writing localEcKeys, which stage 14 turns into the ClientKeyExchange.
            if (state == 0) {
                localEcKeys = new ECDHKeyExchange(params, random);
                state = 1;
            }
        }
        static final String lookupKey;

        static {
            lookupKey = decode("", 33, 104, 54, 80, 62);
        }
    }
    // inner class for server's certificate validation

    class ServerTrustTask extends DelegatedTask implements Runnable {

        /**
         * A null chain with a set peerName is the anonymous DH case; otherwise the chain holds the
         * server certificates.
         */
        private X509Certificate[] chain;
        /**
         * Despite its name, this value is passed to checkServerTrusted as the auth type.
         */
        private String peerName;
        static final String lookupKey2;
        static final String lookupKey;
        private static final String[] strings;

        static {
            // All four values in this class are decoded with one shared set of five keys.
            lookupKey = decode("", 121, 36, 84, 80, 43);
            lookupKey2 = decode("", 121, 36, 84, 80, 43);

            String[] encoded = { "", "", "", "" };
            strings = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                strings[i] = decode(encoded[i], 121, 36, 84, 80, 43);
            }
        }

        ServerTrustTask(X509Certificate[] chain) {
            this.chain = chain;
        }

        void setPeerName(String peerName) {
            this.peerName = peerName;
        }

        @Override
        public void run() {
            if (state == 0) {
                X509TrustManager tm = sslContext.getX509TrustManager();
                String keyExchangeString;

                // When no auth type was set, it is derived at run time: an export RSA suite counts
                // as plain RSA until a ServerKeyExchange has been seen, so the result can depend
                // on when the task runs.
                if (peerName == null) {
                    if (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT
                        && !serverKeyExchangeSeen) {
                        keyExchangeString = CipherSuite.KeyExchange.K_RSA.name;
                    } else {
                        keyExchangeString = keyExchange.name;
                    }
                    peerName = keyExchangeString;
                }
                try {
                    // Only the two-argument trust call is used here, so the peer host and SNI name
                    // reach the trust manager only on the inline path.
                    tm.checkServerTrusted(chain, peerName);
                } catch (CertificateException e) {
                    if (Debug.isOn(strings[3])) {
                        Debug.print(Debug.out, e.toString());
                        e.printStackTrace();
                    }
                    // Alerts are chosen as on the inline path: two markers lead to 45, a third to
                    // 44, and 46 is the fallback. An IOException from sending them is only logged.
                    try {
                        String detailedException = e.getMessage();

                        if (detailedException != null) {
                            if (detailedException.contains(strings[1]) || detailedException.contains(strings[2])) {
                                alertSender.fatalFromThrowable((byte) 45, e);
                            }
                            if (detailedException.contains(strings[0])) {
                                alertSender.fatalFromThrowable((byte) 44, e);
                            }
                        }
                        alertSender.fatalFromThrowable((byte) 46, e);
                    } catch (IOException ioe) {
                        if (Debug.isOn(strings[3])) {
                            Debug.print(Debug.out, ioe.toString());
                            ioe.printStackTrace();
                        }
                    }
                    // The CertificateException is wrapped in an IOException that keeps its text
                    // and cause. State 2 marks the task as failed.
                    exception = new IOException(e.getMessage());
                    exception.initCause(e);
                    state = 2;
                    return;
                }
                // State 1 is reached only when the trust manager returned normally.
                state = 1;
            }
        }
    }
    // inner class for client key exchange

    class KeyExchangeTask extends DelegatedTask implements Runnable {

        /**
         * Non-null only for RSA suites; run uses its presence to choose the RSA premaster over key
         * agreement.
         */
        private HandshakeMessage keyExchange;

        /**
         * The constructor does the work that stage 14 needs before the task runs: it encrypts the
         * RSA premaster, or makes the fixed-ECDH pair on the certificate curve.
         */
        KeyExchangeTask() throws IOException {
            // build the message to send
            if (ClientHandshaker.this.keyExchange == CipherSuite.KeyExchange.K_RSA ||
                ClientHandshaker.this.keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT) {

                // The RSA key choice follows the inline path: the certificate key, unless a
                // ServerKeyExchange supplied a temporary key.
                PublicKey key = (!serverKeyExchangeSeen) ? serverPublicKey : ephemeralPublicKey;

                keyExchange = new RsaClientKeyExchangeData(protocolVersion, parameters.maxVersion, sslContext.getSecureRandom(), key);
            } else if (ClientHandshaker.this.keyExchange == CipherSuite.KeyExchange.K_ECDH_RSA ||
                       ClientHandshaker.this.keyExchange == CipherSuite.KeyExchange.K_ECDH_ECDSA) {
                // The cast assumes the certificate key is an EC key; the inline path checks this
                // first.
                localEcKeys = new ECDHKeyExchange(((ECPublicKey) serverPublicKey).getParams(), sslContext.getSecureRandom());
            }
        }

        /**
         * Stage 14 writes this message; it is null for suites other than RSA.
         */
        HandshakeMessage getKeyExchange() {
            return keyExchange;
        }

        @Override
        public void run() {
            // Runs once from state 0. It yields the premaster from the RSA message or from
            // agreement, derives the keys, and sets state 1; stage 15 waits on that state.
            if (state == 0) {
                // take the premaster for RSA
                // or do the diffie hellman derivation
                SecretKey premaster = null;

                if (keyExchange != null) {
                    premaster = ((RsaClientKeyExchangeData) keyExchange).preMaster;
                } else {
                    try {
                        // EC keys take priority when present: the ephemeral key if a
                        // ServerKeyExchange came, otherwise the certificate key. Without EC keys,
                        // DH agreement with the server value is used.
                        premaster = (localEcKeys != null)
                                ? localEcKeys.getAgreedSecret(serverKeyExchangeSeen ? ephemeralPublicKey : serverPublicKey)
                                : localDhKeys.getAgreedSecret(dhServerPublic, true);
                    } catch (IOException e) {
                        // An agreement failure sets state 2, which stage 15 turns into an
                        // SSLException, and leaves premaster null so no keys are derived.
                        exception = new IOException(e.getMessage());
                        exception.initCause(e);

                        state = 2;
                        if ((debugOut != null) && Debug.isOn(strings[0])) {
                            Debug.print(Debug.out, strings[1]);
                        }
                    }
                }
                // Keys are derived only when a premaster exists, so the failure path above keeps
                // state 2.
                if (premaster != null) {
                    calculateKeys(premaster, null);
                    state = 1;
                }
            }
        }
        static final String lookupKey;
        private static final String[] strings;

        static {
            // Decoded with this class's own five keys.
            lookupKey = decode("", 46, 44, 80, 52, 121);

            String[] encoded = { "", "" };
            strings = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                strings[i] = decode(encoded[i], 46, 44, 80, 52, 121);
            }
        }
    }

    /**
     * Maps an algorithm name, ignoring case, to a SignatureScheme with a matching hash and key
     * algorithm. The scheme keeps the table's spelling rather than the caller's, and an unknown
     * name throws GeneralSecurityException.
     */
    public static SignatureScheme getSignatureAlgorithm(String algoName) throws GeneralSecurityException {
        SignatureScheme.HashAlgorithm tempHashAlg = null;
        SignatureScheme.KeyAlgorithm tempKeyAlg = null;
        String tempSigAlg = null;
        // Every scheme built here uses the same pad mode value of 240.
        int tempPadMode = 240;

        // The names are tested in a fixed order and the first match wins. Each of the twelve
        // branches pairs one hash with RSA, DSA or ECDSA.
        if (algoName.equalsIgnoreCase(getString(70)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.MD5;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.RSA;
            tempSigAlg = getString(70);
        } else if (algoName.equalsIgnoreCase(getString(79)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA1;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.RSA;
            tempSigAlg = getString(79);
        } else if (algoName.equalsIgnoreCase(getString(75)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA1;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.DSA;
            tempSigAlg = getString(75);
        } else if (algoName.equalsIgnoreCase(getString(72)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA1;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.ECDSA;
            tempSigAlg = getString(72);
        } else if (algoName.equalsIgnoreCase(getString(68)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA224;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.RSA;
            tempSigAlg = getString(68);
        } else if (algoName.equalsIgnoreCase(getString(77)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA224;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.ECDSA;
            tempSigAlg = getString(77);
        } else if (algoName.equalsIgnoreCase(getString(73)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA256;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.RSA;
            tempSigAlg = getString(73);
        } else if (algoName.equalsIgnoreCase(getString(69)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA256;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.ECDSA;
            tempSigAlg = getString(69);
        } else if (algoName.equalsIgnoreCase(getString(78)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA384;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.RSA;
            tempSigAlg = getString(78);
        } else if (algoName.equalsIgnoreCase(getString(74)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA384;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.ECDSA;
            tempSigAlg = getString(74);
        } else if (algoName.equalsIgnoreCase(getString(71)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA512;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.RSA;
            tempSigAlg = getString(71);
        } else if (algoName.equalsIgnoreCase(getString(80)))
        {
            tempHashAlg = SignatureScheme.HashAlgorithm.SHA512;
            tempKeyAlg = SignatureScheme.KeyAlgorithm.ECDSA;
            tempSigAlg = getString(80);
        } else {
            // No branch matched; the exception names the rejected algorithm.
            throw new GeneralSecurityException(getString(76) + algoName);
        }
        return new SignatureScheme(tempHashAlg, tempKeyAlg, tempSigAlg, tempPadMode);
    }

    /**
     * Decides whether a TLS 1.2 server chain fits the signature algorithms the ClientHello
     * offered. If no such offer was made it passes, because nothing was restricted.
     */
    private boolean checkSignatureAlgorithms(X509Certificate[] peerCertChain) {
        if ((debugOut != null) && Debug.isOn(getString(1))) {
            debugOut.println(getString(3));
        }

        // Without extensions in the client hello there is nothing to check.
        if ((clientHelloExtensions == null) || (clientHelloExtensions.getExtensions().isEmpty())) {
            return true;
        }

        // The extension is looked up among the extensions actually sent, which initHandshake
        // recorded.
        SignatureAlgorithmsExtension extension = (SignatureAlgorithmsExtension) clientHelloExtensions.getExtension(ExtensionType.SIGNATURE_ALGORITHMS);

        // No signature algorithms extension was sent
        if (extension == null) {
            return true;
        }
        Collection<SignatureScheme> schemes = extension.getSignatureAlgorithms();

        if (schemes == null) {
            return true;
        }
        // Every certificate, root included, must match one offered scheme. For example, a
        // two-certificate chain whose second certificate uses an algorithm that was not offered
        // gives false.
        for (int i = 0; i < peerCertChain.length; i++) {
            // every certificate of the chain must use one of the offered algorithms
            String algName = peerCertChain[i].getSigAlgName(); // eg: "SHA1withRSA"

            boolean algFound = false;

            for (SignatureScheme scheme : schemes) {
                // Names are compared ignoring case, so the certificate's spelling of the algorithm
                // does not have to match exactly.
                if (scheme.getSignatureName().equalsIgnoreCase(algName)) {
                    algFound = true;
                    break;
                }
            }
            if (algFound == false) {
                if ((debugOut != null) && Debug.isOn(getString(1))) {
                    debugOut.println(getString(0));
                    debugOut.println(getString(2) + algName + getString(4));
                }
                // The first mismatch ends the check; the rest of the chain is not examined.
                return false;
            }
        }

        // Every certificate in the chain found a matching offered scheme.
        return true;
    }
}
