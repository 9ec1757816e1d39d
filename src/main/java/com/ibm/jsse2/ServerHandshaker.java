/*
 * Runs the server side of an SSL/TLS handshake. It reads each client handshake message, picks the
 * protocol version, cipher suite and credentials, and writes the server's flight: ServerHello,
 * Certificate, key exchange, CertificateRequest, ServerHelloDone and Finished.
 * processHandshakeMessage dispatches incoming messages to the per-message handlers. These handlers
 * share the chosen suite, the keys, the session and the lastMessageType counter that enforces
 * message order. When delegated tasks are enabled, slow steps are queued as inner task objects in
 * delegatedTasks. nextHandshakeStatus and getHandshakeStatus then resume the flight according to
 * handshakeStage once the caller has run those tasks, and they also run checks parked in
 * pendingTasks.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.HandshakeMessage.CertificateMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateRequestMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateVerifyMessage;
import com.ibm.jsse2.HandshakeMessage.ClientHelloMessage;
import com.ibm.jsse2.HandshakeMessage.DhServerKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.EcdhServerKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.EmptyHandshakeMessage;
import com.ibm.jsse2.HandshakeMessage.FinishedMessage;
import com.ibm.jsse2.HandshakeMessage.KeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.RsaServerKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDoneMessage;
import com.ibm.jsse2.HandshakeMessage.ServerHelloMessage;
import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import sun.security.action.GetPropertyAction;

final class ServerHandshaker extends HandshakerBase
{
  /**
   * Client authentication level as this class uses it: 0 sends no CertificateRequest and rejects a
   * client Certificate; 1 accepts an empty client chain and tolerates the no-certificate alert; 2
   * demands a verified peer and rules out DH_ANON suites.
   */
  private byte                                clientAuthMode;
  /**
   * Filled together with serverPrivateKey by chooseServerCredentials. trySetCipherSuite clears
   * both before each suite it tries, so they always belong to the suite finally chosen. Anonymous
   * suites need this to stay null when the Certificate step runs.
   */
  private X509Certificate[]                   serverCertChain;
  private PrivateKey                          serverPrivateKey;
  /**
   * Set only by the second pass of trySetCipherSuite. It makes the RSA suites send a
   * ServerKeyExchange carrying the ephemeral RSA key. Once that message is signed,
   * serverPrivateKey is replaced by the ephemeral private key, so the client's key exchange is
   * decrypted with it.
   */
  private boolean                             rsaExportKeyPending             = false;
  /**
   * True from an accepted client Certificate until processCertificateVerify clears it.
   * processClientFinished rejects the Finished while it is still true, so a client that sends a
   * certificate must also send CertificateVerify.
   */
  private boolean                             clientCertVerified              = false;
  private PrivateKey                          ephemeralPrivateKey;
  private PublicKey                           ephemeralPublicKey;
  /**
   * Server DH pair made by createDhKeyPair; it feeds both the ServerKeyExchange and the premaster
   * agreement in processDhKeyExchange.
   */
  private DHKeyExchange                  dhKeyPair;
  /**
   * Server ECDH pair, ephemeral from a named curve or static from the certificate. It feeds the
   * ServerKeyExchange and processEcKeyExchange.
   */
  private ECDHKeyExchange                ecdhKeyPair;
  /**
   * The version the client offered in ClientHello, before it is capped to the enabled maximum. Key
   * calculation receives this value rather than protocolVersion.
   */
  private ProtocolVersion                     negotiatedVersion;
  /**
   * The client's elliptic curves extension, or null when absent. It steers the ephemeral curve
   * choice and filters EC certificates in chooseServerCredentials.
   */
  private NamedCurves                         clientNamedCurves;
  /**
   * Validators that could not run when their message arrived because keys were not ready. Each is
   * keyed by a table entry and removed once getHandshakeStatus or nextHandshakeStatus has run it.
   */
  private HashMap                             pendingTasks                    = new HashMap();
  final boolean                               secureRenegotiation             = true;
  final boolean                               legacyHelloAllowed              = false;
  private boolean                             renegotiating;
  /**
   * DH key size policy, fixed once by the static block. At most one of the two flags is true, and
   * customDhKeySize stays -1 unless an explicit size of 1024 or 2048 was configured.
   */
  private static boolean                      useCertKeySizeForDh;
  private static boolean                      useDefaultDhKeySize;
  private static int                          customDhKeySize;
  /**
   * On TLS 1.2 this comes from the client's signature_algorithms extension, filtered to supported
   * entries. If the client sent none, trySetCipherSuite sets a single default entry that matches
   * the suite's key type.
   */
  HashAndSignatureAlgorithms                  signatureAlgorithms;
  /**
   * Texts used as debug option names, delegated task keys and exception messages, looked up by
   * index. The static block decodes every entry in place before any other code reads the table.
   */
  private static final String[]               stringTable                     = new String[] {
                                                                                 "", "", "", "", "", "", "", "", "", "",
                                                                                 "", "", "", "", "", "", "", "", "", "",
                                                                                 "", "", "", "", "", "", "", "", "", "",
                                                                                 "", "", "", "", "", "", "", "", "", "",
                                                                                 "", "", "", "", "", "", "", "", "", "",
                                                                                 "", "", "", "", "", "", "", "", "", "",
                                                                                 "", "", "", "", "", "", "", "", "", "",
                                                                                 "", "", "", "", "", "", "", "", "", "",
                                                                                 "", "", "", "", "", "", "", "", "", "",
                                                                                 "", "", "", "", "", "", "" };

  static
  {
    // Each entry is decoded exactly once here. xorDecode interns the result, so equal texts share
    // one String instance.
    for (int i = 0; i < stringTable.length; i++)
    {
      stringTable[ i ] = xorDecodeString( decodeStringChars( stringTable[ i ] ) );
    }

    // The DH size setting is read from a system property under doPrivileged. If the table entry
    // holding the property name is empty, keySize stays null and the default branch below applies.
    String keySize = stringTable[ 94 ].isEmpty() ? null : AccessController.doPrivileged( new GetPropertyAction( stringTable[ 94 ] ) );

    // With no setting, createDhKeyPair falls back to its built-in choice: 512 bits for export
    // suites and 1024 bits otherwise.
    if (keySize == null || keySize.length() == 0)
    {
      useDefaultDhKeySize = false;
      useCertKeySizeForDh = false;
      customDhKeySize = -1;
    }
    else if (keySize.equals( xorDecodeString( decodeStringChars( "" ) ) ))
    {
      useDefaultDhKeySize = false;
      useCertKeySizeForDh = true;
      customDhKeySize = -1;
    }
    else if (keySize.equals( xorDecodeString( decodeStringChars( "" ) ) ))
    {
      useDefaultDhKeySize = true;
      useCertKeySizeForDh = false;
      customDhKeySize = -1;
    }
    else
    {
      // Any other value must be a plain integer. For example "2048" sets customDhKeySize to 2048,
      // "1536" parses but fails the range check, and "abc" fails parsing; both failures become
      // IllegalArgumentException.
      useDefaultDhKeySize = false;
      useCertKeySizeForDh = false;

      try
      {
        customDhKeySize = Integer.parseInt( keySize );

        if (customDhKeySize != 1024 && customDhKeySize != 2048)
        {
          // This runs in a static initializer, so the exception surfaces as
          // ExceptionInInitializerError when the class is first loaded. Later uses of the class
          // then fail with NoClassDefFoundError.
          throw new IllegalArgumentException( stringTable[ 95 ] );
        }
      }
      catch (NumberFormatException ne)
      {
        throw new IllegalArgumentException( stringTable[ 96 ] );
      }
    }
  }

  ServerHandshaker(HandshakeContext context, CipherSuiteList cipherSuites, HandshakeSettings settings, byte clientAuthMode,
                   boolean renegotiating)
  {
    // The superclass only learns whether client authentication is wanted at all; any nonzero mode
    // counts as true. The exact level is kept here for the later checks.
    super( context, cipherSuites, settings, clientAuthMode != 0, false );
    this.clientAuthMode = clientAuthMode;
    this.renegotiating = renegotiating;
  }

  /**
   * Changes the level used by checks made after the call, such as whether a client Certificate is
   * accepted and whether a CertificateRequest is written.
   */
  void setClientAuthMode(byte mode)
  {
    clientAuthMode = mode;
  }

  @Override
  void processHandshakeMessage(byte type, int length) throws IOException
  {
    // Message types must arrive in rising order, with two exceptions: after a ClientKeyExchange
    // (16) any type passes this check, and CertificateVerify (15) is never rejected here. For
    // example, a second ClientHello after a Certificate (last 11, type 1) is refused.
    if (lastMessageType >= type && lastMessageType != 16 && type != 15)
    {
      throw new SSLProtocolException( stringTable[ 77 ] + lastMessageType + stringTable[ 84 ] + type );
    }

    switch (type)
    {
      case 1:
        ClientHelloMessage clientHelloMsg = null;

        try
        {
          // A parse failure is turned into a fatal decode_error alert that carries the parser's
          // message.
          clientHelloMsg = new ClientHelloMessage( input, length );
        }
        catch (SSLProtocolException alertException)
        {
          alertSender.fatal( (byte)50, alertException.getMessage() ); // DECODE_ERROR
        }

        processClientHello( clientHelloMsg );

        break;

      case 11:
        // A client Certificate is only expected when the server asked for one; in mode 0 it is an
        // unexpected message.
        if (clientAuthMode == 0)
        {
          alertSender.fatal( (byte)10, stringTable[ 81 ] ); // UNEXPECTED_MESSAGE
        }

        processClientCertificate( new CertificateMessage( input ) );

        break;

      case 15:
        // CertificateVerify is parsed against the default signature schemes and the
        // protocolVersion in effect, not the client's advertised list.
        Collection sigSchemes = SignatureScheme.getDefaultSignatureSchemes();
        processCertificateVerify( new CertificateVerifyMessage( input, sigSchemes, protocolVersion ) );

        break;

      case 16:
        SecretKey preMasterSecret;

        switch (keyExchange)
        {
          case K_RSA:
          case K_RSA_EXPORT:
            // The premaster secret is recovered when RsaClientKeyExchangeData is constructed. It
            // uses serverPrivateKey, which is already the ephemeral key if an RSA
            // ServerKeyExchange was sent.
            preMasterSecret = processRsaKeyExchange( new RsaClientKeyExchangeData( protocolVersion,
                                ProtocolVersion.DEFAULT,
                                CipherUtil.getSecureRandom(), input, length, serverPrivateKey ) );
            break;
          case K_DHE_RSA:
          case K_DHE_DSS:
          case K_DH_ANON:
            preMasterSecret = processDhKeyExchange( new DhClientKeyExchangeData( input ) );

            // A key task is registered under its table key. processCertificateVerify checks
            // whether that entry is done to decide between verifying now and deferring.
            if (delegatedTasksEnabled)
            {
              DhKeyTask dhKeyTask = new DhKeyTask( preMasterSecret, negotiatedVersion );
              delegatedTasks.put( stringTable[ 78 ], dhKeyTask );

              if (Debug.isOn( stringTable[ 35 ] ))
              {
                Debug.println( Debug.out, stringTable[ 82 ] );
              }
            }

            break;

          case K_ECDH_RSA:
          case K_ECDH_ECDSA:
          case K_ECDHE_RSA:
          case K_ECDHE_ECDSA:
          case K_ECDH_ANON:
            preMasterSecret = processEcKeyExchange( new EcdhClientKeyExchangeData( input ) );

            if (delegatedTasksEnabled)
            {
              EcdhKeyTask ecdhKeyTask = new EcdhKeyTask( preMasterSecret, negotiatedVersion );
              delegatedTasks.put( stringTable[ 79 ], ecdhKeyTask );

              if (Debug.isOn( stringTable[ 35 ] ))
              {
                Debug.println( Debug.out, stringTable[ 76 ] );
              }
            }

            break;

          default:
            throw new SSLProtocolException( stringTable[ 83 ] + keyExchange );
        }

        // Session keys are derived from the premaster secret for every key exchange type, using
        // the version the client offered.
        calculateKeys( preMasterSecret, negotiatedVersion );

        break;

      case 20:
        processClientFinished( new FinishedMessage( protocolVersion, input, cipherSuite ) );
        break;

      default:
        throw new SSLProtocolException( stringTable[ 80 ] + type );
    }

    // lastMessageType only grows. A CertificateVerify that arrives while the counter is below 15
    // is recorded as 17, so a ClientKeyExchange (16) after it fails the ordering check above. For
    // example, after types 11 and then 15, an incoming 16 is refused.
    if (lastMessageType < type)
    {
      if (type == 15)
      {
        lastMessageType = type + 2;
      }
      else
      {
        lastMessageType = type;
      }
    }
  }

  /**
   * Handles a ClientHello. It picks the version, settles secure renegotiation, tries to resume a
   * cached session, and otherwise chooses a suite and creates a session. It then writes the whole
   * server flight, or, with delegated tasks, queues the suite choice and leaves the rest to
   * nextHandshakeStatus.
   */
  private void processClientHello(ClientHelloMessage mesg) throws IOException
  {
    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      mesg.print( System.out );
    }

    input.digestNow();

    ServerHelloMessage m = new ServerHelloMessage();

    negotiatedVersion = mesg.protocolVersion;

    // Offers below the enabled minimum are refused outright. For example, a client offering TLS
    // 1.0 against a minimum of TLS 1.1 gets an SSLHandshakeException.
    if (negotiatedVersion.v < parameters.minVersion.v)
    {
      throw new SSLHandshakeException( stringTable[ 39 ] + negotiatedVersion + stringTable[ 27 ] );
    }

    // step down to the highest enabled version when the client offers a newer one
    ProtocolVersion selectedVersion;

    // For example, a client offering TLS 1.2 to a server whose maximum is TLS 1.1 gets TLS 1.1. A
    // TLS 1.0 offer inside a TLS 1.0 to TLS 1.2 range is kept as is.
    if (negotiatedVersion.v <= parameters.maxVersion.v)
    {
      selectedVersion = negotiatedVersion;
    }
    else
    {
      selectedVersion = parameters.maxVersion;
    }

    setVersion( selectedVersion );

    m.serverVersion = protocolVersion;

    clientRandom = mesg.clientRandom;

    // A fresh server random is drawn for every hello; clientRandom and serverRandom are later
    // signed into ServerKeyExchange messages.
    serverRandom = new HelloRandom( sslContext.getSecureRandom() );
    m.serverRandom = serverRandom;

    boolean scsvPresent;

    // On an initial handshake, checkSecureRenegotiation finds whether the client signals secure
    // renegotiation. The result is stored in alertSender so later renegotiations on this
    // connection can read it.
    if (renegotiating == false)
    {
      scsvPresent = checkSecureRenegotiation( mesg );
      alertSender.setSecureRenegotiation( scsvPresent );

      if (scsvPresent)
      {
        m.extensions.addExtension( SecureRenegotiationInfo.EMPTY );
      }
      else if (verifyMode != 0 && verifyMode != 1)
      {
        if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
        {
          System.out.println( stringTable[ 5 ] );
        }

        alertSender.fatal( (byte)40, stringTable[ 32 ] );
      }
      else if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        System.out.println( stringTable[ 16 ] );
      }
    }
    else
    {
      // Renegotiation mode 3 refuses every renegotiation. From TLS 1.0 on, a no_renegotiation
      // warning goes out before the fatal alert; on older versions only the fatal alert is sent.
      if (renegotiationMode == 3)
      {
        if (protocolVersion.v >= ProtocolVersion.TLS10.v)
        {
          alertSender.warning( (byte)100 ); // NO_RENEGOTIATION
          alertSender.fatal( (byte)40, stringTable[ 21 ] );
        }
        else
        {
          alertSender.fatal( (byte)40, stringTable[ 21 ] );
        }
      }

      // The secure flag is the one stored at the initial handshake, not something read from this
      // hello.
      scsvPresent = alertSender.isSecureRenegotiation();

      if (scsvPresent)
      {
        // A renegotiating client on a secure connection must not send the signalling suite again;
        // doing so is fatal.
        if (mesg.getCipherSuites().contains( CipherSuite.RENEGOTIATION_SCSV ))
        {
          if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
          {
            System.out.println( stringTable[ 10 ] );
          }

          alertSender.fatal( (byte)40, stringTable[ 10 ] );
        }

        checkRenegotiationHello( mesg );
        // During secure renegotiation the reply carries both Finished verify values from the
        // previous handshake, as kept in alertSender.
        m.extensions.addExtension( new SecureRenegotiationInfo( alertSender.getClientVerifyData(),
                                                      alertSender.getServerVerifyData() ) );
      }
      else if (renegotiationMode != 0)
      {
        // Insecure renegotiation is tolerated when renegotiationMode is nonzero, but only if the
        // client sends neither the signalling suite nor the renegotiation_info extension.
        if (mesg.cipherSuites.contains( CipherSuite.RENEGOTIATION_SCSV ) ||
                mesg.extensions.getExtension( ExtensionType.RENEGOTIATION_INFO ) != null)
        {
          alertSender.fatal( (byte)40, stringTable[ 37 ] );
        }

        if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
        {
          System.out.println( stringTable[ 25 ] );
        }
      }
      else
      {
        if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
        {
          System.out.println( stringTable[ 14 ] );
        }

        // With mode 0 and no secure renegotiation, the renegotiation is refused, with the same
        // warning rule by version as above.
        if (protocolVersion.v >= ProtocolVersion.TLS10.v)
        {
          alertSender.warning( (byte)100 ); // NO_RENEGOTIATION
          alertSender.fatal( (byte)40, stringTable[ 3 ] );
        }
        else
        {
          alertSender.fatal( (byte)40, stringTable[ 3 ] );
        }
      }
    }

    // The session is cleared so that only a successful resumption below, or a new session, fills
    // it.
    session = null;

    if (mesg.sessionId.length() != 0)
    {
      // A non-empty session id is looked up in the server session cache; a miss means a full
      // handshake.
      SSLSessionImpl previous = ((SessionCache)sslContext.engineGetServerSessionContext()).get( mesg.sessionId.getId() );

      if (previous == null)
      {
        resumed = false;

        // In insecure renegotiation, an unknown session goes to sendHandshakeFailure, which in
        // mode 1 only logs and lets the handshake continue.
        if (renegotiating && !scsvPresent)
        {
          if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
          {
            System.out.println( stringTable[ 30 ] );
          }

          sendHandshakeFailure();
        }
      }

      SessionId sessionId = alertSender.getSessionId();

      // In insecure renegotiation the client must name the current connection's session. Any other
      // id cancels resumption and goes to sendHandshakeFailure.
      if ((!mesg.sessionId.equals( sessionId )) && renegotiating && !scsvPresent)
      {
        previous = null;
        resumed = false;

        if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
        {
          System.out.println( stringTable[ 19 ] );
        }

        sendHandshakeFailure();
      }

      if (previous != null)
      {
        // Resumption needs four checks to pass in turn: the session is rejoinable, the protocol
        // version is the same, a peer is known when authentication is required, and the cached
        // suite is still negotiable and offered.
        resumed = previous.isRejoinable();

        if (resumed && (previous.getProtocolVersion() != protocolVersion))
        {
          if (renegotiating && !scsvPresent && debugOut != null && Debug.isOn( stringTable[ 1 ] ))
          {
            System.out.println( stringTable[ 8 ] );
          }

          resumed = false;
        }

        if (resumed && (clientAuthMode == 2))
        {
          try
          {
            // getPeerPrincipal throws SSLPeerUnverifiedException when the cached session has no
            // authenticated peer, so a session without a client certificate cannot be resumed in
            // mode 2.
            previous.getPeerPrincipal();
          }
          catch (SSLPeerUnverifiedException e)
          {
            if (renegotiating && !scsvPresent && debugOut != null && Debug.isOn( stringTable[ 1 ] ))
            {
              System.out.println( stringTable[ 36 ] );
            }

            resumed = false;
          }
        }

        if (resumed)
        {
          CipherSuite suite = previous.getSuite();

          if (isNegotiable( suite ) && mesg.getCipherSuites().contains( suite ))
          {
            // In insecure renegotiation, a resumption that would succeed goes to
            // sendRenegotiationRejected. Modes 1 and 2 only log, and the resumption then proceeds.
            if (renegotiating && !scsvPresent)
            {
              if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
              {
                System.out.println( stringTable[ 13 ] );
              }

              sendRenegotiationRejected();
            }

            setCipherSuite( suite );
          }
          else
          {
            if (renegotiating && !scsvPresent && debugOut != null && Debug.isOn( stringTable[ 1 ] ))
            {
              System.out.println( stringTable[ 24 ] );
            }

            resumed = false;
          }
        }

        // Only a resumed session is reused. Otherwise session stays null and the full handshake
        // path below creates a new one.
        if (resumed)
        {
          session = previous;

          if (debugOut != null &&
                  (Debug.isOn( stringTable[ 1 ] ) || Debug.isOn( stringTable[ 41 ] )))
          {
            System.out.println( stringTable[ 29 ] + session );
          }
        }
        else if (renegotiating && !scsvPresent)
        {
          if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
          {
            System.out.println( stringTable[ 18 ] );
          }

          sendHandshakeFailure();
        }
      }
    }
    else if (renegotiating && !scsvPresent)
    {
      if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        System.out.println( stringTable[ 7 ] );
      }

      sendHandshakeFailure();
    }

    if (session == null)
    {
      // A full handshake needs a new session. If session creation is disabled, the handshake stops
      // with an SSLException.
      if (sessionCreationEnabled == false)
      {
        throw new SSLException( stringTable[ 34 ] );
      }

      // The curves extension is read before any suite is tried, because both ECDHE curve selection
      // and the EC certificate filter depend on it.
      clientNamedCurves = (NamedCurves)mesg.extensions.getExtension( ExtensionType.ELLIPTIC_CURVES );

      // support TLS1.2
      if (selectedVersion.v == ProtocolVersion.TLS12.v)
      {
        // Only TLS 1.2 reads the client's signature algorithms. An extension of the wrong type is
        // an IOException, and the parsed list is cut down to what CipherUtil supports.
        HandshakeExtensionValue ev = mesg.extensions.getExtension( ExtensionType.SIGNATURE_ALGORITHMS );

        if (ev != null)
        {
          if (!(ev instanceof SignatureAlgorithmsExtension))
          {
            throw new IOException( stringTable[ 23 ] );
          }

          signatureAlgorithms = SignatureScheme.parseSignatureAlgorithms( ((SignatureAlgorithmsExtension)ev).getValue() );
          signatureAlgorithms = CipherUtil.getSupportedAlgorithms( signatureAlgorithms );
        }
      }

      if (delegatedTasksEnabled)
      {
        // The HandshakeTask keeps both the client hello and the unfinished ServerHello m. Stage 2
        // makes nextHandshakeStatus wait for the task and then write m.
        HandshakeTask handshakeTask = new HandshakeTask( mesg, m, selectedVersion );
        delegatedTasks.put( stringTable[ 12 ], handshakeTask );
        handshakeStage = 2;

        if (Debug.isOn( stringTable[ 35 ] ))
        {
          Debug.println( Debug.out, stringTable[ 40 ] );
        }

        return;
      }

      // The synchronous path chooses the suite here. The new session records the suite, the
      // client's signature schemes and the peer host and port.
      chooseCipherSuite( mesg, selectedVersion );

      Collection sigSchemes = SignatureScheme.toSignatureSchemes( signatureAlgorithms );
      session = new SSLSessionImpl( protocolVersion, cipherSuite, sigSchemes,
                                    sslContext.getSecureRandom(), alertSender.getPeerHost(),
                                    alertSender.getPeerPort() );
      session.setLocalPrivateKey( serverPrivateKey );
    }

    // The ServerHello is completed only now, because suite and session id depend on whether the
    // session was resumed or created.
    m.cipherSuite = cipherSuite;
    m.sessionId = session.getSessionId();
    m.compressionMethod = session.getCompressionMethod();

    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      m.print( System.out );
      System.out.println( stringTable[ 28 ] + session.getSuite() );
    }

    m.write( output );

    // A resumed session skips certificates and key exchange. The server sends its change cipher
    // spec and Finished right after the ServerHello, with lastMessage false because the client's
    // Finished is still to come.
    if (resumed)
    {
      if (delegatedTasksEnabled)
      {
        ResumeTask cipherChangeTask = new ResumeTask( session.getMasterSecret() );
        delegatedTasks.put( stringTable[ 17 ], cipherChangeTask );
        handshakeStage = 3;

        if (Debug.isOn( stringTable[ 35 ] ))
        {
          Debug.println( Debug.out, stringTable[ 6 ] );
        }

        return;
      }

      // Connection keys come from the cached master secret, since no new premaster secret is
      // exchanged.
      calculateConnectionKeys( session.getMasterSecret() );

      sendFinished( false );

      return;
    }

    // Anonymous suites must have no certificate chain and all other suites must have one. A
    // mismatch means suite selection went wrong, so it is a RuntimeException rather than an alert.
    if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON
            || keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)
    {
      if (serverCertChain != null)
      {
        throw new RuntimeException( stringTable[ 22 ] );
      }
    }
    else if (serverCertChain == null)
    {
      throw new RuntimeException( stringTable[ 33 ] );
    }
    else
    {
      CertificateMessage c = new CertificateMessage( serverCertChain );

      // The chain is recorded in the session as its local certificates before the Certificate
      // message is written.
      session.setLocalCertificates( serverCertChain );

      if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        c.print( System.out );
      }

      c.write( output );
    }

    // k stays null for key exchanges that send no ServerKeyExchange: static ECDH, and RSA without
    // the pending ephemeral key.
    KeyExchangeMessage k = null;

    switch (keyExchange)
    {
      case K_RSA:
        if (rsaExportKeyPending)
        {
          try
          {
            k = new RsaServerKeyExchangeMessage( ephemeralPublicKey, serverPrivateKey, clientRandom, serverRandom,
                    sslContext.getSecureRandom() );

            // The swap comes after the message is built, because the message must be signed with
            // the certificate's private key. The client's key exchange is then decrypted with the
            // ephemeral private key.
            serverPrivateKey = ephemeralPrivateKey;
          }
          catch (GeneralSecurityException e)
          {
            throwSSLException( stringTable[ 11 ], e );
          }
        }

        break;

      case K_RSA_EXPORT:
        // Export RSA also sends an ephemeral key when the certificate key is longer than 512 bits.
        // For example, a 1024-bit certificate key triggers the message, while a 512-bit key is
        // used directly.
        if (rsaExportKeyPending ||
                CipherUtil.getKeySize( serverCertChain[ 0 ].getPublicKey() ) > 512)
        {
          try
          {
            k = new RsaServerKeyExchangeMessage( ephemeralPublicKey, serverPrivateKey, clientRandom, serverRandom,
                    sslContext.getSecureRandom() );

            serverPrivateKey = ephemeralPrivateKey;
          }
          catch (GeneralSecurityException e)
          {
            throwSSLException( stringTable[ 11 ], e );
          }
        }

        break;

      case K_DHE_RSA:
      case K_DHE_DSS:
        try
        {
          // support TLS1.2
          if (protocolVersion.v == ProtocolVersion.TLS12.v)
          {
            String sigScheme;

            // On TLS 1.2 the signature algorithm name is taken from the leaf certificate's own
            // signature algorithm. Without a chain, the first algorithm in the client's list is
            // used, and an absent list is an IOException.
            if (serverCertChain != null)
            {
              if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
              {
                debugOut.println( stringTable[ 38 ] );
              }

              sigScheme = serverCertChain[ 0 ].getSigAlgName();
            }
            else
            {
              if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
              {
                debugOut.println( stringTable[ 26 ] );
              }

              if (signatureAlgorithms == null)
              {
                throw new IOException( stringTable[ 15 ] );
              }

              // take the first algorithm offered
              sigScheme = HashAndSignatureAlgorithms.toAlgorithmName(
                      signatureAlgorithms.getAlgorithms().iterator().next() );
            }

            if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
            {
              debugOut.println( stringTable[ 4 ] + sigScheme );
            }

            k = new DhSignedKeyExchange( dhKeyPair, serverPrivateKey, clientRandom.randomBytes,
                    serverRandom.randomBytes, sslContext.getSecureRandom(), sigScheme );
          }
          else
          {
            String hashAlgName;

            if (serverCertChain != null)
            {
              if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
              {
                debugOut.println( stringTable[ 38 ] );
              }

              hashAlgName = serverCertChain[ 0 ].getSigAlgName();
            }
            else
            {
              if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
              {
                debugOut.println( stringTable[ 26 ] );
              }

              if (signatureAlgorithms == null)
              {
                throw new IOException( stringTable[ 15 ] );
              }

              hashAlgName = HashAndSignatureAlgorithms.toAlgorithmName(
                      signatureAlgorithms.getAlgorithms().iterator().next() );
            }

            // Before TLS 1.2, the algorithm name is mapped to a SignatureScheme by
            // ClientHandshaker.getSignatureAlgorithm and passed with the protocol version.
            SignatureScheme signatureScheme = ClientHandshaker.getSignatureAlgorithm( hashAlgName );

            k = new DhServerKeyExchangeMessage( dhKeyPair, serverPrivateKey, clientRandom.randomBytes,
                    serverRandom.randomBytes, sslContext.getSecureRandom(), signatureScheme, protocolVersion );
          }
        }
        catch (GeneralSecurityException e)
        {
          // Signing failures are rethrown through throwSSLException together with the underlying
          // cause.
          throwSSLException( stringTable[ 31 ], e );
        }

        break;

      case K_DH_ANON:
        // Anonymous DH sends its parameters unsigned, so no key or random values are passed.
        k = new DhServerKeyExchangeMessage( dhKeyPair, protocolVersion );

        break;

      // Static ECDH takes its key from the certificate, so no ServerKeyExchange is sent.
      case K_ECDH_RSA:
      case K_ECDH_ECDSA:
        break;

      case K_ECDHE_RSA:
      case K_ECDHE_ECDSA:
        // On TLS 1.2, ECDHE sends a signed message built by EcdhSignedKeyExchange. Earlier
        // versions fall through to the shared ECDH message below.
        if (protocolVersion.v == ProtocolVersion.TLS12.v)
        {
          try
          {
            String sigScheme;

            if (serverCertChain != null)
            {
              if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
              {
                debugOut.println( stringTable[ 38 ] );
              }

              sigScheme = serverCertChain[ 0 ].getSigAlgName();
            }
            else
            {
              if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
              {
                debugOut.println( stringTable[ 26 ] );
              }

              if (signatureAlgorithms == null)
              {
                throw new IOException( stringTable[ 15 ] );
              }

              sigScheme = HashAndSignatureAlgorithms.toAlgorithmName(
                      signatureAlgorithms.getAlgorithms().iterator().next() );
            }

            if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
            {
              debugOut.println( stringTable[ 4 ] + sigScheme );
            }

            k = new EcdhSignedKeyExchange( ecdhKeyPair, serverPrivateKey, clientRandom.randomBytes,
                    serverRandom.randomBytes, sslContext.getSecureRandom(), sigScheme );
          }
          catch (GeneralSecurityException e)
          {
            throwSSLException( stringTable[ 20 ], e );
          }

          break;
        }
        // before TLS1.2 the message is built as for K_ECDH_ANON

      case K_ECDH_ANON:
        try
        {
          String hashAlgName;

          // The hash name comes from the leaf certificate when there is one, or otherwise from the
          // first algorithm in the client's list.
          if (serverCertChain != null)
          {
            if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
            {
              debugOut.println( stringTable[ 38 ] );
            }

            hashAlgName = serverCertChain[ 0 ].getSigAlgName();
          }
          else
          {
            if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
            {
              debugOut.println( stringTable[ 26 ] );
            }

            if (signatureAlgorithms == null)
            {
              throw new IOException( stringTable[ 15 ] );
            }

            hashAlgName = HashAndSignatureAlgorithms.toAlgorithmName(
                    signatureAlgorithms.getAlgorithms().iterator().next() );
          }

          SignatureScheme signatureScheme = ClientHandshaker.getSignatureAlgorithm( hashAlgName );

          k = new EcdhServerKeyExchangeMessage( ecdhKeyPair, serverPrivateKey, clientRandom.randomBytes,
                  serverRandom.randomBytes, sslContext.getSecureRandom(), signatureScheme, protocolVersion );
        }
        catch (GeneralSecurityException e)
        {
          throwSSLException( stringTable[ 20 ], e );
        }

        break;

      default:
        throw new RuntimeException( stringTable[ 9 ] + keyExchange );
    }

    if (k != null)
    {
      if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        k.print( System.out );
      }

      k.write( output );
    }

    // A CertificateRequest is written for any nonzero mode except with anonymous suites, which
    // have no server certificate to build on.
    if (clientAuthMode != 0 &&
            keyExchange != CipherSuite.KeyExchange.K_DH_ANON &&
            keyExchange != CipherSuite.KeyExchange.K_ECDH_ANON)
    {
      // The synchronous path asks the trust manager for issuers right here; the delegated path
      // fetches them in AcceptedIssuersTask.
      X509Certificate[] acceptedIssuers = sslContext.getX509TrustManager().getAcceptedIssuers();
      Collection sigSchemes = SignatureScheme.toSignatureSchemes( signatureAlgorithms );

      CertificateRequestMessage cr = new CertificateRequestMessage( acceptedIssuers, keyExchange,
              sigSchemes, protocolVersion );

      if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        cr.print( System.out );
      }

      cr.write( output );
    }

    ServerHelloDoneMessage shdm = new ServerHelloDoneMessage();

    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      shdm.print( System.out );
    }

    shdm.write( output );

    // Flushing sends the whole flight together, after which the server waits for the client's key
    // exchange.
    output.flush();
  }

  /**
   * Chooses the first suite, in the client's order, that the server supports and can back with
   * credentials. If none qualifies, a fatal alert ends the handshake.
   */
  private void chooseCipherSuite(ClientHelloMessage m, ProtocolVersion negotiatedProtocol)
          throws IOException
  {
    // first pass requires a suitable certificate, the second one falls back
    boolean firstPass = true;

    // Two passes: the first demands a suitable certificate and key for each suite, and the second
    // allows only RSA with an ephemeral key or anonymous DH.
    for (int passes = 0; passes <= 1; passes++)
    {
      Iterator<CipherSuite> i = m.cipherSuites.iterator();

      while (i.hasNext())
      {
        CipherSuite suite = i.next();

        // In mode 2, DH_ANON suites are skipped because an anonymous server cannot request a
        // client certificate.
        if (isSupported( suite, negotiatedProtocol )
                && (clientAuthMode != 2 || suite.keyExchange != CipherSuite.KeyExchange.K_DH_ANON)
                && trySetCipherSuite( suite, firstPass, negotiatedProtocol ))
        {
          return;
        }
      }

      firstPass = false;
    }

    alertSender.fatal( (byte)40, stringTable[ 49 ] );
  }

  /**
   * Tries to make s the active suite. It first clears all credentials and key pairs, then sets
   * them up for the suite's key exchange, and calls setCipherSuite only if every step succeeds. A
   * false return leaves nothing chosen.
   */
  boolean trySetCipherSuite(CipherSuite s, boolean firstPass, ProtocolVersion negotiatedVersion)
              throws IOException
  {
    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      debugOut.println( stringTable[ 68 ] );
    }

    // A resumed handshake keeps the suite restored from the session, so every offered suite is
    // accepted as is.
    if (resumed)
    {
      return true;
    }

    if (s.isAvailable() == false)
    {
      return false;
    }

    CipherSuite.KeyExchange keyExchange = s.keyExchange;

    // Results of an earlier failed attempt must not leak into this one, so keys and chains are
    // reset first.
    serverPrivateKey = null;
    serverCertChain = null;
    dhKeyPair = null;
    ephemeralPrivateKey = null;
    ephemeralPublicKey = null;

    if (firstPass)
    {
      if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        debugOut.println( stringTable[ 65 ] );
      }

      switch (keyExchange)
      {
        case K_RSA:
        case K_RSA_EXPORT:
        case K_DHE_RSA:
        case K_ECDHE_RSA:

          // On TLS 1.2 the certificate's key type must be allowed by the client's signature
          // algorithms; earlier versions always pass this check.
          if (!isCertificateUsable( negotiatedVersion, (byte)1 ))
          {
            return false;
          }

          if (!chooseServerCredentials( stringTable[ 56 ] ))
          {
            return false;
          }

          if (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT)
          {
            try
            {
              // An export suite whose certificate key is longer than 512 bits needs an ephemeral
              // RSA key. A RuntimeException while reading the key size only rejects this suite.
              if (CipherUtil.getKeySize( serverCertChain[ 0 ].getPublicKey() ) > 512)
              {
                if (!createEphemeralKeyPair( s.exportable ))
                {
                  return false;
                }
              }
            }
            catch (RuntimeException e)
            {
              return false;
            }
          }
          else if (keyExchange == CipherSuite.KeyExchange.K_DHE_RSA)
          {
            // DHE_RSA builds its DH pair at once; its size may depend on the certificate key, as
            // createDhKeyPair explains.
            createDhKeyPair( s.exportable, serverPrivateKey );
          }
          else if (keyExchange == CipherSuite.KeyExchange.K_ECDHE_RSA)
          {
            if (!createEcdhKeyPairFromCurve())
            {
              return false;
            }
          }

          // support TLS1.2
          if (negotiatedVersion.v == ProtocolVersion.TLS12.v
                  && signatureAlgorithms == null)
          {
            signatureAlgorithms = new HashAndSignatureAlgorithms(
                    new int[] { 0x0201 } );
          }

          break;
        case K_DHE_DSS:

          // DHE_DSS needs a DSA-capable certificate (type 2 for isCertificateUsable) and a
          // DSA-type default entry on TLS 1.2.
          if (!isCertificateUsable( negotiatedVersion, (byte)2 ))
          {
            return false;
          }

          if (!chooseServerCredentials( stringTable[ 52 ] ))
          {
            return false;
          }

          createDhKeyPair( s.exportable, serverPrivateKey );

          // support TLS1.2
          if (negotiatedVersion.v == ProtocolVersion.TLS12.v
                  && signatureAlgorithms == null)
          {
            signatureAlgorithms = new HashAndSignatureAlgorithms(
                    new int[] { 0x0202 } );
          }

          break;
        case K_DH_ANON:
          // Anonymous DH needs no credentials. A null key makes createDhKeyPair ignore
          // certificate-based sizing.
          createDhKeyPair( s.exportable, null );
          break;
        case K_ECDH_RSA:

          if (!isCertificateUsable( negotiatedVersion, (byte)1 ))
          {
            return false;
          }

          if (!chooseServerCredentials( stringTable[ 67 ] ))
          {
            return false;
          }

          // Static ECDH reuses the certificate's EC key pair, so chooseServerCredentials must have
          // set both key and chain first.
          createEcdhKeyPairFromCert();

          // support TLS1.2
          if (negotiatedVersion.v == ProtocolVersion.TLS12.v
                  && signatureAlgorithms == null)
          {
            signatureAlgorithms = new HashAndSignatureAlgorithms(
                    new int[] { 0x0201 } );
          }

          break;
        case K_ECDH_ECDSA:

          if (!isCertificateUsable( negotiatedVersion, (byte)3 ))
          {
            return false;
          }

          if (!chooseServerCredentials( stringTable[ 66 ] ))
          {
            return false;
          }

          createEcdhKeyPairFromCert();

          // support TLS1.2
          if (negotiatedVersion.v == ProtocolVersion.TLS12.v
                  && signatureAlgorithms == null)
          {
            signatureAlgorithms = new HashAndSignatureAlgorithms(
                    new int[] { 0x0203 } );
          }
          break;
        case K_ECDHE_ECDSA:
          // ECDHE_ECDSA needs both an EC certificate on a shared curve and a usable ephemeral
          // curve.
          if (!isCertificateUsable( negotiatedVersion, (byte)3 ))
          {
            return false;
          }

          if (!chooseServerCredentials( stringTable[ 66 ] ))
          {
            return false;
          }

          if (!createEcdhKeyPairFromCurve())
          {
            return false;
          }

          // support TLS1.2
          if (negotiatedVersion.v == ProtocolVersion.TLS12.v
                  && signatureAlgorithms == null)
          {
            signatureAlgorithms = new HashAndSignatureAlgorithms(
                    new int[] { 0x0203 } );
          }
          break;
        case K_ECDH_ANON:
          // Anonymous ECDH needs only a curve that both sides support.
          if (!createEcdhKeyPairFromCurve())
          {
            return false;
          }

          break;
        default:
          throw new RuntimeException( stringTable[ 64 ] + s );
      }
    }
    else
    {
      // The second pass accepts only RSA, export RSA and anonymous DH. The RSA suites get an
      // ephemeral key pair, which marks the RSA ServerKeyExchange as pending.
      if (!(keyExchange == CipherSuite.KeyExchange.K_RSA ||
              keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT ||
              keyExchange == CipherSuite.KeyExchange.K_DH_ANON))
      {
        return false;
      }

      if (keyExchange == CipherSuite.KeyExchange.K_DH_ANON)
      {
        createDhKeyPair( s.exportable, null );
      }
      else
      {
        if (!chooseServerCredentials( stringTable[ 52 ] ))
        {
          return false;
        }

        if (!createEphemeralKeyPair( s.exportable ))
        {
          return false;
        }

        // This flag later makes processClientHello or nextHandshakeStatus send the ephemeral key
        // and switch serverPrivateKey to it.
        rsaExportKeyPending = true;
      }
    }

    setCipherSuite( s );

    return true;
  }

  private boolean createEphemeralKeyPair(boolean export)
  {
    // The ephemeral manager supplies an RSA pair, an export-strength one when export is true. A
    // null pair rejects the suite.
    KeyPair kp = sslContext.getEphemeralKeyManager().getRsaKeyPair( export, sslContext.getSecureRandom() );

    if (kp == null)
    {
      return false;
    }

    ephemeralPublicKey = kp.getPublic();
    ephemeralPrivateKey = kp.getPrivate();

    return true;
  }

  // support TLS1.2
  private boolean isCertificateUsable(ProtocolVersion negotiatedVersion, byte sigAlg)
  {
    // Only TLS 1.2 restricts certificate types: sigAlg is 1 for the RSA-keyed suites, 2 for
    // DHE_DSS and 3 for the ECDSA-keyed suites. It is checked against the client's list, or
    // against CipherUtil's defaults when the client sent none.
    if (negotiatedVersion.v == ProtocolVersion.TLS12.v)
    {
      if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        debugOut.println( stringTable[ 73 ] );
      }

      if (signatureAlgorithms != null)
      {
        if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
        {
          debugOut.println( stringTable[ 75 ] );
        }

        if (signatureAlgorithms.supportsSignature( sigAlg ))
        {
          if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
          {
            debugOut.println( stringTable[ 72 ] + sigAlg );
          }

          return true;
        }

        return false;
      }
      else
      {
        if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
        {
          debugOut.println( stringTable[ 74 ] );
        }

        if (CipherUtil.getDefaultSignatureAlgorithms().supportsSignature( sigAlg ))
        {
          return true;
        }

        return false;
      }
    }

    return true;
  }

  private void createDhKeyPair(boolean export, Key serverRsaKey)
  {
    // Example sizes: export gives 512; the default policy gives 1024. With certificate sizing, a
    // 1024-bit key gives 1024 and a 1536 or 2048-bit key gives 2048, while a null key keeps 1024.
    // An explicit setting gives its own 1024 or 2048.
    int keySize = export ? 512 : 1024;

    if (export == false)
    {
      if (useDefaultDhKeySize)
      {
        keySize = 1024;
      }
      else if (useCertKeySizeForDh)
      {
        if (serverRsaKey != null)
        {
          int length = KeyUtil.getKeySize( serverRsaKey );

          keySize = length <= 1024 ? 1024 : 2048;
        }
      }
      else if (customDhKeySize > 0)
      {
        keySize = customDhKeySize;
      }
    }

    dhKeyPair = new DHKeyExchange( keySize, sslContext.getSecureRandom() );
  }

  private boolean createEcdhKeyPairFromCurve()
  {
    int id = -1;

    if (clientNamedCurves != null)
    {
      // The client's preference order wins: the first curve it lists that is supported here is
      // used. If none is supported, the suite is rejected.
      for (int curveID : clientNamedCurves.getCurveIds())
      {
        if (NamedCurves.isSupported( curveID ))
        {
          id = curveID;

          break;
        }
      }

      if (id < 0)
      {
        return false;
      }
    }
    else
    {
      // A client without the curves extension gets the first default curve.
      id = NamedCurves.DEFAULT.getCurveIds()[ 0 ];
    }

    String curveName = NamedCurves.nameOf( id );

    ecdhKeyPair = new ECDHKeyExchange( curveName, sslContext.getSecureRandom() );

    return true;
  }

  private void createEcdhKeyPairFromCert()
  {
    // The certificate's public key and the matching private key form the static pair; both must
    // already be set by chooseServerCredentials.
    ecdhKeyPair = new ECDHKeyExchange( serverPrivateKey,
            serverCertChain[ 0 ].getPublicKey() );
  }

  /**
   * Asks the key manager for an alias for keyAlgorithm, then requires a private key and a
   * non-empty chain. The derived key type must match both keys' algorithms, and an EC key must use
   * a curve this side and the client both support. Only after all checks pass are serverPrivateKey
   * and serverCertChain set.
   */
  private boolean chooseServerCredentials(String keyAlgorithm)
  {
    X509ExtendedKeyManager km = sslContext.getKeyManager();

    // No issuer list or connection is passed, so the key manager picks an alias by key type alone.
    String alias = km.chooseServerAlias( keyAlgorithm, null, null );

    if (alias == null)
    {
      return false;
    }

    PrivateKey key = km.getPrivateKey( alias );

    if (key == null)
    {
      return false;
    }

    X509Certificate[] chain = km.getCertificateChain( alias );

    if ((chain == null) || (chain.length == 0))
    {
      return false;
    }

    String keyType = keyAlgorithm.split( "" )[ 0 ];

    PublicKey publicKey = chain[ 0 ].getPublicKey();

    if ((!key.getAlgorithm().equals( keyType )) ||
            (!publicKey.getAlgorithm().equals( keyType )))
    {
      return false;
    }

    // an EC certificate must use a curve supported here and by the peer
    if (keyType.equals( stringTable[ 50 ] ))
    {
      if (publicKey instanceof ECPublicKey == false)
      {
        return false;
      }

      // The curve comes from the leaf key's EC parameters; it must be supported here and, if the
      // client listed curves, be among them.
      int curveId = NamedCurves.getCurveId( ((ECPublicKey)publicKey).getParams() );

      if (!NamedCurves.isSupported( curveId ))
      {
        return false;
      }

      if (clientNamedCurves != null && !clientNamedCurves.contains( curveId ))
      {
        return false;
      }
    }

    serverPrivateKey = key;
    serverCertChain = chain;

    return true;
  }

  private SecretKey processDhKeyExchange(DhClientKeyExchangeData message) throws IOException
  {
    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      message.print( System.out );
    }

    // The client's public value is agreed with the server's DH private key; the result is the
    // premaster secret.
    return dhKeyPair.getAgreedSecret( message.getClientPublicKey(), false );
  }

  private SecretKey processEcKeyExchange(EcdhClientKeyExchangeData message) throws IOException
  {
    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      message.print( System.out );
    }

    // The client's encoded EC point is agreed with the server's ECDH key to give the premaster
    // secret.
    return ecdhKeyPair.getAgreedSecret( message.getEncodedPoint() );
  }

  private void processCertificateVerify(CertificateVerifyMessage mesg) throws IOException
  {
    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      mesg.print( System.out );
    }

    try
    {
      // The signature is checked against the leaf certificate the client sent, as stored in the
      // session by processClientCertificate.
      PublicKey publicKey = session.getPeerCertificates()[ 0 ].getPublicKey();

      if (!delegatedTasksEnabled)
      {
        // Without delegated tasks the keys already exist, so the signature is checked at once and
        // a failure is a fatal bad_certificate alert.
        if (!mesg.verify( protocolVersion, handshakeHashes, publicKey, session.getMasterSecret() ))
        {
          alertSender.fatal( (byte)42, stringTable[ 47 ] );
        }
      }
      else if (!isTaskDone( stringTable[ 78 ] ) || !isTaskDone( stringTable[ 79 ] ))
      {
        // the key task has not run yet, so verify later
        CertVerifyValidator certVerifyValidator = new CertVerifyValidator( mesg,
                handshakeHashes, publicKey );

        // The validator waits in pendingTasks until getHandshakeStatus or nextHandshakeStatus runs
        // it after the key task has completed.
        pendingTasks.put( stringTable[ 46 ], certVerifyValidator );

        if (Debug.isOn( stringTable[ 35 ] ))
        {
          Debug.println( Debug.out, stringTable[ 86 ] );
        }
      }
      else if (!mesg.verify( protocolVersion, handshakeHashes, publicKey, session.getMasterSecret() ))
      {
        alertSender.fatal( (byte)42, stringTable[ 47 ] );
      }
    }
    catch (GeneralSecurityException e)
    {
      // Any GeneralSecurityException while verifying becomes a fatal alert that carries the cause.
      alertSender.fatalWithCause( (byte)42, stringTable[ 85 ], e );
    }

    // Processing a CertificateVerify clears the flag, which lets the client's Finished pass the
    // check in processClientFinished.
    clientCertVerified = false;
  }

  private void processClientFinished(FinishedMessage mesg) throws IOException
  {
    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      mesg.print( System.out );
    }

    if (clientAuthMode == 2)
    {
      // throws if the client did not authenticate
      session.getPeerPrincipal();
    }

    // A client that sent a certificate but no CertificateVerify still has the flag set, so its
    // Finished is refused.
    if (clientCertVerified)
    {
      alertSender.fatal( (byte)40, stringTable[ 88 ] );
    }

    if (session.getMasterSecret() != null)
    {
      // Sender 1 marks the client's Finished. The verify data is kept in alertSender even before
      // the result is checked, because renegotiation reuses it.
      boolean verified = mesg.verify( handshakeHashes, 1, session.getMasterSecret() );

      alertSender.setClientVerifyData( mesg.getVerifyData() );

      if (verified == false)
      {
        alertSender.fatal( (byte)40, stringTable[ 44 ] );
      }

      if (delegatedTasksEnabled)
      {
        // Delegated path: a resumed session has already sent the server Finished, so stage 20 ends
        // the handshake, while a new session needs stage 19 to send it.
        if (resumed)
        {
          handshakeStage = 20;
          session.setLastAccessedTime( System.currentTimeMillis() );
        }
        else
        {
          handshakeStage = 19;
        }

        return;
      }
    }
    else
    {
      if (delegatedTasksEnabled)
      {
        // Without a master secret the check cannot run yet, so it waits as a FinishedValidator
        // until stage 19 runs it.
        FinishedValidator finishedValidator = new FinishedValidator( mesg );
        pendingTasks.put( stringTable[ 42 ], finishedValidator );
        handshakeStage = 19;

        if (Debug.isOn( stringTable[ 35 ] ))
        {
          Debug.println( Debug.out, stringTable[ 89 ] );
        }

        return;
      }

      // Without delegated tasks, a missing master secret cannot be resolved later, so the
      // handshake fails.
      alertSender.fatal( (byte)40, stringTable[ 44 ] );
    }

    if (!resumed)
    {
      // In a full handshake the server's Finished follows the client's and is marked as the last
      // message.
      input.digestNow();

      sendFinished( true );
    }

    session.setLastAccessedTime( System.currentTimeMillis() );

    // Only new rejoinable sessions go into the server cache; a resumed session is already there.
    if (!resumed && session.isRejoinable())
    {
      ((SessionCache)sslContext.engineGetServerSessionContext()).put( session );

      if (debugOut != null && Debug.isOn( stringTable[ 41 ] ))
      {
        System.out.println( stringTable[ 45 ] + session );
      }
    }
    else if (!resumed && debugOut != null && Debug.isOn( stringTable[ 41 ] ))
    {
      System.out.println( stringTable[ 43 ] + session );
    }
  }

  private void sendFinished(boolean lastMessage) throws IOException
  {
    // Flushing first keeps any queued handshake messages ahead of the change cipher spec.
    output.flush();

    // Sender 2 marks the server's Finished, built from the running handshake hashes and the
    // session master secret.
    FinishedMessage finishedMessage = new FinishedMessage( protocolVersion, handshakeHashes, 2,
            session.getMasterSecret(), cipherSuite );

    // The server verify data is recorded for secure renegotiation on this connection.
    alertSender.setServerVerifyData( finishedMessage.getVerifyData() );

    sendChangeCipherAndFinish( finishedMessage, lastMessage );

    if (lastMessage)
    {
      // Setting the counter to 20 records that the handshake's last message has gone out.
      lastMessageType = 20;
    }
  }

  @Override
  HandshakeMessage initHandshake()
  {
    // The server never starts a handshake, so an empty message is returned and the server waits
    // for a ClientHello.
    return new EmptyHandshakeMessage();
  }

  @Override
  void throwAlert(byte alertType) throws SSLProtocolException
  {
    String description = AlertDescription.getDescription( alertType );

    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      System.out.println( stringTable[ 2 ] + description );
    }

    // NO_CERTIFICATE is tolerated when client authentication is only requested
    if (alertType == (byte)41 && clientAuthMode == 1)
    {
      return;
    }

    throw new SSLProtocolException( stringTable[ 0 ] + description );
  }

  private SecretKey processRsaKeyExchange(RsaClientKeyExchangeData message) throws IOException
  {
    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      message.print( System.out );
    }

    // The premaster secret was already computed when the message was constructed; only the debug
    // print happens here.
    return message.preMaster;
  }

  private void processClientCertificate(CertificateMessage msg) throws IOException
  {
    if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      msg.print( System.out );
    }

    X509Certificate[] peerCertChain = msg.getCertificates();

    // An empty chain is accepted only in mode 1. On renegotiation it is still refused if the
    // earlier handshake recorded a client certificate hash; an initial handshake clears the stored
    // hash.
    if (peerCertChain.length == 0)
    {
      if (clientAuthMode == 1)
      {
        if (verifyCertHash)
        {
          if (renegotiating)
          {
            if (alertSender.getServerCertHash() != null)
            {
              alertSender.fatal( (byte)40, stringTable[ 59 ] );
            }
          }
          else
          {
            alertSender.setCertHash( null );
          }
        }

        return;
      }

      alertSender.fatal( (byte)40, stringTable[ 55 ] );
    }

    // When cert hash checking is on, the leaf certificate's encoding is digested. A renegotiation
    // must present a certificate whose digest matches the one stored at the initial handshake.
    if (verifyCertHash)
    {
      MessageDigest md5 = CipherUtil.getDigest();
      byte[] clientRenegoDigest = null;

      try
      {
        // An encoding failure makes a digest impossible, so it becomes a fatal alert.
        clientRenegoDigest = md5.digest( peerCertChain[ 0 ].getEncoded() );
      }
      catch (CertificateEncodingException ce)
      {
        alertSender.fatal( (byte)40, stringTable[ 51 ] );
      }

      // a renegotiation must present the same client certificate
      if (renegotiating)
      {
        if (alertSender.getServerCertHash() == null ||
                (!MessageDigest.isEqual( alertSender.getServerCertHash(), clientRenegoDigest )))
        {
          alertSender.fatal( (byte)40, stringTable[ 61 ] );
        }
      }
      else
      {
        alertSender.setCertHash( clientRenegoDigest );
      }
    }

    // Delegated path: trust checking is queued as a ClientCertTrustTask, and the chain is stored
    // in the session below before the check has run.
    if (delegatedTasksEnabled)
    {
      ClientCertTrustTask trustTask = new ClientCertTrustTask( peerCertChain );

      delegatedTasks.put( stringTable[ 57 ], trustTask );

      if (Debug.isOn( stringTable[ 35 ] ))
      {
        Debug.println( Debug.out, stringTable[ 53 ] );
      }
    }
    else
    {
      X509TrustManager tm = sslContext.getX509TrustManager();

      try
      {
        PublicKey publicKey = peerCertChain[ 0 ].getPublicKey();
        String algorithm = publicKey.getAlgorithm();
        String key_algorithm;

        // The auth type passed to the trust manager follows the key class: RSA, DSA, an EC
        // algorithm name, or otherwise a fallback entry.
        if (publicKey instanceof RSAPublicKey)
        {
          key_algorithm = stringTable[ 56 ];
        }
        else if (publicKey instanceof DSAPublicKey)
        {
          key_algorithm = stringTable[ 52 ];
        }
        else if (algorithm.equals( stringTable[ 50 ] ))
        {
          key_algorithm = stringTable[ 50 ];
        }
        else
        {
          key_algorithm = stringTable[ 62 ];
        }

        String host = alertSender.getHostName();

        // A TrustManagerWrapper also gets the connection and peer host. A plain X509TrustManager
        // has no way to use a host name, so a non-null host is refused with a RuntimeException.
        if (tm instanceof TrustManagerWrapper)
        {
          ((TrustManagerWrapper)tm).checkClientTrusted( peerCertChain != null ? peerCertChain.clone()
                  : null, key_algorithm, alertSender.getConnection(), host );
        }
        else
        {
          if (host != null)
          {
            throw new RuntimeException( stringTable[ 58 ] );
          }

          tm.checkClientTrusted( peerCertChain != null ? peerCertChain.clone()
                  : peerCertChain, key_algorithm );
        }
      }
      catch (CertificateException e)
      {
        // The alert is picked from the exception text: expiry-related texts first, then
        // revocation, and any other failure gets certificate_unknown.
        String errMsg = e.getMessage();

        if (errMsg != null)
        {
          if (errMsg.contains( stringTable[ 54 ] ) || errMsg.contains( stringTable[ 63 ] ))
          {
            alertSender.fatalFromThrowable( (byte)45, e ); // CERTIFICATE_EXPIRED
          }

          if (errMsg.contains( stringTable[ 60 ] ))
          {
            alertSender.fatalFromThrowable( (byte)44, e ); // CERTIFICATE_REVOKED
          }
        }

        alertSender.fatalFromThrowable( (byte)46, e ); // CERTIFICATE_UNKNOWN
      }
    }

    // From here on a CertificateVerify is owed, and the session records the client's chain.
    clientCertVerified = true;
    session.setPeerCertificates( peerCertChain );
  }

  /**
   * Resumes the server flight after delegated tasks, moving through handshakeStage: 2 writes the
   * ServerHello, 11 certificate and key exchange, 12 CertificateRequest and ServerHelloDone, 3 and
   * 18 the resumed Finished, and 19 the full Finished. Stages 2, 11 and 12 fall through, so one
   * call can write the whole flight; each stage is recorded before moving on.
   */
  @Override
  ProtoSSLEngineResult.Status nextHandshakeStatus() throws IOException
  {
    switch (handshakeStage)
    {
      case 2:
      {
        // The ServerHello cannot be completed until the suite and session come from the
        // HandshakeTask.
        if (!isTaskDone( stringTable[ 12 ] ))
        {
          return ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }

        // The ServerHello object built in processClientHello is kept inside the task and finished
        // here.
        ServerHelloMessage serverHello = ((HandshakeTask)delegatedTasks.get( stringTable[ 12 ] )).getServerHello();

        serverHello.cipherSuite = cipherSuite;
        serverHello.sessionId = session.getSessionId();
        serverHello.compressionMethod = session.getCompressionMethod();

        if (Debug.isOn( stringTable[ 35 ] ))
        {
          serverHello.print( System.out );
          Debug.println( Debug.out, stringTable[ 28 ] + session.getSuite() );
        }

        serverHello.write( output );

        // Recording stage 11 before falling through lets a later call resume here if a later step
        // has to return.
        handshakeStage = 11;
      }
      // fall through

      case 11:
      {
        // Same certificate rule as processClientHello: a chain is required except for anonymous
        // suites, which must have none.
        if (keyExchange != CipherSuite.KeyExchange.K_DH_ANON &&
                keyExchange != CipherSuite.KeyExchange.K_ECDH_ANON)
        {
          if (serverCertChain == null)
          {
            throw new RuntimeException( stringTable[ 33 ] );
          }

          CertificateMessage certMsg = new CertificateMessage( serverCertChain );

          session.setLocalCertificates( serverCertChain );

          if (Debug.isOn( stringTable[ 35 ] ))
          {
            Debug.print( Debug.out, "" );
            certMsg.print( System.out );
          }

          certMsg.write( output );
        }
        else if (serverCertChain != null)
        {
          throw new RuntimeException( stringTable[ 22 ] );
        }

        KeyExchangeMessage k = null;

        // These branches mirror the synchronous ServerKeyExchange logic, including the switch to
        // the ephemeral RSA private key after signing.
        if (keyExchange == CipherSuite.KeyExchange.K_RSA)
        {
          if (rsaExportKeyPending)
          {
            try
            {
              k = new RsaServerKeyExchangeMessage( ephemeralPublicKey, serverPrivateKey, clientRandom, serverRandom,
                      sslContext.getSecureRandom() );

              serverPrivateKey = ephemeralPrivateKey;
            }
            catch (GeneralSecurityException e)
            {
              throwSSLException( stringTable[ 11 ], e );
            }
          }
        }
        else if (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT)
        {
          PublicKey serverPublicKey = serverCertChain[ 0 ].getPublicKey();

          // Here the export check reads the modulus length directly: for example, a 1024-bit
          // modulus is over 512, so the ephemeral key is sent.
          if (rsaExportKeyPending ||
                  ((RSAPublicKey)serverPublicKey).getModulus().bitLength() > 512)
          {
            try
            {
              k = new RsaServerKeyExchangeMessage( ephemeralPublicKey, serverPrivateKey, clientRandom, serverRandom,
                      sslContext.getSecureRandom() );

              serverPrivateKey = ephemeralPrivateKey;
            }
            catch (GeneralSecurityException e)
            {
              throwSSLException( stringTable[ 11 ], e );
            }
          }
        }
        else if (keyExchange == CipherSuite.KeyExchange.K_ECDH_RSA ||
                keyExchange == CipherSuite.KeyExchange.K_ECDH_ECDSA)
        {
          // the server's certificate holds its ECDH key: no key exchange message
        }
        else if (keyExchange == CipherSuite.KeyExchange.K_ECDHE_RSA ||
                keyExchange == CipherSuite.KeyExchange.K_ECDHE_ECDSA ||
                keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)
        {
          try
          {
            String sigScheme;

            // On this path ECDHE and anonymous ECDH take the algorithm name from the certificate,
            // or from the client's first listed algorithm, with no version split.
            if (serverCertChain != null)
            {
              sigScheme = serverCertChain[ 0 ].getSigAlgName();
            }
            else
            {
              if (signatureAlgorithms == null)
              {
                throw new IOException( stringTable[ 15 ] );
              }

              sigScheme = HashAndSignatureAlgorithms.toAlgorithmName(
                      signatureAlgorithms.getAlgorithms().iterator().next() );
            }

            k = new EcdhServerKeyExchangeMessage( ecdhKeyPair, serverPrivateKey, clientRandom.randomBytes,
                    serverRandom.randomBytes, sslContext.getSecureRandom(),
                    ClientHandshaker.getSignatureAlgorithm( sigScheme ), protocolVersion );
          }
          catch (GeneralSecurityException e)
          {
            throwSSLException( stringTable[ 20 ], e );
          }
        }
        else if (keyExchange != CipherSuite.KeyExchange.K_DHE_DSS &&
                keyExchange != CipherSuite.KeyExchange.K_DHE_RSA)
        {
          if (keyExchange != CipherSuite.KeyExchange.K_DH_ANON)
          {
            throw new RuntimeException( stringTable[ 9 ] + keyExchange );
          }

          k = new DhServerKeyExchangeMessage( dhKeyPair, protocolVersion );
        }
        else
        {
          try
          {
            // support TLS1.2
            if (protocolVersion.v == ProtocolVersion.TLS12.v)
            {
              String sigScheme;

              if (serverCertChain != null)
              {
                if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
                {
                  debugOut.println( stringTable[ 38 ] );
                }

                sigScheme = serverCertChain[ 0 ].getSigAlgName();
              }
              else
              {
                if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
                {
                  debugOut.println( stringTable[ 26 ] );
                }

                if (signatureAlgorithms == null)
                {
                  throw new IOException( stringTable[ 15 ] );
                }

                sigScheme = HashAndSignatureAlgorithms.toAlgorithmName(
                        signatureAlgorithms.getAlgorithms().iterator().next() );
              }

              if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
              {
                debugOut.println( stringTable[ 4 ] + sigScheme );
              }

              k = new DhSignedKeyExchange( dhKeyPair, serverPrivateKey, clientRandom.randomBytes,
                      serverRandom.randomBytes, sslContext.getSecureRandom(), sigScheme );
            }
            else
            {
              String hashAlgName;

              if (serverCertChain != null)
              {
                if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
                {
                  debugOut.println( stringTable[ 38 ] );
                }

                hashAlgName = serverCertChain[ 0 ].getSigAlgName();
              }
              else
              {
                if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
                {
                  debugOut.println( stringTable[ 26 ] );
                }

                if (signatureAlgorithms == null)
                {
                  throw new IOException( stringTable[ 15 ] );
                }

                hashAlgName = HashAndSignatureAlgorithms.toAlgorithmName(
                        signatureAlgorithms.getAlgorithms().iterator().next() );
              }

              SignatureScheme signatureScheme = ClientHandshaker.getSignatureAlgorithm( hashAlgName );

              k = new DhServerKeyExchangeMessage( dhKeyPair, serverPrivateKey, clientRandom.randomBytes,
                      serverRandom.randomBytes, sslContext.getSecureRandom(), signatureScheme, protocolVersion );
            }
          }
          catch (GeneralSecurityException e)
          {
            throwSSLException( stringTable[ 31 ], e );
          }
        }

        if (k != null)
        {
          if (Debug.isOn( stringTable[ 35 ] ))
          {
            Debug.print( Debug.out, "" );
            k.print( System.out );
          }

          k.write( output );
        }

        handshakeStage = 12;
      }
      // fall through

      case 12:
      {
        if (clientAuthMode != 0 &&
                keyExchange != CipherSuite.KeyExchange.K_DH_ANON)
        {
          // The accepted issuers come from the AcceptedIssuersTask that HandshakeTask registered.
          // Until it reports state 1 the caller must run more tasks, and stage 12 is kept for the
          // retry.
          DelegatedTask issuersTask = delegatedTasks.get( stringTable[ 48 ] );

          if (issuersTask.getState() != 1)
          {
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
          }

          // The request advertises the default signature schemes rather than the client's list.
          Collection sigSchemes = SignatureScheme.getDefaultSignatureSchemes();

          CertificateRequestMessage cr = new CertificateRequestMessage(
                  ((AcceptedIssuersTask)issuersTask).getAcceptedIssuers(),
                  keyExchange, sigSchemes, protocolVersion );

          if (Debug.isOn( stringTable[ 35 ] ))
          {
            Debug.print( Debug.out, "" );
            cr.print( System.out );
          }

          cr.write( output );
        }

        ServerHelloDoneMessage helloDone = new ServerHelloDoneMessage();

        if (Debug.isOn( stringTable[ 35 ] ))
        {
          Debug.print( Debug.out, "" );
          helloDone.print( System.out );
        }

        helloDone.write( output );

        output.flush();

        // Stage 14 waits for the client's Certificate, key exchange, CertificateVerify and
        // Finished.
        handshakeStage = 14;
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
      }

      // Resumed session: the ServerHello is flushed, and the Finished can go out once the resume
      // task has finished.
      case 3:
        output.flush();
        handshakeStage = 18;

        if (isTaskDone( stringTable[ 17 ] ))
        {
          return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        }

        return ProtoSSLEngineResult.Status.HS_NEED_TASK;

      case 14:
        // At stage 14, with no task queued, the client's next message is awaited; otherwise the
        // call continues into the stage-18 handling.
        if (getDelegatedTask() == null)
        {
          return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }
        // fall through

      case 18:
        // The Finished needs the connection keys from the resume task, so the caller is asked to
        // run it while its state is 0.
        if (delegatedTasks.get( stringTable[ 17 ] ).getState() == 0)
        {
          return ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }

        sendFinished( false );
        // After the resumed server Finished, stage 19 waits for the client's Finished.
        handshakeStage = 19;
        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;

      case 19:
      {
        // A resumed handshake at stage 19 still needs the client's Finished.
        if (resumed)
        {
          return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }

        if (getDelegatedTask() != null)
        {
          return ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }

        // Deferred CertificateVerify and Finished checks run now that the keys exist. Each is
        // removed after one run, and a failure raises its fatal alert.
        CertVerifyValidator certVerifyValidator
                = (CertVerifyValidator)pendingTasks.get( stringTable[ 46 ] );

        if (certVerifyValidator != null)
        {
          boolean verified = certVerifyValidator.verify();
          pendingTasks.remove( stringTable[ 46 ] );

          if (!verified)
          {
            alertSender.fatal( (byte)42, stringTable[ 47 ] );
          }
        }

        FinishedValidator finishedValidator
                = (FinishedValidator)pendingTasks.get( stringTable[ 42 ] );

        if (finishedValidator != null)
        {
          boolean verified = finishedValidator.verify();
          pendingTasks.remove( stringTable[ 42 ] );

          if (!verified)
          {
            alertSender.fatal( (byte)40, stringTable[ 44 ] );
          }
        }

        // The server's Finished is sent last in a full handshake; the session is then cached if
        // rejoinable, and stage 20 marks completion.
        input.digestNow();
        sendFinished( false );

        session.setLastAccessedTime( System.currentTimeMillis() );

        if (!resumed && session.isRejoinable())
        {
          ((SessionCache)sslContext.engineGetServerSessionContext()).put( session );

          if (Debug.isOn( stringTable[ 35 ] ))
          {
            Debug.println( Debug.out, stringTable[ 45 ] + session );
          }
        }
        else if (!resumed && Debug.isOn( stringTable[ 35 ] ))
        {
          Debug.println( Debug.out, stringTable[ 43 ] + session );
        }

        handshakeStage = 20;
        return ProtoSSLEngineResult.Status.HS_FINISHED;
      }

      default:
        break;
    }

    return null;
  }

  /**
   * Reports what the engine must do next without writing anything, except that it may run deferred
   * checks. Unread input always means unwrap first.
   */
  @Override
  ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException
  {
    ProtoSSLEngineResult.Status hsStatus;

    if (isInputPending())
    {
      hsStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }
    else
    {
      switch (handshakeStage)
      {
        // Stage -1 asks for wrap.
        case -1:
          hsStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
          break;

        case 2:
        case 11:
        case 12:
          // While the flight is unwritten, queued tasks come first; otherwise the caller should
          // wrap so nextHandshakeStatus writes the next messages.
          if (getDelegatedTask() != null)
          {
            hsStatus = ProtoSSLEngineResult.Status.HS_NEED_TASK;
          }
          else
          {
            hsStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
          }

          break;

        case 3:
          hsStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
          break;

        case 14:
          if (getDelegatedTask() != null)
          {
            hsStatus = ProtoSSLEngineResult.Status.HS_NEED_TASK;
          }
          else
          {
            // At stage 14 the last client message decides the result. After a ClientHello,
            // Certificate or key exchange more input is needed, and after anything else the server
            // has output to wrap.
            switch (lastMessageType)
            {
              case 1:
              case 11:
              case 16:
                hsStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;

              case 15:
                // After a CertificateVerify, a deferred signature check runs here once its keys
                // are ready, and the handshake then waits for the client's Finished.
                CertVerifyValidator certVerifyValidator = (CertVerifyValidator)pendingTasks.get( stringTable[ 46 ] );

                if (certVerifyValidator != null)
                {
                  boolean verified = certVerifyValidator.verify();
                  pendingTasks.remove( stringTable[ 46 ] );

                  if (!verified)
                  {
                    alertSender.fatal( (byte)42, stringTable[ 47 ] );
                  }
                }

                hsStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;

              default:
                hsStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;
            }
          }
          break;

        case 18:
          if (getDelegatedTask() != null)
          {
            hsStatus = ProtoSSLEngineResult.Status.HS_NEED_TASK;
          }
          else
          {
            hsStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
          }

          break;

        case 19:
          if (getDelegatedTask() != null)
          {
            hsStatus = ProtoSSLEngineResult.Status.HS_NEED_TASK;
          }
          else if (resumed)
          {
            hsStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
          }
          else
          {
            // For a full handshake at stage 19, a deferred Finished check runs here, before wrap
            // lets nextHandshakeStatus send the server Finished.
            FinishedValidator finishedValidator
                    = (FinishedValidator)pendingTasks.get( stringTable[ 42 ] );

            if (finishedValidator != null)
            {
              boolean verified = finishedValidator.verify();
              pendingTasks.remove( stringTable[ 42 ] );

              if (!verified)
              {
                alertSender.fatal( (byte)40, stringTable[ 44 ] );
              }
            }

            hsStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
          }
          break;

        case 20:
          hsStatus = ProtoSSLEngineResult.Status.HS_FINISHED;
          break;

        default:
          hsStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
          break;
      }
    }

    // The debug line shows the chosen status with the stage name from stageName.
    if (Debug.isOn( stringTable[ 35 ] ))
    {
      Debug.println( Debug.out, stringTable[ 91 ] + hsStatus + stringTable[ 90 ] +
              stageName( handshakeStage ) );
    }

    return hsStatus;
  }

  private void sendHandshakeFailure() throws IOException
  {
    // Mode 1 lets the renegotiation go on with only a debug note; every other mode refuses it with
    // the same warning rule by version as in processClientHello.
    if (renegotiationMode == 1)
    {
      if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        System.out.println( stringTable[ 71 ] );
      }
    }
    else
    {
      if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        System.out.println( stringTable[ 69 ] );
      }

      if (protocolVersion.v >= ProtocolVersion.TLS10.v)
      {
        alertSender.warning( (byte)100 ); // NO_RENEGOTIATION
        alertSender.fatal( (byte)40, stringTable[ 70 ] );
      }
      else
      {
        alertSender.fatal( (byte)40, stringTable[ 70 ] );
      }
    }
  }

  private void sendRenegotiationRejected() throws IOException
  {
    // Modes 1 and 2 allow resuming a session during insecure renegotiation; other modes refuse it.
    if (renegotiationMode != 1 && renegotiationMode != 2)
    {
      if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        System.out.println( stringTable[ 92 ] );
      }

      if (protocolVersion.v >= ProtocolVersion.TLS10.v)
      {
        alertSender.warning( (byte)100 ); // NO_RENEGOTIATION
        alertSender.fatal( (byte)40, stringTable[ 70 ] );
      }
      else
      {
        alertSender.fatal( (byte)40, stringTable[ 70 ] );
      }
    }
    else if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
    {
      System.out.println( stringTable[ 93 ] );
    }
  }

  private boolean checkSecureRenegotiation(ClientHelloMessage mesg) throws IOException
  {
    // The client signals secure renegotiation either by the signalling suite or by a
    // renegotiation_info extension.
    boolean ret = false;

    if (mesg.cipherSuites.contains( CipherSuite.RENEGOTIATION_SCSV ))
    {
      ret = true;
    }

    SecureRenegotiationInfo extension = (SecureRenegotiationInfo)mesg.extensions.getExtension( ExtensionType.RENEGOTIATION_INFO );

    if (extension == null)
    {
      return ret;
    }

    // an initial handshake must carry an empty renegotiated connection field
    if (extension.verifyDataLength == 0)
    {
      ret = true;
    }
    else
    {
      if (debugOut != null && Debug.isOn( stringTable[ 1 ] ))
      {
        System.out.println( stringTable[ 87 ] );
      }

      alertSender.fatal( (byte)40, stringTable[ 87 ] );
    }

    return ret;
  }

  private static char[] decodeStringChars(String in)
  {
    char[] a = in.toCharArray();

    // Only a one-character array is changed by this step; empty and longer arrays pass through
    // unchanged.
    if (a.length < 2 && a.length != 0)
    {
      a[ 0 ] ^= 0x29;
    }

    return a;
  }

  private static String xorDecodeString(char[] c)
  {
    return xorDecode( c, 45, 32, 54, 16, 41 );
  }

  // XOR each char with a five-value repeating key
  private static String xorDecode(char[] c, int k0, int k1, int k2, int k3, int k4)
  {
    for (int i = 0; i < c.length; i++)
    {
      int key;

      switch (i % 5)
      {
        case 0:
          key = k0;
          break;
        case 1:
          key = k1;
          break;
        case 2:
          key = k2;
          break;
        case 3:
          key = k3;
          break;
        default:
          key = k4;
          break;
      }

      c[ i ] = (char)(c[ i ] ^ key);
    }

    return new String( c ).intern();
  }

  /**
   * A deferred CertificateVerify check. It holds the message, the peer key and the digests handed
   * over at creation, and uses the master secret only when verify runs.
   */
  class CertVerifyValidator
  {
    private CertificateVerifyMessage certVerify;
    private MessageDigest        sha1;
    private MessageDigest        md5;
    private byte[]               handshakeHash;
    private PublicKey            peerPublicKey;
    static final String          label = xorDecode( "".toCharArray(), 71, 85, 26, 54, 111 );

    CertVerifyValidator(CertificateVerifyMessage cm, HandshakeHash hs, PublicKey peerPublicKey)
    {
      this.certVerify = cm;
      this.peerPublicKey = peerPublicKey;

      sha1 = hs.getSha1();
      md5 = hs.getMd5();

      // The handshake hash bytes are copied, so messages hashed after this point do not change
      // what is verified. A null hash leaves handshakeHash null.
      byte[] temp = hs.getHandshakeHash();
      if (temp != null)
      {
        handshakeHash = new byte[ hs.getHandshakeHash().length ];
        System.arraycopy( hs.getHandshakeHash(), 0, handshakeHash, 0, temp.length );
      }
    }

    boolean verify()
    {
      try
      {
        // Any GeneralSecurityException counts as a failed verification; the caller then raises the
        // alert.
        return this.certVerify.verifyWithDigests( protocolVersion, sha1, md5, handshakeHash, peerPublicKey,
                session.getMasterSecret() );
      }
      catch (GeneralSecurityException e)
      {
        return false;
      }
    }
  }

  class FinishedValidator
  {
    private FinishedMessage   m;
    static final String      label = xorDecode( "".toCharArray(), 76, 75, 1, 87, 74 );

    FinishedValidator(FinishedMessage m)
    {
      this.m = m;
    }

    boolean verify()
    {
      // The client verify data is stored before the check, matching processClientFinished, so
      // renegotiation sees it either way.
      alertSender.setClientVerifyData( m.getVerifyData() );

      // Verified with sender 1 against the running handshake hashes and the master secret that now
      // exists.
      return m.verify( handshakeHashes, 1, session.getMasterSecret() );
    }
  }

  /**
   * Delegated trust check for the client chain. state moves from 0 to 1 on success or to 2 on
   * failure, and a failure keeps an IOException that wraps the certificate error.
   */
  class ClientCertTrustTask extends DelegatedTask implements Runnable
  {
    private X509Certificate[]       peerCertificates;
    static final String             label = xorDecode( "".toCharArray(), 112, 82, 112, 32, 98 );
    private static final String[]   stringTable = new String[] {
                                                    xorDecode( "".toCharArray(), 112, 82, 112, 32, 98 ),
                                                    xorDecode( "".toCharArray(), 112, 82, 112, 32, 98 ),
                                                    xorDecode( "".toCharArray(), 112, 82, 112, 32, 98 ),
                                                    xorDecode( "".toCharArray(), 112, 82, 112, 32, 98 ),
                                                    xorDecode( "".toCharArray(), 112, 82, 112, 32, 98 ),
                                                    xorDecode( "".toCharArray(), 112, 82, 112, 32, 98 ),
                                                    xorDecode( "".toCharArray(), 112, 82, 112, 32, 98 ) };

    public ClientCertTrustTask(X509Certificate[] peerCertificates)
    {
      this.peerCertificates = peerCertificates;
    }

    @Override
    public void run()
    {
      if (state == 0)
      {
        X509TrustManager tm = sslContext.getX509TrustManager();
        try
        {
          PublicKey publicKey = peerCertificates[ 0 ].getPublicKey();
          String key_algorithm;

          // This task picks the auth type from the key class only; anything that is not RSA or DSA
          // gets the third entry.
          if (publicKey instanceof RSAPublicKey)
          {
            key_algorithm = stringTable[ 6 ];
          }
          else if (publicKey instanceof DSAPublicKey)
          {
            key_algorithm = stringTable[ 2 ];
          }
          else
          {
            key_algorithm = stringTable[ 4 ];
          }

          tm.checkClientTrusted( peerCertificates, key_algorithm );

          state = 1;
        }
        catch (CertificateException e)
        {
          if (Debug.isOn( stringTable[ 0 ] ))
          {
            Debug.println( Debug.out, e.toString() );
          }

          // The alert is chosen from the exception text as in processClientCertificate.
          // IOException from alertSender is swallowed so the task still records its failure below.
          try
          {
            String errMsg = e.getMessage();

            if (errMsg != null)
            {
              if (errMsg.contains( stringTable[ 3 ] ) || errMsg.contains( stringTable[ 5 ] ))
              {
                alertSender.fatalFromThrowable( (byte)45, e );
              }

              if (errMsg.contains( stringTable[ 1 ] ))
              {
                alertSender.fatalFromThrowable( (byte)44, e );
              }
            }

            alertSender.fatalFromThrowable( (byte)46, e );
          }
          catch (IOException ignored)
          {
          }

          state = 2;

          // The original CertificateException stays reachable as the cause of the stored
          // IOException.
          this.exception = (IOException)new IOException( e.getMessage() ).initCause( e );
        }
      }
    }
  }

  class EcdhKeyTask extends DelegatedTask implements Runnable
  {
    SecretKey            preMasterSecret;
    ProtocolVersion      version;
    static final String  label = xorDecode( "".toCharArray(), 71, 92, 84, 4, 63 );

    public EcdhKeyTask(SecretKey preMasterSecret, ProtocolVersion version)
    {
      this.preMasterSecret = preMasterSecret;
      this.version = version;
    }

    @Override
    public void run()
    {
      // Runs once: state 0 computes the keys through the outer calculateKeys, then marks the task
      // done so processCertificateVerify can verify at once.
      if (state == 0)
      {
        ServerHandshaker.this.calculateKeys( preMasterSecret, ServerHandshaker.this.negotiatedVersion );
        state = 1;
      }
    }
  }

  class DhKeyTask extends DelegatedTask implements Runnable
  {
    SecretKey            preMasterSecret;
    ProtocolVersion      version;
    static final String  label = xorDecode( "".toCharArray(), 76, 121, 20, 120, 63 );

    public DhKeyTask(SecretKey preMasterSecret, ProtocolVersion version)
    {
      this.preMasterSecret = preMasterSecret;
      this.version = version;
    }

    @Override
    public void run()
    {
      // Same as EcdhKeyTask: one run computes the keys from the agreed DH secret and sets state 1.
      if (state == 0)
      {
        ServerHandshaker.this.calculateKeys( preMasterSecret, ServerHandshaker.this.negotiatedVersion );
        state = 1;
      }
    }
  }

  class AcceptedIssuersTask extends DelegatedTask implements Runnable
  {
    private X509Certificate[]    acceptedIssuers;
    static final String          label = xorDecode( "".toCharArray(), 17, 105, 6, 102, 82 );

    @Override
    public void run()
    {
      // Fetches the trust manager's accepted issuers once; nextHandshakeStatus waits for state 1
      // before building the CertificateRequest.
      if (state == 0)
      {
        acceptedIssuers = sslContext.getX509TrustManager().getAcceptedIssuers();

        state = 1;
      }
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      return acceptedIssuers;
    }
  }

  class HandshakeTask extends DelegatedTask implements Runnable
  {
    private ClientHelloMessage       clientHello;
    private ServerHelloMessage       serverHello;
    private ProtocolVersion          protocolVersion;
    private static final String      decodedString = xorDecode( "".toCharArray(), 26, 107, 56, 123, 11 );
    static final String              label         = xorDecode( "".toCharArray(), 26, 107, 56, 123, 11 );

    HandshakeTask(ClientHelloMessage clientHello, ServerHelloMessage m, ProtocolVersion protocolVersion)
    {
      this.clientHello = clientHello;
      this.serverHello = m;
      this.protocolVersion = protocolVersion;
    }

    @Override
    public void run()
    {
      // Does the suite choice that processClientHello deferred and creates the session with the
      // default signature schemes.
      if (state == 0)
      {
        try
        {
          chooseCipherSuite( clientHello, protocolVersion );

          session = new SSLSessionImpl( ServerHandshaker.this.protocolVersion, cipherSuite,
                  SignatureScheme.getDefaultSignatureSchemes(), sslContext.getSecureRandom(),
                  alertSender.getPeerHost(), alertSender.getPeerPort() );

          // state is set to 1 before the issuers task is added; both happen within this run, so
          // the task exists before stage 12 looks for it.
          state = 1;

          // The issuers task is only needed when a CertificateRequest will be written, so it is
          // skipped for mode 0 and for DH_ANON.
          if (clientAuthMode != 0 &&
                  keyExchange != CipherSuite.KeyExchange.K_DH_ANON)
          {
            // the accepted issuers are fetched by a separate task
            AcceptedIssuersTask issuersTask = new AcceptedIssuersTask();

            delegatedTasks.put( decodedString, issuersTask );
          }
        }
        catch (IOException e)
        {
          this.exception = e;
          state = 2;
        }
      }
    }

    public ServerHelloMessage getServerHello()
    {
      return serverHello;
    }
  }
}
