/*
 * Drives the client side of an SSL/TLS handshake: it builds the ClientHello, then takes the
 * server's messages one at a time and answers with the client certificate, key exchange,
 * CertificateVerify and Finished messages. processMessage is the single entry point for incoming
 * messages; it checks that message types arrive in rising order and sends each one to a handler
 * that fills shared fields (server keys, key-exchange objects, the certificate request, the
 * session). processServerHelloDone later reads those fields to pick the pre-master secret and the
 * key to encrypt it with, so ServerHello, Certificate and ServerKeyExchange must all be handled
 * before it runs. The session is either resumed from the client session cache, which skips
 * straight to Finished, or built fresh and cached once the server's Finished checks out.
 */
package com.ibm.jsse2;

import com.ibm.security.util.CryptoPrimitive;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

/**
 * Handshaker subclass for client side connections.
 *
 */
final class ClientHandshaker extends Handshaker
{

	/**
	 * Public key of the first certificate in the server's chain, set when the Certificate message
	 * arrives; null until then, which the RSA, RSA_EXPORT and fixed ECDH paths reject.
	 */
	private PublicKey               serverPublicKey;
	/**
	 * Ephemeral server key from a ServerKeyExchange: the temporary RSA key for RSA_EXPORT or the
	 * EC point for ECDHE and anonymous ECDH.
	 */
	private PublicKey               serverEphemeralKey;
	/**
	 * Server's Diffie-Hellman public value, kept so generateSecret can combine it with the
	 * client's private value after the ClientKeyExchange is sent.
	 */
	private BigInteger              serverDhPublicValue;
	/**
	 * Built from the server's DH modulus and base; null means no DH ServerKeyExchange was seen,
	 * which processServerHelloDone treats as a protocol error for DHE and anonymous DH suites.
	 */
	private DHKeyExchange           dhKeyExchange;
	/**
	 * ECDH state, built either from the server's ephemeral key parameters or, for fixed ECDH
	 * suites, from the server certificate key's parameters.
	 */
	private ECDHKeyExchange         ecdhKeyExchange;
	/**
	 * Curve list the server echoed in its ServerHello, read only for TLS 1.2 and later.
	 */
	private NamedCurves             supportedCurves;
	/**
	 * Curve id taken from the server's single-entry curve list under curve modes 1 and 2; stays -1
	 * when no check applied.
	 */
	protected int                   negotiatedCurve = -1;
	/**
	 * Non-null only after the server sent a CertificateRequest; processServerHelloDone uses that
	 * as the sign that a client Certificate message must be sent.
	 */
	private HandshakeMessages.CertificateRequestMessage             certificateRequest;
	/**
	 * Authorities built from the issuers the server named in its TLS 1.2 CertificateRequest.
	 */
	TrustedAuthorities              trustedAuthorities = null;

	/**
	 * Reset on each ServerHello and set when a ServerKeyExchange arrives; it decides which RSA key
	 * encrypts the pre-master secret and which key-exchange name the trust manager is given.
	 */
	private boolean			serverKeyExchangeReceived;

	// Version offered in the ClientHello
	private ProtocolVersion		clientVersion;

	/**
	 * Read once from a system property in the second static block, defaulting to false; when true
	 * the renegotiation check of the server certificate against the cached session's certificate
	 * is skipped.
	 */
	private static boolean skipResumedCertCheck;
	/**
	 * Server chain of the cached session, kept only when renegotiating, so the new server
	 * certificate can be compared with it in processCertificate.
	 */
	private X509Certificate[]	resumedPeerCerts = null;
	/**
	 * Holds the constructor's secureRenegotiation argument; every renegotiation-specific branch in
	 * this class tests this field.
	 */
	private boolean renegotiating;

	/*
	 * Constructors
	 */
	ClientHandshaker(SSLSocketImpl socket, CipherSuiteList enabledCipherSuites,
    		AuthenticationsContext authenticationsContext,
    		ProtocolVersion activeProtocolVersion,
    		boolean isInitialHandshake,
    		boolean secureRenegotiation)
	{

		// The two true arguments select client mode for the shared Handshaker state; both
		// constructors differ only in whether a socket or an engine carries the connection.
		super(socket, enabledCipherSuites, authenticationsContext,
			true, true, activeProtocolVersion, isInitialHandshake);
		renegotiating = secureRenegotiation;
	}

	ClientHandshaker(SSLEngineImpl engine, CipherSuiteList enabledCipherSuites,
    		AuthenticationsContext authenticationsContext,
    		ProtocolVersion activeProtocolVersion,
    		boolean isInitialHandshake,
    		boolean secureRenegotiation)
	{

		super(engine, enabledCipherSuites, authenticationsContext,
			true, true, activeProtocolVersion, isInitialHandshake);
		renegotiating = secureRenegotiation;
	}


	/*
	 * This routine handles all the server's handshake messages.
	 */
	@Override
	void processMessage(byte type, int length) throws IOException
	{
		// Message types must strictly increase: after a ServerHello (stage 2) a second ServerHello
		// (2) is rejected while a Certificate (11) is accepted. HelloRequest (0) is exempt because
		// it may arrive at any time. Optional messages may be skipped, since only order is
		// checked.
		if (handshakeStage >= type && type != 0) {
			throw new SSLProtocolException(strings[69] + type);
		}

		switch (type)
		{
			case 0: // hello request
				processEmptyMessage(
					new HandshakeMessages.EmptyHandshakeMessage(handshakeIn));
				break;
			case 2: // server hello
				serverHello(
					new HandshakeMessages.ServerHelloMessage(handshakeIn, length));
				break;
			case 11: // certificate
				// Anonymous and Kerberos suites authenticate without an X.509 chain, so a
				// Certificate message there gets alert 10, the TLS unexpected_message code.
				if ((keyExchange == CipherSuite.KeyExchange.K_DH_ANON) ||
					(keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON) ||
					(keyExchange == CipherSuite.KeyExchange.K_KRB5) ||
					(keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT)) {
					sendAlert((byte) 10, strings[64]);
				}
				processCertificate(
					new HandshakeMessages.CertificateMessage(handshakeIn));
				// processCertificate stores the chain in the session just before this, so element
				// 0 is the server's own certificate.
				serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
				break;
			case 12: // server key exchange
				// Set before parsing so processServerHelloDone and processCertificate know a
				// ServerKeyExchange was seen even if later checks fail.
				serverKeyExchangeReceived = true;
				switch (keyExchange) {
					case K_RSA_EXPORT:
						// The export RSA ServerKeyExchange is signed with the certificate key, so
						// it cannot be checked before a Certificate message.
						if (serverPublicKey == null) {
							throw new SSLProtocolException(strings[66]);
						}
						try {
							processRsaKeyExchange(
								new HandshakeMessages.RsaServerKeyExchangeMessage(handshakeIn, serverPublicKey));
						} catch (GeneralSecurityException e) {
							handshakeFailed(strings[55], e);
						}
						break;
					// These suites use the certificate key directly or fixed DH/ECDH parameters,
					// so a ServerKeyExchange is not allowed for them.
					case K_RSA:
					case K_DH_RSA:
					case K_DH_DSS:
					case K_ECDH_ECDSA:
					case K_ECDH_RSA:
						throw new SSLProtocolException(strings[61] + keyExchange);
					case K_KRB5:
					case K_KRB5_EXPORT:
						throw new SSLProtocolException(strings[57]);
					// Signed DH parameters: the certificate key and both hello randoms are passed
					// so the message can check the signature over them.
					case K_DHE_RSA:
					case K_DHE_DSS:
						try {
							processDhServerKeyExchange(
									new HandshakeMessages.DhServerKeyExchangeMessage(handshakeIn, serverPublicKey,
											clientRandom.bytes, serverRandom.bytes, length, handshakeHash, protocolVersion, cipherSuite.hashAlgorithm));
						} catch (GeneralSecurityException e) {
							handshakeFailed(strings[55], e);
						}
						break;
					// Anonymous DH parameters carry no signature, so no key or randoms are passed.
					case K_DH_ANON:
						try {
							processDhServerKeyExchange(
									new HandshakeMessages.DhServerKeyExchangeMessage(handshakeIn, protocolVersion, cipherSuite.hashAlgorithm));
						} catch (GeneralSecurityException e) {
							handshakeFailed(strings[55], e);
						}
						break;
					// Signed and anonymous ECDH share one parser; the certificate key passed for
					// the anonymous suite is whatever was set, possibly null.
					case K_ECDHE_RSA:
					case K_ECDHE_ECDSA:
					case K_ECDH_ANON:
						try {
							processEcdhServerKeyExchange(
									new HandshakeMessages.EcdhServerKeyExchangeMessage(handshakeIn, serverPublicKey,
											clientRandom.bytes, serverRandom.bytes, handshakeHash, protocolVersion));
						} catch (GeneralSecurityException e) {
							handshakeFailed(strings[55], e);
						}
						break;
					default:
						throw new SSLProtocolException(strings[68] + keyExchange);
				}
				break;

			case 13: // certificate request
				// A server that offered no certificate of its own may not ask the client for one;
				// anonymous and Kerberos suites therefore reject CertificateRequest.
				if ((keyExchange == CipherSuite.KeyExchange.K_DH_ANON) ||
				    (keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON)) {
					throw new SSLHandshakeException(strings[63]);
				}
				else if ((keyExchange == CipherSuite.KeyExchange.K_KRB5) ||
						(keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT)) {
					throw new SSLHandshakeException(strings[58]);
				}
				certificateRequest = new HandshakeMessages.CertificateRequestMessage(handshakeIn, protocolVersion);
				if (debugLog != null && Debug.isOn(strings[21]))	{
					certificateRequest.print(System.out);
				}
				// From TLS 1.2 the request must name issuers; an empty list, an empty list after
				// filterIssuers, or no issuers derived from it each end the handshake.
				if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
					Collection serverAlgorithms = certificateRequest.getAuthorities();
					if ((serverAlgorithms == null) || (serverAlgorithms.isEmpty())) {
						throw new SSLHandshakeException(strings[65]);
					}
					serverAlgorithms = CertificateSelector.filterIssuers(serverAlgorithms);
					if ((serverAlgorithms == null) || (serverAlgorithms.isEmpty())) {
						throw new SSLHandshakeException(strings[60]);
					}
					trustedAuthorities = CertificateSelector.buildAuthorities(serverAlgorithms);
					Collection trustedIssuers = CertificateSelector.getIssuers(serverAlgorithms);
					if (trustedIssuers.isEmpty()) {
						throw new SSLHandshakeException(strings[56]);
					}
					// The issuers are recorded both on this handshaker and on the session, so
					// later certificate selection and the session see the same set.
					setTrustedAuthorities(trustedIssuers);
					session.setTrustedAuthorities(trustedIssuers);
				}
				break;

			case 14: // server hello done
				// A failure while building the client's reply is turned into alert 40, the TLS
				// handshake_failure code, carrying the original exception.
				try {
					processServerHelloDone(
						new HandshakeMessages.ServerHelloDoneMessage(handshakeIn));
				} catch (IOException e) {
					sendAlert((byte) 40, e);
				}
				break;

			case 20: // finished
				// Finished is only legal once the change-cipher-spec state allows it; otherwise
				// alert 40 is raised before parsing.
				if (!isFinishedExpected()) {
					sendAlert((byte) 40, strings[67]);
				}
				processFinished(
					new HandshakeMessages.FinishedMessage(protocolVersion, handshakeIn, cipherSuite));
				break;

			default:
				throw new SSLProtocolException(strings[62] + type);
		}
		// Never lowers the stage: a HelloRequest (0) leaves it as is, and a Finished (20) after
		// sendFinished set 19 moves it to 20.
		if (handshakeStage < type) {
			// Most handshake messages will advance us a full stage after
			// processing.
			handshakeStage = type;
		}
	}


	/*
	 * Process an empty handshake message; starts a new hello if none was sent yet.
	 */
	private void processEmptyMessage(HandshakeMessages.EmptyHandshakeMessage msg)
		throws IOException
	{
		if (debugLog != null && Debug.isOn(strings[21])) {
			msg.print(System.out);
		}
		// From here on, start at the beginning.
		if (handshakeStage < 1) {
			// A HelloRequest only starts a new ClientHello when no server message has been
			// processed yet; once the stage is 1 or more it is ignored.
			sendClientHello();
		}
	}

	/*
	 * Process the ServerHello message.
	 */
	private void serverHello(HandshakeMessages.ServerHelloMessage mesg)
			throws IOException {
		// Cleared here because one handshaker object may see several handshakes, and the RSA key
		// choice must reflect only this one.
		serverKeyExchangeReceived = false;

		if (debugLog != null && Debug.isOn(strings[21])) {
			mesg.print(System.out);
		}

		// Anonymous suites: let the trust manager decide, and no certificate fingerprint applies
		if ((mesg.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON) ||
		    (mesg.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON) ) {
			// Anonymous suites have no chain to check, so the configured trust manager is asked
			// with a null chain; the dedicated anonymous trust manager is refused outright.
			X509TrustManager tm = sslContext.getX509TrustManager();
			if(tm instanceof AnonymousTrustManager) {
				throw new SSLHandshakeException(strings[28] + mesg.cipherSuite);
			}

			String keyExch = mesg.cipherSuite.keyExchange.name;

			// there is no peer chain, so the trust manager gets null
			try {
				// A trust manager that rejects a null chain signals refusal by either exception,
				// and both are turned into the same SSLHandshakeException naming its class and the
				// suite.
				tm.checkServerTrusted(null, keyExch);
			} catch(IllegalArgumentException e) {
				throw new SSLHandshakeException(strings[49] + tm.getClass().getName() + strings[40] + mesg.cipherSuite);
			} catch(CertificateException e) {
				throw new SSLHandshakeException(strings[49] + tm.getClass().getName() + strings[40] + mesg.cipherSuite);
			}

			// With fingerprint checking, an anonymous renegotiation is refused when the first
			// handshake recorded a server certificate hash; on a first handshake the stored hash
			// is cleared so later checks know no certificate was seen.
			if(checkFingerprint) {
				if(renegotiating) {
					if(socketImpl != null) {
						if(socketImpl.getCertificateHash() != null) {
							sendAlert((byte) 40, strings[32]);
						}
					} else {
						if(engineImpl.getCertificateHash() != null) {
							sendAlert((byte) 40, strings[32]);
						}

					}
				} else {
					if(socketImpl != null) {
						socketImpl.setCertificateHash(null);
					} else {
						engineImpl.setCertificateHash(null);
					}
				}
			}
		}

		/*
		 * Check if we support the version of protocol returned
		 * from server.
		 */
		ProtocolVersion serverVersion = mesg.protocolVersion;
		// Versions outside the enabled range end the handshake; otherwise the server's choice
		// becomes the version for all later parsing and key derivation.
		if (isVersionSupported(serverVersion) == false) {
			throw new SSLHandshakeException(strings[23] + serverVersion +
				strings[44] + strings[36] );
		}
		// Update security parameters.
		securityParameters.setProtocolVersion(serverVersion);
		setProtocolVersion(serverVersion);

		// Needed later to verify the ServerKeyExchange signature and to derive keys.
		serverRandom = mesg.random;

		// A suite the client did not enable gets alert 47, the TLS illegal_parameter code, before
		// it is installed.
		if (isCipherSuiteSupported(mesg.cipherSuite) == false) {
			sendAlert((byte) 47,
				strings[27] + mesg.cipherSuite);
		}
		setCipherSuite(mesg.cipherSuite);

		// Update security parameters.
		if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
	        // On TLS 1.2 the bulk cipher's key information is copied into the security parameters
	        // as soon as the suite is known.
	        securityParameters.setBulkCipher(cipherSuite.bulkCipher.getBulkKeyInfo());
		}

		// We currently don't support compression.
		if (mesg.compressionMethod != 0) {
			// Only compression method 0 (none) is accepted; any other value gets alert 47.
			sendAlert((byte) 47,
			strings[48] + mesg.compressionMethod);
		}

		// On a first handshake the renegotiation_info extension decides whether secure
		// renegotiation is recorded on the socket or engine for later renegotiations.
		if (!renegotiating) {
			boolean secureRenegotiation = checkSecureRenegotiation(mesg);
			if(socketImpl != null) {
				socketImpl.setSecureRenegotiation(secureRenegotiation);
			} else {
				engineImpl.setSecureRenegotiation(secureRenegotiation);
			}

			if(!secureRenegotiation) {
				// When renegotiationStatus is 1 or 3 a server without the extension is refused
				// with alert 40; other statuses only log it.
				if(renegotiationStatus == 1
				   || renegotiationStatus == 3) {
					sendAlert((byte) 40, strings[39]);
				} else if(debugLog != null && Debug.isOn(strings[21])) {
					System.out.println(strings[31]);
				}
			}

		}
		else	// renegotiating
		{
			// clientAuthMode 3 refuses renegotiation: from SSL 3.0 a no_renegotiation alert (100)
			// is sent first, then alert 40; older versions get alert 40 only.
			if (clientAuthMode == 3) {
				if (protocolVersion.version >= ProtocolVersion.SSL30.version) {
					sendAlert((byte) 100);
					sendAlert((byte) 40, strings[52]);
				} else {
					sendAlert((byte) 40, strings[52]);
				}
			}

			// Whether renegotiation is allowed is read from whichever of socket or engine carries
			// this connection.
			boolean allowRenegotiate;
			if(socketImpl != null) {
				allowRenegotiate = socketImpl.isRenegotiationAllowed();
			} else {
				allowRenegotiate = engineImpl.isRenegotiationAllowed();
			}

			if(allowRenegotiate) {
				sendHandshakeMessage(mesg);
			} else {
				// In clientAuthMode 1 a server that included renegotiation_info is refused while
				// one without it is only logged; any other mode refuses with alerts 100 and 40.
				if(clientAuthMode == 1) {
					boolean internalError = 
					    (null != mesg.extensions.get(ExtensionType.SECURE_RENEGOTIATION));
					if (internalError) {
						sendAlert((byte) 40, strings[43]);
					}
					if(debugLog != null && Debug.isOn(strings[21])) {
						System.out.println(strings[35]);
					}
				} else {
					if(debugLog != null && Debug.isOn(strings[21])) {
						System.out.println(strings[26]);
					}
					if (protocolVersion.version >= ProtocolVersion.SSL30.version) {
						sendAlert((byte) 100);
						sendAlert((byte) 40, strings[47]);
					} else {
						sendAlert((byte) 40, strings[47]);
					}
				}
			}
		}

		// Check if we can resume the cached session
		if (session != null) {
			// A matching session id is the server agreeing to resume; the cached suite and version
			// must then be unchanged or the handshake fails.
			if (session.getSessionId().equals(mesg.sessionId)) {
				// The resumed session must keep its cipher suite.
				CipherSuite oldCipherSuite = session.getCipherSuite();
				if (cipherSuite != oldCipherSuite) {
					throw new SSLProtocolException(strings[38]);
				}
				// The resumed session must keep its protocol version.
				ProtocolVersion oldProtocolVersion = session.getProtocolVersion();
				if (protocolVersion != oldProtocolVersion) {
					throw new SSLProtocolException(strings[30]);
				}

				// For Kerberos suites the client logs in again and requires the cached session's
				// local principal to be among the new subject's principals; a failed login leaves
				// subject null and fails resumption.
				if (oldCipherSuite.keyExchange == CipherSuite.KeyExchange.K_KRB5 ||
				    oldCipherSuite.keyExchange == CipherSuite.KeyExchange.K_KRB5_EXPORT) {
					Subject subject = null;
					Principal p = session.getLocalPrincipal();

					try {
						// Login runs inside doPrivileged so it uses this code's permissions rather
						// than the caller's.
						subject = AccessController.doPrivileged(
							new PrivilegedExceptionAction<Subject>() {
								@Override
								public Subject run() throws Exception {
									return KerberosLogin.login(getClientName());
								}
							});
					} catch (PrivilegedActionException e) {
						subject = null;
						if (debugLog != null && Debug.isOn(strings[51])) {
							System.out.println(strings[42]);
						}
					}
					// If as a client we are unable to get a subject then we cannot use kerberos.
					if (subject == null) {
						if (debugLog != null && Debug.isOn(strings[51])) {
							System.out.println(strings[46]);
						}
						throw new SSLProtocolException(strings[37]);
					}
					Set<Principal> principals = subject.getPrincipals(Principal.class);
					if (!principals.contains(p)) {
						throw new SSLProtocolException(strings[34]);
					}

					if (debugLog != null && Debug.isOn(strings[51])) {
						System.out.println(strings[25]);
					}
				}


				// Set new session flag.
				sessionResumed = true;
				// Stage 19 sits just below Finished (20), so processMessage now rejects
				// Certificate, ServerKeyExchange and the rest and accepts only the server's
				// Finished.
				handshakeStage = 19;

				// Reuse the cached master secret.
				setSecretKey(session.getMasterSecret());

				if (debugLog != null && Debug.isOn(strings[51])) {
					System.out.println(strings[29] + session);
				}

			} else {
				// A different id means the server started a new session, so the cached one is
				// invalidated and dropped; without session creation enabled this is fatal.
				session.invalidate();
				session = null;
				if (!sessionCreationEnabled) {
					throw new SSLException(strings[50]);
				}
			}
		}

		// A resumed session skips extension, curve and new-session handling below.
		if (sessionResumed && (session != null)) {
			if(protocolVersion.version >= ProtocolVersion.TLS12.version) {
				securityParameters.setCertificateAlias(null);
			}
			setSession(session);
			return;
		}

		/*
		 * Session not resumed, reject extensions we don't support
		 */
		for (HandshakeExtensionValue extn : mesg.extensions.values()) {
			ExtensionType extType = extn.extensionType;
			// Only four extension types are tolerated in a ServerHello for a new session; any
			// other gets alert 110, the TLS unsupported_extension code.
			if (extType != ExtensionType.SUPPORTED_CURVES        &&
				extType != ExtensionType.EC_POINT_FORMATS        &&
				extType != ExtensionType.SERVER_NAME             &&
				extType != ExtensionType.SECURE_RENEGOTIATION     ) {
					sendAlert((byte) 110, strings[41] + extType);
			}
		}
		/*
		 * See whether the negotiated curve is ok with us
		 */
		if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
			// The curve check applies only on TLS 1.2 and later, only under curve modes 1 or 2,
			// and only when the server sent the curve extension.
			supportedCurves = (NamedCurves) mesg.extensions.get(ExtensionType.SUPPORTED_CURVES);
			if (supportedCurves != null && (
						ECOptions.curveMode == 1 ||
						ECOptions.curveMode == 2) ) {
				// check that the server sent exactly one curve
				int[] curves = supportedCurves.getCurveIds();
				// Exactly one curve id must come back; with one entry, supportsCurve tests that
				// entry, so curves[0] is the accepted id, e.g. a reply of [24] passes both modes
				// and sets negotiatedCurve to 24.
				if (curves.length != 1) {
					throw new SSLProtocolException(strings[24]);
				}
				if (ECOptions.curveMode == 1) {
					// curve mode 1 accepts curve 23 or 24
					if (!(supportedCurves.supportsCurve(23) ||
								supportedCurves.supportsCurve(24))) {
						throw new SSLProtocolException(strings[33]);
					} else {
						negotiatedCurve = curves[0];
					}
				} else if (ECOptions.curveMode == 2) {
					// curve mode 2 accepts only curve 24
					if (!supportedCurves.supportsCurve(24)) {
						throw new SSLProtocolException(strings[33]);
					} else {
						negotiatedCurve = curves[0];
					}
				}
			}

		}
		
		// A fresh session keyed by the server's session id, host and port; it becomes cacheable
		// only after processFinished sees a valid Finished.
		session = new SSLSessionImpl(protocolVersion, cipherSuite, getSupportedAlgorithms(),
							mesg.sessionId, getHost(), getPort());
		setSession(session);

		if (debugLog != null && Debug.isOn(strings[21])) {
			System.out.println(strings[45] + cipherSuite);
		}
	}

	private void processRsaKeyExchange(HandshakeMessages.RsaServerKeyExchangeMessage mesg)
			throws IOException, GeneralSecurityException {
		if (debugLog != null && Debug.isOn(strings[21])) {
			mesg.print(System.out);
		}
		// The signature is checked against the certificate key and both hello randoms; a bad
		// signature gets alert 40 before the ephemeral key is used.
		if (!mesg.verify(serverPublicKey, clientRandom, serverRandom)) {
			sendAlert((byte) 40, strings[102]);
		}
		serverEphemeralKey = mesg.getPublicKey();
		// The ephemeral key must also pass the algorithm constraints for key agreement, otherwise
		// the handshake fails.
		if(!authContext.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), serverEphemeralKey)) {
			throw new SSLHandshakeException(strings[103]);
		}
	}


	/*
	 * Diffie-Hellman key exchange requires the server to send along
	 * its public key.
	 */
	private void processDhServerKeyExchange(HandshakeMessages.DhServerKeyExchangeMessage mesg)
		throws IOException
	{
		if (debugLog != null && Debug.isOn(strings[21])) {
			mesg.print(System.out);
		}

		// The client's DH key pair is generated from the server's modulus and base with the
		// context's random source, so both sides share the same group.
		dhKeyExchange = new DHKeyExchange(mesg.getModulus(),
						  mesg.getBase(), sslContext.getSecureRandom());
		serverDhPublicValue = mesg.getPublicValue();
		// init takes the constraints context with the server value; the value is also kept in
		// serverDhPublicValue for generateSecret.
		dhKeyExchange.init(authContext, serverDhPublicValue);
	}

	private void processEcdhServerKeyExchange(HandshakeMessages.EcdhServerKeyExchangeMessage mesg)
			throws IOException {
		if (debugLog != null && Debug.isOn(strings[21])) {
			mesg.print(System.out);
		}

		ECPublicKey ecPublicKey = mesg.getPublicKey();

		// The client generates its EC key pair on the curve given by the server key's parameters,
		// so both points lie on the same curve.
		ecdhKeyExchange = new ECDHKeyExchange(ecPublicKey.getParams(),
				sslContext.getSecureRandom());
		serverEphemeralKey = ecPublicKey;

		// Checked after storing the key; a rejected key fails the handshake before any
		// ClientKeyExchange is built.
		if(!authContext.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), serverEphemeralKey)) {
			throw new SSLHandshakeException(strings[81]);
		}
	}

	/*
	 * Send the client's certificate if one was requested, then the
	 * key exchange message, then optionally a signature to verify
	 * our client certificate, and finally the finished message.
	 */
	private void processServerHelloDone(HandshakeMessages.ServerHelloDoneMessage mesg)
		throws IOException
	{
		if (debugLog != null && Debug.isOn(strings[21])) {
			mesg.print(System.out);
		}

		HandshakeMessages.CertificateMessage   spareCertificateMsg = null;

		handshakeIn.reset();

		int chosenPrivateKeyType = 0;
		PrivateKey chosenPrivateKey = null;
		PublicKey chosenCertificateKey = null;
		// Only a server CertificateRequest makes the client send a Certificate message, possibly
		// empty.
		if (certificateRequest != null)	{
			X509ExtendedKeyManager km = sslContext.getX509KeyManager();
			if (debugLog != null && Debug.isOn(strings[21])) {
				System.out.println(strings[93] + km.getClass().getName());
			}

			String[] typeStrings;
			// build set of certificate types we will accept, in order of preference.
			List<String> allowed = new ArrayList<String>(4);
			// Maps the requested certificate types to key-type strings for the key manager,
			// keeping the server's order and dropping repeats: a request of [64, 1, 1] on TLS 1.2
			// with EC support gives two entries, the EC one first. Types 3, 4 and unknown types
			// add nothing; type 64 adds nothing without EC support.
			for (int i = 0; i < certificateRequest.certificateTypes.length; i++) {
				String typeString;
				switch (certificateRequest.certificateTypes[i]) {
					case 1:
						typeString = strings[6];
						break;
					case 2:
						typeString = strings[99];
						break;
					case 64:
						if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
							typeString = CipherUtil.isEcSupported() ? strings[16] : null;
						} else  {
							typeString = CipherUtil.isEcSupported() ? strings[89] : null;
						}
						break;
					case 3:
					case 4:
					default:
						typeString = null;
						break;
				}
				if (typeString != null && !allowed.contains(typeString)) {
					allowed.add(typeString);
				}
			}

			int sz = allowed.size();
			String alias = null;
			// With no usable type no alias is asked for, so alias stays null and an empty or no
			// certificate is sent below.
			if (sz != 0) {
				typeStrings = allowed.toArray(new String[sz]);
				if(socketImpl != null) {
					alias = km.chooseClientAlias(typeStrings, certificateRequest.getPrincipals(), socketImpl);
				} else {
					alias = km.chooseEngineClientAlias(typeStrings, certificateRequest.getPrincipals(), engineImpl);
				}
			}

			if (alias != null) {
				X509Certificate[] certs = km.getCertificateChain(alias);
				if ((certs != null) && (certs.length != 0)) {
					chosenCertificateKey = certs[0].getPublicKey();
					// An EC client key on a curve that is not enabled is discarded, so no
					// certificate and no private key come from this alias.
					if (chosenCertificateKey instanceof ECPublicKey) {
						int curveId =
							NamedCurves.getCurveId(((ECPublicKey) chosenCertificateKey).getParams());
						if (!NamedCurves.isEnabled(curveId)) {
							chosenCertificateKey = null;
						}

						/*
                                                 * If we are using fixed ECDH,
                                                 * then check that the client
                                                 * curve matches the server
                                                 * certificate key
                                                 */
						if (chosenPrivateKeyType != 0) {
							if (serverPublicKey instanceof ECPublicKey && curveId !=
									NamedCurves.getCurveId(
									((ECPublicKey) serverPublicKey).getParams()) ) {
								chosenCertificateKey = null;
								sendAlert((byte) 40, strings[101]);
							}

							if (debugLog != null && Debug.isOn(strings[21])) {
								System.out.println(strings[96]);
							}
						}
					}
					// Only a surviving key leads to sending the chain; the private key is stored
					// for the CertificateVerify signature and the chain becomes the session's
					// local certificates.
					if (chosenCertificateKey != null) {
						spareCertificateMsg = new HandshakeMessages.CertificateMessage(certs);
						chosenPrivateKey = km.getPrivateKey(alias);
						session.setPrivateKey(chosenPrivateKey);
						session.setLocalCertificates(certs);
					}
				}
			}
			// Without a usable chain, SSL 3.0 and later send an empty Certificate message, while
			// older versions send alert 41 instead of a message.
			if (spareCertificateMsg == null) {
				if (protocolVersion.version >= ProtocolVersion.SSL30.version) {
					spareCertificateMsg = new HandshakeMessages.CertificateMessage(
						new X509Certificate[0]);
				} else {
					// no certificate available: tell the server with a warning alert
					sendAlert((byte) 41);
				}
			}
			if (spareCertificateMsg != null) {
				if (debugLog != null && Debug.isOn(strings[21])) {
					spareCertificateMsg.print(System.out);
				}
				spareCertificateMsg.send(handshakeOut);
			}
		}

		HandshakeMessages preMasterSecret = null;
		switch (keyExchange) {
			case K_RSA:
			case K_RSA_EXPORT:
				// RSA suites encrypt the pre-master secret to a server key, so a server without a
				// certificate cannot proceed.
				if (serverPublicKey == null) {
					throw new SSLProtocolException(strings[66]);
				}

				PublicKey encryptKey;
				// Plain RSA uses the certificate key unless a ServerKeyExchange arrived.
				// RSA_EXPORT uses an RSA certificate key of at most 512 bits directly; a 1024-bit
				// certificate key instead requires the ephemeral key, and fails if none was sent.
				if (keyExchange == CipherSuite.KeyExchange.K_RSA) {
					encryptKey = !serverKeyExchangeReceived
						? serverPublicKey : serverEphemeralKey;
				} else if ((serverPublicKey instanceof RSAPublicKey) &&
					(CipherUtil.getKeySize(serverPublicKey) <= 512)) {
					encryptKey = serverPublicKey;
				} else {
					if (serverEphemeralKey == null) {
						throw new SSLProtocolException(strings[91]);
					}
					encryptKey = serverEphemeralKey;
				}
				// clientVersion, the version offered in ClientHello, is passed rather than the
				// negotiated one, as the TLS pre-master secret format carries the client's offered
				// version.
				preMasterSecret = new RsaClientKeyExchangeData(protocolVersion, clientVersion, sslContext.getSecureRandom(), encryptKey);
				break;
			case K_DHE_RSA:
			case K_DHE_DSS:
			case K_DH_ANON:
				// A DHE or anonymous DH suite without a prior ServerKeyExchange has no group to
				// work in, so it fails here.
				if (dhKeyExchange == null) {
					throw new SSLProtocolException(strings[87]);
				}
				preMasterSecret = new DhClientKeyExchangeData(dhKeyExchange.getPublicValue());
				break;
			case K_ECDHE_RSA:
			case K_ECDHE_ECDSA:
			case K_ECDH_ANON:
				if (ecdhKeyExchange == null) {
					throw new SSLProtocolException(strings[98]);
				}
				preMasterSecret = new EcdhClientKeyExchangeData(ecdhKeyExchange.getPublicKey());
				break;
			case K_DH_RSA:
			case K_DH_DSS:
				// fixed Diffie-Hellman client, no exchange message
				preMasterSecret = new DhClientKeyExchangeData();
				break;
			case K_ECDH_ECDSA:
			case K_ECDH_RSA:
				if (serverPublicKey == null) {
					throw new SSLProtocolException(strings[66]);
				}
				if (!(serverPublicKey instanceof ECPublicKey)) {
					throw new SSLProtocolException(strings[94]);
				}
				// chosenPrivateKeyType stays 0 in this method, so fixed ECDH generates a new
				// client key on the server certificate's curve and sends that public key.
				if (chosenPrivateKeyType == 0) {
					ECParameterSpec params =
						((ECPublicKey) serverPublicKey).getParams();
					ecdhKeyExchange = new ECDHKeyExchange(params, sslContext.getSecureRandom());
					preMasterSecret = new EcdhClientKeyExchangeData(ecdhKeyExchange.getPublicKey());
				} else {
					ecdhKeyExchange = new ECDHKeyExchange(chosenPrivateKey, chosenCertificateKey);
					preMasterSecret = new EcdhClientKeyExchangeData();
				}
				break;
			case K_KRB5:
			case K_KRB5_EXPORT:
				// The host name serves as the server principal; without it a Kerberos ticket
				// cannot be requested. Ticket and Kerberos key are stored in the session.
				String serverPrincipal = getHost();
				if(serverPrincipal == null) {
                   throw new IOException(strings[88]);
                   }
				KerberosKeyExchange kerberosKE =
	                      new KerberosKeyExchange(serverPrincipal, getClientPrincipal(), getClientName(), protocolVersion, sslContext.getSecureRandom());
	                      session.setTicket(kerberosKE.getTicket());
	                      session.setKerberosKey(kerberosKE.getKerberosKey());
	             preMasterSecret = kerberosKE;
	             break;
			default:
				throw new RuntimeException(strings[100] + keyExchange);
		}

		if (debugLog != null && Debug.isOn(strings[21])) {
			preMasterSecret.print(System.out);
		}
		// The ClientKeyExchange is sent, added to the handshake hashes and flushed before the
		// secret is derived, so the hashes include it.
		preMasterSecret.send(handshakeOut);
		handshakeOut.updateHashes();
		handshakeOut.flush();

		// Set up the decrypted "pre-master" secret, for use in
		// computing the "master secret"
		SecretKey secret;
		// Derives the pre-master secret for the same key exchange chosen above, so the two
		// switches must list the same cases.
		switch (keyExchange) {
			case K_RSA:
			case K_RSA_EXPORT:
				secret = ((RsaClientKeyExchangeData) preMasterSecret).secretKey;
				break;
			case K_DHE_RSA:
			case K_DHE_DSS:
			case K_DH_ANON:
				// compute the premaster secret version of the key
				secret = dhKeyExchange.generateSecret(serverDhPublicValue, true);
				break;
			case K_ECDHE_RSA:
			case K_ECDHE_ECDSA:
			case K_ECDH_ANON:
				// client received the server public key in server key exchange
				secret = ecdhKeyExchange.generateSecret(serverEphemeralKey);
				break;
			case K_ECDH_ECDSA:
			case K_ECDH_RSA:
				// still use the server public key attached with the server certificate
				secret = ecdhKeyExchange.generateSecret(serverPublicKey);
				break;
			case K_KRB5:
			case K_KRB5_EXPORT:
				byte[] kerberosPremasterSecret = ((KerberosKeyExchange) preMasterSecret).getSecret();
				secret = new SecretKeySpec(kerberosPremasterSecret, strings[95]);
				break;
			default:
				throw new IOException(strings[90] + keyExchange);
		}

		// Installs the pre-master secret for master secret derivation; CertificateVerify below
		// reads session.getMasterSecret(), so this must come first.
		setSecretKey(secret, null);

		// Finish the handshake cluster
		HandshakeMessages.CertificateVerifyMessage	certificateVerify = null;

		// CertificateVerify is sent only when a client private key was chosen; with fixed ECDH (a
		// non-zero key type) the key exchange itself proves possession.
		if (chosenPrivateKey != null
			&& chosenPrivateKeyType == 0) {
			try {
				CertificateSelector certificateSelector = null;
				// On TLS 1.2 a certificate selector matching the private key's algorithm must be
				// found and must give a non-empty alias, which is recorded for signing.
				if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
					certificateSelector = CertificateSelector.select(selectionContext, chosenPrivateKey.getAlgorithm(),
							chosenPrivateKey);
					if (certificateSelector == null) {
						throw new SSLHandshakeException(strings[80]);
					}
					String certAlias = CertificateSelector.getAlias(certificateSelector);
					if (certAlias == null || certAlias.length() == 0) {
						throw new SSLHandshakeException(strings[97]);
					}
					securityParameters.setCertificateAlias(certAlias);
				}
				certificateVerify = new HandshakeMessages.CertificateVerifyMessage(protocolVersion, securityParameters,
							chosenPrivateKey, session.getMasterSecret(), sslContext.getSecureRandom(),
							certificateSelector);
			} catch (GeneralSecurityException e) {
				sendAlert((byte) 40, strings[92], e);
			}
			if (debugLog != null && Debug.isOn(strings[21])) {
				certificateVerify.print(System.out);
			}
			certificateVerify.send(handshakeOut);
			handshakeOut.updateHashes();
		} else {
			// Without a client signature, any alias from an earlier handshake is cleared on TLS
			// 1.2.
			if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
				securityParameters.setCertificateAlias(null);
			}
		}

		// Sent with false because on a full handshake the client's Finished comes before the
		// server's.
		sendFinished(false);
	}

     /*
      * Verify the server's finished message; a resumed session answers with its own.
      */
	private void processFinished(HandshakeMessages.FinishedMessage mesg)
		throws IOException
	{

		if (debugLog != null && Debug.isOn(strings[21])) {
			mesg.print(System.out);
		}

		boolean verify;
	        // Sender id 2 checks the server's Finished against the master secret and the handshake
	        // hash so far.
	        verify = mesg.verify(securityParameters, 2, session.getMasterSecret());

		// The raw Finished data is stored on the socket or engine whether or not it verified.
		if(socketImpl != null) {
			socketImpl.setPeerFinished(mesg.getFinishedData());
		} else {
			engineImpl.setPeerFinished(mesg.getFinishedData());
		}

		// A mismatch gets alert 47.
		if (!verify) {
	            sendAlert((byte) 47, strings[105] );
	        }

		// On resumption the server's Finished comes first, so the client answers with its own,
		// passing true.
		if (sessionResumed) {
			handshakeIn.reset();
		    sendFinished(true);
		}

		session.setLastAccessedTime(System.currentTimeMillis());

		// Only a new, still valid session goes into the client session cache keyed by host and
		// port; a resumed one is already there.
		if (!sessionResumed) {
			if (session.isValid()) {
				((SessionCache) sslContext.engineGetClientSessionContext()).put(session);

				if (debugLog != null && Debug.isOn(strings[51])) {
					System.out.println(strings[106] + session);
				}
			} else {
				if (debugLog != null && Debug.isOn(strings[51])) {
					System.out.println(strings[104] + session);
				}
			}
		}

	}

	private void sendFinished(boolean resumingSession)
    	throws IOException
   	{
    	// Sender id 1 builds the client's Finished from the master secret and the handshake hash.
    	HandshakeMessages.FinishedMessage mesg = new HandshakeMessages.FinishedMessage( protocolVersion,
        securityParameters, 1, session.getMasterSecret(), cipherSuite);
    	// The local Finished data is kept on the socket or engine together with the peer's.
    	if(socketImpl != null) {
			socketImpl.setLocalFinished(mesg.getFinishedData());
		} else {
			engineImpl.setLocalFinished(mesg.getFinishedData());
		}
    	sendHandshakeMessage(mesg, resumingSession);
    	// After the client's Finished the only acceptable server message is Finished (20).
    	handshakeStage = 19;
   	}

	/*
	 * Builds the ClientHello. A cached session for this host and port,
	 * if still usable, is offered for resumption; otherwise this is a
	 * full handshake.
	 */
	@Override
	HandshakeMessages createInitialMessage() throws SSLException {
		// Starts from the empty session's id, which stays in the hello unless a cached session
		// survives the checks below.
		SessionId sessionId = SSLSessionImpl.emptySession.getSessionId();
		CipherSuiteSelection cipherSuites = getEnabledCipherSuites();

		// Records the offered version; it may be replaced by the cached session's version further
		// down and is later passed to the RSA pre-master secret.
		clientVersion = protocolVersion;

		// The cached session is looked up by host and port, so only a session to the same endpoint
		// can be offered.
		session = ((SessionCache) sslContext.engineGetClientSessionContext()).get(getHost(), getPort());
		if (debugLog != null && Debug.isOn(strings[51])) {
			if (session != null) {
				System.out.println(strings[72] + session +
					(session.isValid() ? "" : strings[77]));
			} else {
				System.out.println(strings[74]);
			}
		}

		if(session != null) {
			// The cached chain is remembered even if the session then proves unusable, so
			// renegotiation can still compare server certificates.
			if ((!skipResumedCertCheck) && renegotiating) {
				try {
					resumedPeerCerts = (X509Certificate[]) session.getPeerCertificates();
				} catch (SSLPeerUnverifiedException ex) {
					// cached session is unverified, nothing to remember
				}
			}

		    if(!session.isValid()) {
		    	session = null;
		    }
		}
		if (session != null) {
			CipherSuite suite = session.getCipherSuite();
			// suiteVersion is the current protocol version, so the version check tests the active
			// version, not a version stored in the session.
			ProtocolVersion suiteVersion = protocolVersion;
			if (!isCipherSuiteSupported(suite)) {
				if (debugLog != null && Debug.isOn(strings[51])) {
					System.out.println(strings[70]);
				}
				session = null;
			}
			if (session != null) {
				if (!isVersionSupported(suiteVersion)) {
					if (debugLog != null && Debug.isOn(strings[51])) {
						System.out.println(strings[78]);
					}
					session = null;
				}
			}
			if (session != null) {
				if(debugLog != null && 
					(Debug.isOn(strings[21]) ||
						Debug.isOn(strings[51])))
				{
					System.out.println(strings[75] + session +
						strings[71] +
						getHandshakeInfo());
				}
				sessionId = session.getSessionId();
				clientVersion = suiteVersion;
				setProtocolVersion(suiteVersion);
			}
			// Without session creation only resumption is possible: a missing cached session
			// fails, otherwise the hello offers just the cached suite plus, on a first handshake,
			// the SCSV if it was enabled.
			if (sessionCreationEnabled == false) {
				if (session == null) {
					throw new SSLException(strings[79]);
				}
				List<CipherSuite> suites = new ArrayList<CipherSuite>(2);
				suites.add(suite);
				if(!renegotiating &&
						cipherSuites.contains(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV)) {
					suites.add(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV);
				}
				cipherSuites = new CipherSuiteSelection(suites);
			}
		}
		// Also covers the case where no session was cached at all.
		if (session == null && sessionCreationEnabled == false) {
			throw new SSLHandshakeException( strings[76] );
		}

		// During renegotiation the SCSV is removed, since renegotiation_info is sent as an
		// extension instead.
		if(renegotiating && cipherSuites.contains(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV)) {
			List<CipherSuite> newSuites = new ArrayList<CipherSuite>(cipherSuites.size() - 1);
			for(CipherSuite suite : cipherSuites.getSuites()) {
				if(suite != CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV) {
					newSuites.add(suite);
				}
			}
			cipherSuites = new CipherSuiteSelection(newSuites);
		}

		/*
		 * At least one of the offered suites must be usable.
		 */
		boolean match = false;
   		// At least one offered suite must be supported at the chosen version, or no ServerHello
   		// could be accepted.
   		for(CipherSuite suite : cipherSuites.getSuites()) {
			if (isCipherSuiteSupported(suite)) {
				match = true;
				break;
			}
		}
		if(match == false) {
			throw new SSLHandshakeException(strings[73]);
		}

		// curve modes 1 and 2 restrict the EC suites on offer
		if (ECOptions.curveMode == 1 ||
		    ECOptions.curveMode == 2) {
			// Under curve modes 1 and 2 the EC suites on offer are pruned before the hello is
			// built.
			cipherSuites.pruneEcSuites();
		}

		HandshakeMessages.ClientHelloMessage clientHelloMessage = new HandshakeMessages.ClientHelloMessage(
			sslContext.getSecureRandom(), clientVersion, sessionId, cipherSuites);

		// Renegotiation sends the socket's or engine's renegotiation info; a first handshake sends
		// an empty extension unless the SCSV already signals support.
		if (renegotiating) {
			if(socketImpl != null) {
				clientHelloMessage.extensions.add(new SecureRenegotiationInfo(socketImpl.getRenegotiationInfo()));
			} else {
				clientHelloMessage.extensions.add(new SecureRenegotiationInfo(engineImpl.getRenegotiationInfo()));
			}
		} else {
			if(!cipherSuites.contains(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV)) {
				clientHelloMessage.extensions.add(SecureRenegotiationInfo.EMPTY);
			}
		}

		// From TLS 1.2 the hello must carry signature algorithms, and an empty set ends the
		// handshake.
		if (clientVersion.version >= ProtocolVersion.TLS12.version) {
			Collection sa = getSupportedAlgorithms();
			if(sa.isEmpty()) {
				throw new SSLHandshakeException(strings[80]);
			}
			clientHelloMessage.setSupportedAlgorithms(sa);
		}
		// The client random is saved for signature checks on the ServerKeyExchange and for key
		// derivation.
		clientRandom = clientHelloMessage.random;
		return clientHelloMessage;
	}

	@Override
	void handleAlert(byte alertDescription)
			throws SSLProtocolException {
		String alertString = AlertDescription.getDescription(alertDescription);

		if (debugLog != null && Debug.isOn(strings[21])) {
			System.out.println(strings[83] + alertString);
		}
		// Any alert from the server, warning or fatal, ends the handshake with an
		// SSLProtocolException naming it.
		throw new SSLProtocolException(strings[82] + alertString);
	}

	/*
	 * Checks the server's certificate chain and records it in the session.
	 */
	private void processCertificate(HandshakeMessages.CertificateMessage mesg) throws IOException {
		if(debugLog != null && Debug.isOn(strings[21])) {
			mesg.print(System.out);
		}

		X509Certificate[] peerCerts = mesg.getCertificates();
		// An empty chain gets alert 42, the TLS bad_certificate code.
		if (peerCerts.length == 0) {
			sendAlert((byte) 42, strings[15]);
		}

		// On TLS 1.2 and later the chain is validated against the supported signature algorithms
		// and then the EC checks run; each failure becomes alert 42.
		if (protocolVersion.version >= ProtocolVersion.TLS12.version) {
			try {
				validateCertificateChain(peerCerts, getSupportedAlgorithms());
			} catch (CertificateException e) {
				sendAlert((byte) 42, strings[9]);
			}

			try {
				checkEcCurveConsistency(peerCerts);
			} catch (Exception e) {
				sendAlert((byte) 42, strings[2]);
			}

			// check each EC public key by itself
			try {
				checkEcPublicKeys(peerCerts);
			} catch (Exception e) {
				sendAlert((byte) 42, strings[19]);
			}
		}

		X509TrustManager tm = sslContext.getX509TrustManager();
		try {
			String keyExch;
			// An RSA_EXPORT server that sent no ServerKeyExchange uses its certificate key as for
			// plain RSA, so the trust manager is told the plain RSA key-exchange name.
			if (keyExchange == CipherSuite.KeyExchange.K_RSA_EXPORT) {
					if(serverKeyExchangeReceived) {
						keyExch = keyExchange.name;
					} else {
						keyExch = CipherSuite.KeyExchange.K_RSA.name;
					}
			} else {
				keyExch = keyExchange.name;
			}
			// Before TLS 1.2 the leaf's key algorithm and signature algorithm must suit the key
			// exchange; a mismatch gets alert 42. Both names are upper-cased with a fixed locale
			// so the comparison does not depend on the default locale.
			if (protocolVersion.version < ProtocolVersion.TLS12.version) {
				// sanity checks of the server certificate's key and signature algorithms
				String algorithm = peerCerts[0].getPublicKey().getAlgorithm().toUpperCase(Locale.ENGLISH);
				String sigAlg = peerCerts[0].getSigAlgName().toUpperCase(Locale.ENGLISH);
				if (keyExch.equals(strings[12]) || keyExch.equals(strings[5])) {
					if (!(algorithm.equals(strings[16]) ||
							sigAlg.contains(strings[22]))) {
						sendAlert((byte) 42, strings[14]);
					}
				} else if (keyExch.equals(strings[8])) {
					if (!(algorithm.equals(strings[16]) ||
							sigAlg.contains(strings[1]))) {
						sendAlert((byte) 42, strings[18]);
					}
				} else if (keyExch.equals(strings[11])) {
					if (!(algorithm.equals(strings[6]) || sigAlg.contains(strings[1]))) {
						sendAlert((byte) 42, strings[4]);
					}
				}
			}
			String endpointIdentificationAlgorithm = getEndpointAlgorithm();
			// Endpoint identification needs the wrapper's four-argument check with host and
			// algorithm; a plain trust manager cannot do it and is refused when an algorithm is
			// set.
			if(tm instanceof TrustManagerWrapper) {
				((TrustManagerWrapper) tm).checkServerTrusted(peerCerts == null ? null : peerCerts.clone(), keyExch, getHost(), endpointIdentificationAlgorithm);
			} else {
				if (endpointIdentificationAlgorithm != null) {
					throw new RuntimeException(strings[20]);
				}
				// A copy of the chain is passed so the trust manager cannot change the array later
				// stored in the session.
				tm.checkServerTrusted(peerCerts == null ? null : peerCerts.clone(), keyExch);
			}
		} catch(CertificateException e) {
			// The exception message picks the alert: certain texts give alert 45
			// (certificate_expired) or 44 (certificate_revoked), and alert 46
			// (certificate_unknown) is the fallback.
			String message = e.getMessage();
			if(message != null) {
				if(message.contains(strings[13]) ||
						message.contains(strings[7])) {
					sendAlert((byte) 45, e);
				}
				if(message.contains(strings[0])) {
					sendAlert((byte) 44, e);
				}
			}
			sendAlert((byte) 46, e);
		}

		// The fingerprint is a digest of the encoded leaf certificate. On a first handshake it is
		// stored; on renegotiation a stored hash must exist and match exactly, otherwise alert 40.
		if(checkFingerprint) {
			MessageDigest md5 = CipherUtil.getCertificateDigest();
			byte[] thisFP = null;
			try {
				thisFP = md5.digest(peerCerts[0].getEncoded());
			} catch(CertificateEncodingException e) {
				sendAlert((byte) 40, strings[17]);
			}
			if(renegotiating) {
				if(socketImpl != null) {
					if(socketImpl.getCertificateHash() == null || !MessageDigest.isEqual(socketImpl.getCertificateHash(), thisFP)) {
						sendAlert((byte) 40, strings[10]);
					}
				} else {
					if(engineImpl.getCertificateHash() == null || !MessageDigest.isEqual(engineImpl.getCertificateHash(), thisFP)) {
						sendAlert((byte) 40, strings[10]);
					}
				}
			} else {
				if(socketImpl != null) {
					socketImpl.setCertificateHash(thisFP);
				} else {
					engineImpl.setCertificateHash(thisFP);
				}
			}
		} else {
			// Without fingerprint checking, a renegotiation with a remembered cached chain needs
			// the new leaf to be the same certificate by isSameCertificate, or alert 42 follows.
			if ((!skipResumedCertCheck) && renegotiating &&
				(resumedPeerCerts != null) &&
				(!isSameCertificate(peerCerts[0],
				resumedPeerCerts[0]))) {
				sendAlert((byte) 42,
					strings[3]);
	        	    }
		}
		// Stored last, so case 11 of processMessage can read the server key from it.
		session.setPeerCertificates(peerCerts);
	}


   /**
    * Two certificates count as the same when they are equal, or failing that when their identities
    * match. Alternative-name type 7 is compared first, then type 2; the first type present in both
    * decides, even if the values differ. Only when neither type is shared do non-empty, equal
    * subjects with equal issuers count.
    */
   private static boolean isSameCertificate(X509Certificate cert1,
      X509Certificate cert2) {
      if (cert1.equals(cert2)) {
         return true;
      } else {

         /*
          * ... or check the end-point identity of both certificates ...
          */
         Object identity1, identity2;

         /* ... using RFC 822 name */
         identity1 = getAltNameValue(cert1, 7);
         identity2 = getAltNameValue(cert2, 7);
         if (identity1 != null && identity2 != null)
            return (identity1.equals(identity2));

         /* ... using DNS name */
         identity1 = getAltNameValue(cert1, 2);
         identity2 = getAltNameValue(cert2, 2);
         if (identity1 != null && identity2 != null)
            return (identity1.equals(identity2));

         /* ... using X.500 subject & issuer names */
         X500Principal subj1 = cert1.getSubjectX500Principal();
         X500Principal subj2 = cert2.getSubjectX500Principal();
         X500Principal issr1 = cert1.getIssuerX500Principal();
         X500Principal issr2 = cert2.getIssuerX500Principal();
         String subjName1 = subj1.getName();
         String subjName2 = subj2.getName();
         // Two empty subject names are not taken as a match.
         boolean sameSubject = !subjName1.isEmpty() &&
            !subjName2.isEmpty() &&     // consider empty names to be != 
            subj1.equals(subj2);
         if (sameSubject)
            return issr1.equals(issr2);
         return false;

      }
   }


   /**
    * Returns the value of the first subject alternative name of the given type, or null when the
    * certificate has none, none of that type, or its extension cannot be parsed.
    */
   private static Object getAltNameValue(X509Certificate cert, int altType) {
      Collection altNames;
      try {
         altNames = cert.getSubjectAlternativeNames();
      } catch(CertificateParsingException e) {
         if (debugLog != null && Debug.isOn(strings[21])) {
            System.out.println(strings[53]);
         }
         return null;
      }

      if (altNames != null) {
         // Each entry from getSubjectAlternativeNames is a two-element list of the Integer type
         // and the value.
         for (List altNameTypeAndValue : (Collection<List>) altNames) {
            if ( ((Integer) altNameTypeAndValue.get(0)).intValue() == altType )
               return altNameTypeAndValue.get(1);
         }
      }
      return null;
   }

	/**
	 * Returns true only when the ServerHello carries renegotiation_info with status 0; a missing
	 * extension returns false and the caller decides, while any other status gets alert 40.
	 */
	private boolean checkSecureRenegotiation(HandshakeMessages.ServerHelloMessage mesg)
				throws IOException
	{
		boolean secureNegotiation = false;
		SecureRenegotiationInfo renegotiationInfo = (SecureRenegotiationInfo) mesg.extensions.get(ExtensionType.SECURE_RENEGOTIATION);
		if (renegotiationInfo == null) {
			// fatal alert if wanting secure renegotiate.
			// handled by caller.
		} else {
			if (renegotiationInfo.status == 0) {
				secureNegotiation = true;
			} else {
				if(debugLog != null && Debug.isOn(strings[21])) {
					System.out.println(strings[54]);
				}
				sendAlert((byte) 40, strings[54]);
			}
		}

		return secureNegotiation;
	}

	/**
	 * Under certificate check modes 1 and 2 every EC key in the chain must have parameters for a
	 * curve NamedCurves accepts; non-EC keys pass, and a missing key throws.
	 */
	private void checkEcPublicKeys(X509Certificate[] certs) throws Exception {
		if (ECOptions.certificateCheck == 1 || 
				ECOptions.certificateCheck == 2) {
			// every EC key in the chain must have parameters of a valid named curve
			for (int j = 0; j < certs.length; j++) {
				PublicKey pk = certs[j].getPublicKey();
				if (pk == null) {
					throw new Exception(strings[85]);
				} else if (pk instanceof ECPublicKey) {
					ECParameterSpec params = ((ECPublicKey) pk).getParams();
					if (params == null) {
						throw new Exception(strings[84]);
					} else if (!NamedCurves.isValidCurve(NamedCurves.getCurveId(params))) {
						throw new Exception(strings[86]);
					}
				}
			}
		}
	}

	/**
	 * Under curve modes 1 and 2 every key in the chain must be EC with parameters; the leaf's
	 * curve must be supported and each other certificate must be on the same curve, so a chain
	 * whose CA is on a different curve from the leaf throws.
	 */
	private void checkEcCurveConsistency(X509Certificate[] certs) throws Exception {
		if (ECOptions.curveMode == 1 ||
				ECOptions.curveMode == 2) {
			int serverCurveId = -1;
			for (int i = 0; i < certs.length; i++) {
				PublicKey pk = certs[i].getPublicKey();
				if (pk == null) {
					throw new Exception(strings[109]);
				}
				if (!(pk instanceof ECPublicKey)) {
					throw new Exception(strings[109]);
				}
				ECParameterSpec params = ((ECPublicKey) pk).getParams();
				if (params == null) {
					throw new Exception(strings[109]);
				}
				int curveId = NamedCurves.getCurveId(params);
				if (i == 0) {
					serverCurveId = curveId;
					// the server certificate's curve must be supported
					if (!NamedCurves.isSupportedId(serverCurveId)) {
						throw new Exception(strings[107]);
					}
				} else {
					// the rest of the chain must match the server certificate's curve
					if(!NamedCurves.sameCurve(curveId, serverCurveId)){
						throw new Exception(strings[108]);
					}
				}
			}
		}
	}

	/**
	 * Arrays of two or more chars pass through unchanged; a single char is XORed with 0x7e (126),
	 * which decodeString then XORs with 126 again at offset 0, so it comes out unchanged.
	 */
	private static char[] decodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length >= 2) {
			return chars;
		}
		// a single char gets one extra XOR; an empty input never leaves this loop
		while (chars.length == 0) {
		}
		chars[0] ^= 0x7e;
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by its offset modulo 5, where offsets 0 and 4
	 * share the same key, then interns the result so equal texts share one String.
	 */
	private static String decodeString(char[] chars) {
		int decodeOffset = 0;
		do {
			int key;
			switch (decodeOffset % 5) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 119;
					break;
				case 2:
					key = 111;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 126;
					break;
			}
			chars[decodeOffset] ^= key;
			decodeOffset++;
		} while (decodeOffset < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Message texts and debug category names used throughout the class by index, filled once by
	 * the static block below.
	 */
	private static final String[] strings;

	static {
		// Each pass decodes scratch and stores it at decodeInitialOffset, then sets the next slot
		// and next case. The default case (decodeOperation -1) fills slot 0, case k fills slot k +
		// 1, and case 108 fills slot 109 and leaves the loop, so all 110 slots are set in order.
		String[] strs = new String[110];
		String[] target = strs;
		int decodeInitialOffset = 0;
		String scratch = "";
		int decodeOperation = -1;
		while (true) {
			char[] chars = decodeChars(scratch);
			String decoded = decodeString(chars);
			switch (decodeOperation) {
				case 0:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 2;
					scratch = "";
					decodeOperation = 1;
					continue;
				case 1:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 3;
					scratch = "";
					decodeOperation = 2;
					continue;
				case 2:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 4;
					scratch = "";
					decodeOperation = 3;
					continue;
				case 3:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 5;
					scratch = "";
					decodeOperation = 4;
					continue;
				case 4:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 6;
					scratch = "";
					decodeOperation = 5;
					continue;
				case 5:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 7;
					scratch = "";
					decodeOperation = 6;
					continue;
				case 6:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 8;
					scratch = "";
					decodeOperation = 7;
					continue;
				case 7:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 9;
					scratch = "";
					decodeOperation = 8;
					continue;
				case 8:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 10;
					scratch = "";
					decodeOperation = 9;
					continue;
				case 9:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 11;
					scratch = "";
					decodeOperation = 10;
					continue;
				case 10:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 12;
					scratch = "";
					decodeOperation = 11;
					continue;
				case 11:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 13;
					scratch = "";
					decodeOperation = 12;
					continue;
				case 12:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 14;
					scratch = "";
					decodeOperation = 13;
					continue;
				case 13:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 15;
					scratch = "";
					decodeOperation = 14;
					continue;
				case 14:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 16;
					scratch = "";
					decodeOperation = 15;
					continue;
				case 15:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 17;
					scratch = "";
					decodeOperation = 16;
					continue;
				case 16:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 18;
					scratch = "";
					decodeOperation = 17;
					continue;
				case 17:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 19;
					scratch = "";
					decodeOperation = 18;
					continue;
				case 18:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 20;
					scratch = "";
					decodeOperation = 19;
					continue;
				case 19:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 21;
					scratch = "";
					decodeOperation = 20;
					continue;
				case 20:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 22;
					scratch = "";
					decodeOperation = 21;
					continue;
				case 21:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 23;
					scratch = "";
					decodeOperation = 22;
					continue;
				case 22:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 24;
					scratch = "";
					decodeOperation = 23;
					continue;
				case 23:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 25;
					scratch = "";
					decodeOperation = 24;
					continue;
				case 24:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 26;
					scratch = "";
					decodeOperation = 25;
					continue;
				case 25:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 27;
					scratch = "";
					decodeOperation = 26;
					continue;
				case 26:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 28;
					scratch = "";
					decodeOperation = 27;
					continue;
				case 27:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 29;
					scratch = "";
					decodeOperation = 28;
					continue;
				case 28:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 30;
					scratch = "";
					decodeOperation = 29;
					continue;
				case 29:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 31;
					scratch = "";
					decodeOperation = 30;
					continue;
				case 30:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 32;
					scratch = "";
					decodeOperation = 31;
					continue;
				case 31:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 33;
					scratch = "";
					decodeOperation = 32;
					continue;
				case 32:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 34;
					scratch = "";
					decodeOperation = 33;
					continue;
				case 33:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 35;
					scratch = "";
					decodeOperation = 34;
					continue;
				case 34:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 36;
					scratch = "";
					decodeOperation = 35;
					continue;
				case 35:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 37;
					scratch = "";
					decodeOperation = 36;
					continue;
				case 36:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 38;
					scratch = "";
					decodeOperation = 37;
					continue;
				case 37:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 39;
					scratch = "";
					decodeOperation = 38;
					continue;
				case 38:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 40;
					scratch = "";
					decodeOperation = 39;
					continue;
				case 39:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 41;
					scratch = "";
					decodeOperation = 40;
					continue;
				case 40:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 42;
					scratch = "";
					decodeOperation = 41;
					continue;
				case 41:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 43;
					scratch = "";
					decodeOperation = 42;
					continue;
				case 42:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 44;
					scratch = "";
					decodeOperation = 43;
					continue;
				case 43:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 45;
					scratch = "";
					decodeOperation = 44;
					continue;
				case 44:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 46;
					scratch = "";
					decodeOperation = 45;
					continue;
				case 45:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 47;
					scratch = "";
					decodeOperation = 46;
					continue;
				case 46:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 48;
					scratch = "";
					decodeOperation = 47;
					continue;
				case 47:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 49;
					scratch = "";
					decodeOperation = 48;
					continue;
				case 48:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 50;
					scratch = "";
					decodeOperation = 49;
					continue;
				case 49:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 51;
					scratch = "";
					decodeOperation = 50;
					continue;
				case 50:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 52;
					scratch = "";
					decodeOperation = 51;
					continue;
				case 51:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 53;
					scratch = "";
					decodeOperation = 52;
					continue;
				case 52:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 54;
					scratch = "";
					decodeOperation = 53;
					continue;
				case 53:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 55;
					scratch = "";
					decodeOperation = 54;
					continue;
				case 54:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 56;
					scratch = "";
					decodeOperation = 55;
					continue;
				case 55:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 57;
					scratch = "";
					decodeOperation = 56;
					continue;
				case 56:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 58;
					scratch = "";
					decodeOperation = 57;
					continue;
				case 57:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 59;
					scratch = "";
					decodeOperation = 58;
					continue;
				case 58:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 60;
					scratch = "";
					decodeOperation = 59;
					continue;
				case 59:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 61;
					scratch = "";
					decodeOperation = 60;
					continue;
				case 60:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 62;
					scratch = "";
					decodeOperation = 61;
					continue;
				case 61:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 63;
					scratch = "";
					decodeOperation = 62;
					continue;
				case 62:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 64;
					scratch = "";
					decodeOperation = 63;
					continue;
				case 63:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 65;
					scratch = "";
					decodeOperation = 64;
					continue;
				case 64:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 66;
					scratch = "";
					decodeOperation = 65;
					continue;
				case 65:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 67;
					scratch = "";
					decodeOperation = 66;
					continue;
				case 66:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 68;
					scratch = "";
					decodeOperation = 67;
					continue;
				case 67:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 69;
					scratch = "";
					decodeOperation = 68;
					continue;
				case 68:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 70;
					scratch = "";
					decodeOperation = 69;
					continue;
				case 69:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 71;
					scratch = "";
					decodeOperation = 70;
					continue;
				case 70:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 72;
					scratch = "";
					decodeOperation = 71;
					continue;
				case 71:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 73;
					scratch = "";
					decodeOperation = 72;
					continue;
				case 72:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 74;
					scratch = "";
					decodeOperation = 73;
					continue;
				case 73:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 75;
					scratch = "";
					decodeOperation = 74;
					continue;
				case 74:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 76;
					scratch = "";
					decodeOperation = 75;
					continue;
				case 75:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 77;
					scratch = "";
					decodeOperation = 76;
					continue;
				case 76:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 78;
					scratch = "";
					decodeOperation = 77;
					continue;
				case 77:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 79;
					scratch = "";
					decodeOperation = 78;
					continue;
				case 78:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 80;
					scratch = "";
					decodeOperation = 79;
					continue;
				case 79:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 81;
					scratch = "";
					decodeOperation = 80;
					continue;
				case 80:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 82;
					scratch = "";
					decodeOperation = 81;
					continue;
				case 81:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 83;
					scratch = "";
					decodeOperation = 82;
					continue;
				case 82:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 84;
					scratch = "";
					decodeOperation = 83;
					continue;
				case 83:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 85;
					scratch = "";
					decodeOperation = 84;
					continue;
				case 84:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 86;
					scratch = "";
					decodeOperation = 85;
					continue;
				case 85:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 87;
					scratch = "";
					decodeOperation = 86;
					continue;
				case 86:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 88;
					scratch = "";
					decodeOperation = 87;
					continue;
				case 87:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 89;
					scratch = "";
					decodeOperation = 88;
					continue;
				case 88:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 90;
					scratch = "";
					decodeOperation = 89;
					continue;
				case 89:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 91;
					scratch = "";
					decodeOperation = 90;
					continue;
				case 90:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 92;
					scratch = "";
					decodeOperation = 91;
					continue;
				case 91:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 93;
					scratch = "";
					decodeOperation = 92;
					continue;
				case 92:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 94;
					scratch = "";
					decodeOperation = 93;
					continue;
				case 93:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 95;
					scratch = "";
					decodeOperation = 94;
					continue;
				case 94:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 96;
					scratch = "";
					decodeOperation = 95;
					continue;
				case 95:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 97;
					scratch = "";
					decodeOperation = 96;
					continue;
				case 96:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 98;
					scratch = "";
					decodeOperation = 97;
					continue;
				case 97:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 99;
					scratch = "";
					decodeOperation = 98;
					continue;
				case 98:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 100;
					scratch = "";
					decodeOperation = 99;
					continue;
				case 99:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 101;
					scratch = "";
					decodeOperation = 100;
					continue;
				case 100:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 102;
					scratch = "";
					decodeOperation = 101;
					continue;
				case 101:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 103;
					scratch = "";
					decodeOperation = 102;
					continue;
				case 102:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 104;
					scratch = "";
					decodeOperation = 103;
					continue;
				case 103:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 105;
					scratch = "";
					decodeOperation = 104;
					continue;
				case 104:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 106;
					scratch = "";
					decodeOperation = 105;
					continue;
				case 105:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 107;
					scratch = "";
					decodeOperation = 106;
					continue;
				case 106:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 108;
					scratch = "";
					decodeOperation = 107;
					continue;
				case 107:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 109;
					scratch = "";
					decodeOperation = 108;
					continue;
				// Last slot filled; this break leaves the switch and the one after it leaves the
				// loop.
				case 108:
					target[decodeInitialOffset] = decoded;
					break;
				default:
					target[decodeInitialOffset] = decoded;
					target = strs;
					decodeInitialOffset = 1;
					scratch = "";
					decodeOperation = 0;
					continue;
			}
			break;
		}
		strings = strs;
	}

	static {

		// The property is read inside doPrivileged so it works under a security manager regardless
		// of the caller's permissions; when unset it defaults to false.
		skipResumedCertCheck = (Boolean) AccessController.doPrivileged(
			new PrivilegedAction() {
				private static final String propertyName;

				static {
					char[] chars = "".toCharArray();
					int i = 0;
					do {
						int key;
						switch (i % 5) {
							case 0:
								key = 17;
								break;
							case 1:
								key = 117;
								break;
							case 2:
								key = 44;
								break;
							case 3:
								key = 42;
								break;
							default:
								key = 53;
								break;
						}
						chars[i] ^= key;
						i++;
					} while (i < chars.length);
					propertyName = new String(chars).intern();
				}

				public Object run() { 
					return Debug.getBooleanProperty(propertyName, false);
				}
			}
			);

		// With debugging on and fingerprint checking off, one of two messages is printed depending
		// on whether the resumed certificate check is skipped.
		if ((debugLog != null) &&
			Debug.isOn(strings[21]) && !checkFingerprint) {
			if (skipResumedCertCheck) {
	    		System.out.println(decodeString(decodeChars("")));
			} else {
	    		System.out.println(decodeString(decodeChars("")));
			}
		}
	}

}
