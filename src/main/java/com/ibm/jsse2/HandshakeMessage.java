/*
 * Defines the shape every handshake message shares: a type number, a writer for the body and a
 * trace line. The message classes of a TLS 1.0-1.2 handshake are nested inside it. Each class has
 * a constructor that builds a message to send and one that parses it from a HandshakeInStream
 * placed after the header; write() wraps send() with the type and length. Signed messages follow
 * readScheme(), so scheme ids appear on the wire only from TLS 1.2. Key exchange messages sign and
 * verify through CipherUtil over client random, server random and their parameters.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * A handshake message: its type, its body in TLS's wire form, and a line for the debug trace.
 * The messages of TLS 1.0-1.2 that the handshakers exchange are nested here.
 */
abstract class HandshakeMessage {

    /**
     * Written as the first byte of the header.
     */
    abstract int messageType();

    /** Writes the body. */
    abstract void send(HandshakeOutStream out) throws IOException;

    /** Writes the whole message: type, 24-bit length, body. */
    void write(HandshakeOutStream out) throws IOException {
        // The body goes to its own stream first, so its length is known before the header is
        // written; an empty body such as ServerHelloDone's yields the four bytes 0E 00 00 00.
        HandshakeOutStream body = new HandshakeOutStream();
        send(body);
        out.putInt8(messageType());
        out.putBytes24(body.toByteArray());
    }

    void print(PrintStream s) {
        // The default trace line; subclasses with useful fields print those instead.
        s.println("*** " + getClass().getSimpleName());
    }

    /** An unsigned big-endian integer without leading zero bytes. */
    static byte[] toBytes(BigInteger i) {
        // toByteArray puts a zero byte in front when the top bit is set, so 255 gives 00 FF and is
        // sent as FF. Zero stays a single zero byte, since the length check keeps at least one
        // byte.
        byte[] b = i.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            return java.util.Arrays.copyOfRange(b, 1, b.length);
        }
        return b;
    }

    /** Before TLS 1.2 a signature names no scheme; from TLS 1.2 it must be one of ours. */
    static SignatureScheme readScheme(HandshakeInStream in, ProtocolVersion pv,
                                          Collection<SignatureScheme> schemes) throws IOException {
        // Before TLS 1.2 nothing is read, so the stream stays at the signature's length.
        if (pv.v < ProtocolVersion.TLS12.v) {
            return null;
        }
        // Reads two bytes and looks them up among the given schemes; a scheme outside that set
        // ends the handshake.
        SignatureScheme s = SignatureScheme.find(schemes, in.getBytes(2));
        if (s == null) {
            throw new SSLHandshakeException("Signature algorithm not offered");
        }
        return s;
    }

    /** HelloRequest: an empty message. */
    static final class EmptyHandshakeMessage extends HandshakeMessage {

        EmptyHandshakeMessage() {
        }

        /**
         * The body is not read; any bytes in it are left in the stream.
         */
        EmptyHandshakeMessage(HandshakeInStream in) {
        }

        @Override
        int messageType() {
            return 0;
        }

        @Override
        void send(HandshakeOutStream out) {
        }
    }

    /**
     * ClientHello: version, 32-byte random, session id, the offered suites and compression
     * methods, then extensions.
     */
    static final class ClientHelloMessage extends HandshakeMessage {

        ProtocolVersion protocolVersion;
        HelloRandom clientRandom;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        /**
         * A single method, 0, when this side builds the hello.
         */
        byte[] compressionMethods = { 0 };
        final HelloExtensions extensions = new HelloExtensions();

        ClientHelloMessage(SecureRandom random, ProtocolVersion protocolVersion, SessionId sessionId,
                           CipherSuiteList cipherSuites) {
            this.protocolVersion = protocolVersion;
            this.clientRandom = new HelloRandom(random);
            this.sessionId = sessionId;
            this.cipherSuites = cipherSuites;
            // The curves extension is always added; signature_algorithms is added only from TLS
            // 1.2.
            extensions.addExtension(NamedCurves.DEFAULT);
            if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
                extensions.addExtension(new SignatureAlgorithmsExtension(SignatureScheme.getDefaultSignatureSchemes()));
            }
        }

        ClientHelloMessage(HandshakeInStream in, int length) throws IOException {
            // Fields are read in wire order, so these statements must stay in this order.
            protocolVersion = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            clientRandom = new HelloRandom(in);
            sessionId = new SessionId(in.getBytes8());
            HandshakeInStream suites = new HandshakeInStream(in.getBytes16());
            List<CipherSuite> l = new ArrayList<>();
            // Suites are two bytes each, and an odd trailing byte is left unread, so a 5-byte list
            // gives two suites. Unknown ids become unknown suites, which are never available.
            while (suites.available() > 1) {
                l.add(CipherSuite.valueOf(suites.getInt16()));
            }
            cipherSuites = new CipherSuiteList(l);
            // Every method the peer listed is kept as sent.
            compressionMethods = in.getBytes8();
            extensions.read(in);
        }

        CipherSuiteList getCipherSuites() {
            return cipherSuites;
        }

        void setCipherSuites(CipherSuiteList cipherSuites) {
            this.cipherSuites = cipherSuites;
        }

        @Override
        int messageType() {
            return 1;
        }

        @Override
        void send(HandshakeOutStream out) {
            out.putInt8(protocolVersion.major);
            out.putInt8(protocolVersion.minor);
            // Exactly 32 bytes of the random are written.
            out.write(clientRandom.randomBytes, 0, 32);
            out.putBytes8(sessionId.getId());
            // The suite list's length is counted in bytes, two per suite, so three suites give 6.
            out.putInt16(2 * cipherSuites.size());
            for (CipherSuite cs : cipherSuites) {
                out.putInt16(cs.id);
            }
            out.putBytes8(compressionMethods);
            extensions.send(out);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ClientHello, " + protocolVersion + ", session " + sessionId + ", " + cipherSuites
                      + ", extensions " + extensions);
        }
    }

    /**
     * ServerHello: the version, random and session the server chose, with its one suite and one
     * compression method, then extensions.
     */
    static final class ServerHelloMessage extends HandshakeMessage {

        ProtocolVersion serverVersion;
        HelloRandom serverRandom;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compressionMethod;
        final HelloExtensions extensions = new HelloExtensions();

        ServerHelloMessage() {
        }

        ServerHelloMessage(HandshakeInStream in, int length) throws IOException {
            serverVersion = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            serverRandom = new HelloRandom(in);
            sessionId = new SessionId(in.getBytes8());
            // An id not in the table yields an unknown suite rather than an error here.
            cipherSuite = CipherSuite.valueOf(in.getInt16());
            compressionMethod = (byte) in.getInt8();
            extensions.read(in);
        }

        @Override
        int messageType() {
            return 2;
        }

        @Override
        void send(HandshakeOutStream out) {
            out.putInt8(serverVersion.major);
            out.putInt8(serverVersion.minor);
            out.write(serverRandom.randomBytes, 0, 32);
            out.putBytes8(sessionId.getId());
            out.putInt16(cipherSuite.id);
            out.putInt8(compressionMethod);
            extensions.send(out);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ServerHello, " + serverVersion + ", session " + sessionId + ", " + cipherSuite
                      + ", extensions " + extensions);
        }
    }

    static final class CertificateMessage extends HandshakeMessage {

        private final X509Certificate[] chain;

        CertificateMessage(X509Certificate[] chain) {
            // Cloned, so later changes to the caller's array do not change what is sent.
            this.chain = chain.clone();
        }

        CertificateMessage(HandshakeInStream in) throws IOException {
            // The list has a 24-bit total length and each certificate its own 24-bit length; an
            // empty list gives an empty chain.
            HandshakeInStream list = new HandshakeInStream(in.getBytes24());
            List<X509Certificate> l = new ArrayList<>();
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                while (list.available() > 0) {
                    l.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(list.getBytes24())));
                }
            } catch (CertificateException e) {
                // One certificate that fails to parse rejects the whole message.
                throw (IOException) new SSLProtocolException("Bad certificate").initCause(e);
            }
            chain = l.toArray(new X509Certificate[0]);
        }

        X509Certificate[] getCertificates() {
            // Returns a copy of the array; the certificate objects themselves are shared.
            return chain.clone();
        }

        @Override
        int messageType() {
            return 11;
        }

        @Override
        void send(HandshakeOutStream out) throws IOException {
            HandshakeOutStream list = new HandshakeOutStream();
            try {
                for (X509Certificate c : chain) {
                    // Certificates are written in chain order, each as its DER encoding.
                    list.putBytes24(c.getEncoded());
                }
            } catch (CertificateException e) {
                throw new IOException(e);
            }
            out.putBytes24(list.toByteArray());
        }

        @Override
        void print(PrintStream s) {
            // The subject shown is that of the first certificate, if there is one.
            s.println("*** Certificate, " + chain.length + " certificate(s)"
                      + (chain.length > 0 ? ", " + chain[0].getSubjectX500Principal() : ""));
        }
    }

    /** ServerKeyExchange: the server's key parameters, and its signature over them unless anonymous. */
    abstract static class KeyExchangeMessage extends HandshakeMessage {

        /**
         * Set only when signing for TLS 1.2; null means send() writes no scheme bytes.
         */
        private byte[] schemeId;
        /**
         * Null for an anonymous exchange, which send() then writes as parameters alone.
         */
        byte[] signature;

        /** The parameters as sent, which the signature covers after the two randoms. */
        abstract byte[] params();

        /** Signs the parameters; before TLS 1.2 the scheme is not used. */
        void sign(PrivateKey key, SignatureScheme scheme, ProtocolVersion pv, SecureRandom random,
                  byte[] clientRandom, byte[] serverRandom) throws GeneralSecurityException {
            // Before TLS 1.2 the scheme is dropped, so CipherUtil falls back to the key's legacy
            // signature.
            SignatureScheme s = pv.v >= ProtocolVersion.TLS12.v ? scheme : null;
            schemeId = s == null ? null : s.getId();
            // The signed input is client random, server random, then the parameters; verify()
            // feeds the same order.
            signature = CipherUtil.sign(key, s, random, clientRandom, serverRandom, params());
        }

        /** Reads the signature that follows the parameters and checks it with the server's key. */
        void verify(HandshakeInStream in, PublicKey serverKey, Collection<SignatureScheme> localSignAlgorithms,
                    ProtocolVersion pv, byte[] clientRandom, byte[] serverRandom)
                throws IOException, GeneralSecurityException {
            // Reads the scheme (TLS 1.2 only) and then a 16-bit signature, both from just after
            // the parameters.
            SignatureScheme s = readScheme(in, pv, localSignAlgorithms);
            signature = in.getBytes16();
            // A false result becomes SignatureException; a provider failure propagates as
            // GeneralSecurityException.
            if (!CipherUtil.verify(serverKey, s, signature, clientRandom, serverRandom, params())) {
                throw new SignatureException("Server's key exchange is not signed by its key");
            }
        }

        @Override
        int messageType() {
            return 12;
        }

        @Override
        void send(HandshakeOutStream out) {
            byte[] p = params();
            out.write(p, 0, p.length);
            // An anonymous message ends after the parameters.
            if (signature != null) {
                if (schemeId != null) {
                    out.write(schemeId, 0, 2);
                }
                out.putBytes16(signature);
            }
        }
    }

    /** The server's DH parameters and public value, signed unless anonymous. */
    static class DhServerKeyExchangeMessage extends KeyExchangeMessage {

        private final BigInteger prime;
        private final BigInteger generator;
        private final BigInteger publicValue;

        /**
         * Builds the unsigned form; signature stays null.
         */
        DhServerKeyExchangeMessage(DHKeyExchange dh, ProtocolVersion pv) {
            prime = dh.getPrime();
            generator = dh.getGenerator();
            publicValue = dh.getPublicValue();
        }

        DhServerKeyExchangeMessage(DHKeyExchange dh, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
                                   SecureRandom random, SignatureScheme scheme, ProtocolVersion pv)
                throws GeneralSecurityException {
            this(dh, pv);
            // Signs only after the fields are set, since params() reads them.
            sign(key, scheme, pv, random, clientRandom, serverRandom);
        }

        DhServerKeyExchangeMessage(HandshakeInStream in, ProtocolVersion pv, int keyLimit)
                throws IOException, GeneralSecurityException {
            // Prime, generator and public value come in this order, as three unsigned numbers with
            // 16-bit lengths.
            prime = new BigInteger(1, in.getBytes16());
            generator = new BigInteger(1, in.getBytes16());
            publicValue = new BigInteger(1, in.getBytes16());
        }

        DhServerKeyExchangeMessage(HandshakeInStream in, PublicKey serverKey, byte[] clientRandom, byte[] serverRandom,
                                   int length, Collection<SignatureScheme> localSignAlgorithms,
                                   ProtocolVersion pv, int keyLimit) throws IOException, GeneralSecurityException {
            this(in, pv, keyLimit);
            // The signature follows the three values in the same stream, so they must be read
            // first.
            verify(in, serverKey, localSignAlgorithms, pv, clientRandom, serverRandom);
        }

        @Override
        byte[] params() {
            HandshakeOutStream out = new HandshakeOutStream();
            // Encoded with toBytes, so no leading zero bytes are written.
            out.putBytes16(toBytes(prime));
            out.putBytes16(toBytes(generator));
            out.putBytes16(toBytes(publicValue));
            return out.toByteArray();
        }

        BigInteger getPrime() {
            return prime;
        }

        BigInteger getGenerator() {
            return generator;
        }

        BigInteger getPublicValue() {
            return publicValue;
        }

        @Override
        void print(PrintStream s) {
            // The bit length of the prime is the size shown in the trace.
            s.println("*** ServerKeyExchange, DH " + prime.bitLength() + " bits" + (signature == null ? ", anonymous" : ""));
        }
    }

    /** The server's ECDH curve and public point, signed unless anonymous. */
    static class EcdhServerKeyExchangeMessage extends KeyExchangeMessage {

        private final int curveId;
        private final byte[] point;
        private final ECPublicKey publicKey;

        EcdhServerKeyExchangeMessage(ECDHKeyExchange ec, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
                                     SecureRandom random, SignatureScheme scheme, ProtocolVersion pv)
                throws GeneralSecurityException {
            publicKey = ec.getPublicKey();
            // The curve id is looked up from the key's parameters by NamedCurves.
            curveId = NamedCurves.getCurveId(publicKey.getParams());
            point = ECDHKeyExchange.encodePoint(publicKey);
            // A null signing key leaves the message unsigned, for anonymous ECDH.
            if (key != null) {
                sign(key, scheme, pv, random, clientRandom, serverRandom);
            }
        }

        EcdhServerKeyExchangeMessage(HandshakeInStream in, PublicKey serverKey, byte[] clientRandom,
                                     byte[] serverRandom, Collection<SignatureScheme> localSignAlgorithms,
                                     ProtocolVersion pv) throws IOException, GeneralSecurityException {
            // The first byte is the curve type; only 3 is read here, and the 16-bit curve id
            // follows it.
            if (in.getInt8() != 3) {
                throw new SSLHandshakeException("Only named curves are supported");
            }
            curveId = in.getInt16();
            point = in.getBytes8();
            // The curve is checked before the point is decoded, because decoding needs that
            // curve's parameters.
            if (!NamedCurves.isSupported(curveId)) {
                throw new SSLHandshakeException("Unsupported curve " + curveId);
            }
            publicKey = ECDHKeyExchange.decodePoint(point, NamedCurves.paramsOf(curveId));
            // A null server key means an anonymous suite, so no signature is read.
            if (serverKey != null) {
                verify(in, serverKey, localSignAlgorithms, pv, clientRandom, serverRandom);
            }
        }

        @Override
        byte[] params() {
            HandshakeOutStream out = new HandshakeOutStream();
            // Rebuilds the curve type, id and point bytes in wire order; the signature covers
            // these bytes.
            out.putInt8(3);
            out.putInt16(curveId);
            out.putBytes8(point);
            return out.toByteArray();
        }

        ECPublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ServerKeyExchange, ECDH " + NamedCurves.nameOf(curveId) + (signature == null ? ", anonymous" : ""));
        }
    }

    /** The server's temporary RSA key, signed by its certificate's key. */
    static final class RsaServerKeyExchangeMessage extends KeyExchangeMessage {

        private final RSAPublicKey publicKey;

        RsaServerKeyExchangeMessage(PublicKey ephemeralKey, PrivateKey signingKey, HelloRandom clientRandom,
                                    HelloRandom serverRandom, SecureRandom random) throws GeneralSecurityException {
            publicKey = (RSAPublicKey) ephemeralKey;
            // Always signed as in TLS 1.0, with no scheme; for an RSA signing key that means MD5
            // and SHA-1 of the randoms and parameters.
            sign(signingKey, null, ProtocolVersion.TLS10, random, clientRandom.randomBytes, serverRandom.randomBytes);
        }

        /**
         * Parses the key and signature but does not check the signature; callers must call
         * verifySignature() before using the key.
         */
        RsaServerKeyExchangeMessage(HandshakeInStream in, PublicKey serverKey) throws IOException, GeneralSecurityException {
            BigInteger modulus = new BigInteger(1, in.getBytes16());
            BigInteger exponent = new BigInteger(1, in.getBytes16());
            publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
            // The signature is read with no scheme bytes before it.
            signature = in.getBytes16();
        }

        @Override
        byte[] params() {
            HandshakeOutStream out = new HandshakeOutStream();
            out.putBytes16(toBytes(publicKey.getModulus()));
            out.putBytes16(toBytes(publicKey.getPublicExponent()));
            return out.toByteArray();
        }

        boolean verifySignature(PublicKey serverKey, HelloRandom clientRandom, HelloRandom serverRandom)
                throws GeneralSecurityException {
            // Uses the legacy signature of the server key, over the same randoms and parameters
            // that sign() covered.
            return CipherUtil.verify(serverKey, null, signature, clientRandom.randomBytes, serverRandom.randomBytes, params());
        }

        PublicKey getPublicKey() {
            return publicKey;
        }
    }

    static final class CertificateRequestMessage extends HandshakeMessage {

        final byte[] types;
        final HashAndSignatureAlgorithms supportedAlgorithms;
        private final List<byte[]> authorities = new ArrayList<>();
        private final ProtocolVersion protocolVersion;

        CertificateRequestMessage(HandshakeInStream in, ProtocolVersion pv) throws IOException {
            protocolVersion = pv;
            types = in.getBytes8();
            // From TLS 1.2 a signature-algorithm list follows the types.
            if (pv.v >= ProtocolVersion.TLS12.v) {
                byte[] list = in.getBytes16();
                HandshakeOutStream value = new HandshakeOutStream();
                // Puts the 16-bit length back in front of the list, so parseSignatureAlgorithms
                // gets the same form as extension data.
                value.putBytes16(list);
                supportedAlgorithms = SignatureScheme.parseSignatureAlgorithms(value.toByteArray());
            } else {
                // Before TLS 1.2 the algorithm list is empty.
                supportedAlgorithms = new HashAndSignatureAlgorithms(new int[0]);
            }
            HandshakeInStream names = new HandshakeInStream(in.getBytes16());
            while (names.available() > 0) {
                // Each authority is a distinguished name with a 16-bit length, kept raw;
                // getAuthorities parses them.
                authorities.add(names.getBytes16());
            }
        }

        CertificateRequestMessage(X509Certificate[] acceptedIssuers, CipherSuite.KeyExchange keyExchange,
                                  Collection<SignatureScheme> signatureSchemes, ProtocolVersion pv) {
            protocolVersion = pv;
            // These three type codes are always sent, whatever the key exchange.
            types = new byte[] { 1, 2, 64 };
            // Encoded and then parsed, so the list sent goes through the same form as a received
            // one.
            supportedAlgorithms = SignatureScheme.parseSignatureAlgorithms(SignatureScheme.encode(signatureSchemes));
            for (X509Certificate c : acceptedIssuers) {
                // The subject of each accepted issuer becomes an authority, in array order.
                authorities.add(c.getSubjectX500Principal().getEncoded());
            }
        }

        X500Principal[] getAuthorities() throws IOException {
            X500Principal[] p = new X500Principal[authorities.size()];
            try {
                for (int i = 0; i < p.length; i++) {
                    // One malformed name fails the whole call.
                    p[i] = new X500Principal(authorities.get(i));
                }
            } catch (IllegalArgumentException e) {
                throw (IOException) new SSLProtocolException("Bad certificate authority").initCause(e);
            }
            return p;
        }

        @Override
        int messageType() {
            return 13;
        }

        @Override
        void send(HandshakeOutStream out) {
            out.putBytes8(types);
            if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
                // Written only from TLS 1.2, matching the reading constructor, which expects the
                // list there.
                byte[] b = SignatureScheme.encode(SignatureScheme.toSignatureSchemes(supportedAlgorithms));
                out.write(b, 0, b.length);
            }
            HandshakeOutStream names = new HandshakeOutStream();
            for (byte[] a : authorities) {
                names.putBytes16(a);
            }
            // The authority list gets a 16-bit total length; no issuers gives a list of length 0.
            out.putBytes16(names.toByteArray());
        }
    }

    /**
     * ServerHelloDone: an empty body.
     */
    static final class ServerHelloDoneMessage extends HandshakeMessage {

        ServerHelloDoneMessage() {
        }

        /**
         * The body is not read.
         */
        ServerHelloDoneMessage(HandshakeInStream in) {
        }

        @Override
        int messageType() {
            return 14;
        }

        @Override
        void send(HandshakeOutStream out) {
        }
    }

    /** The client's signature over the handshake so far, with its certificate's key. */
    static final class CertificateVerifyMessage extends HandshakeMessage {

        private final SignatureScheme scheme;
        private final byte[] signature;

        CertificateVerifyMessage(ProtocolVersion pv, HandshakeHash handshakeHashes, PrivateKey key, SecretKey masterSecret,
                                 SecureRandom random, SignatureScheme scheme) throws GeneralSecurityException {
            // Before TLS 1.2 the scheme is dropped, so the signature takes the key's legacy form.
            this.scheme = pv.v >= ProtocolVersion.TLS12.v ? scheme : null;
            // Signs the raw transcript so far; for legacy RSA, CipherUtil hashes it with MD5 and
            // SHA-1 first.
            signature = CipherUtil.sign(key, this.scheme, random, handshakeHashes.getHandshakeHash());
        }

        CertificateVerifyMessage(HandshakeInStream in, Collection<SignatureScheme> schemes, ProtocolVersion pv)
                throws IOException {
            // The scheme must be among schemes; the signature with its 16-bit length follows.
            scheme = readScheme(in, pv, schemes);
            signature = in.getBytes16();
        }

        boolean verify(ProtocolVersion pv, HandshakeHash handshakeHashes, PublicKey key, SecretKey masterSecret)
                throws GeneralSecurityException {
            // Fresh digests are taken on each call, since verifyWithDigests completes them.
            return verifyWithDigests(pv, handshakeHashes.getSha1(), handshakeHashes.getMd5(),
                                     handshakeHashes.getHandshakeHash(), key, masterSecret);
        }

        /** Before TLS 1.2 the signature is over the given MD5 and SHA-1; from 1.2 over the messages. */
        boolean verifyWithDigests(ProtocolVersion pv, MessageDigest sha1, MessageDigest md5, byte[] handshakeMessages,
                                  PublicKey key, SecretKey masterSecret) throws GeneralSecurityException {
            if (scheme != null) {
                return CipherUtil.verify(key, scheme, signature, handshakeMessages);
            }
            String alg = key.getAlgorithm();
            // The legacy path is a NONE signature over precomputed digests. RSA gets MD5 then
            // SHA-1 (36 bytes); DSA, and any other algorithm treated as ECDSA, get only the 20
            // bytes of SHA-1.
            Signature s = Signature.getInstance(alg.equals("RSA") ? "NONEwithRSA" : alg.equals("DSA") ? "NONEwithDSA" : "NONEwithECDSA");
            s.initVerify(key);
            if (alg.equals("RSA")) {
                // digest() completes and resets each digest, so the objects passed in no longer
                // hold the transcript afterwards.
                s.update(md5.digest());
            }
            s.update(sha1.digest());
            return s.verify(signature);
        }

        @Override
        int messageType() {
            return 15;
        }

        @Override
        void send(HandshakeOutStream out) {
            if (scheme != null) {
                // A scheme id is written only when one was kept, that is, from TLS 1.2.
                out.write(scheme.getId(), 0, 2);
            }
            out.putBytes16(signature);
        }
    }

    /** Finished: the PRF of the master secret over the handshake hash; sender 1 is the client, 2 the server. */
    static final class FinishedMessage extends HandshakeMessage {

        private final ProtocolVersion protocolVersion;
        private final CipherSuite cipherSuite;
        private final byte[] verifyData;

        FinishedMessage(ProtocolVersion pv, HandshakeInStream in, CipherSuite cipherSuite) throws IOException {
            this.protocolVersion = pv;
            this.cipherSuite = cipherSuite;
            // Exactly 12 bytes of verify data: a shorter body fails, and extra bytes are not read.
            verifyData = in.getBytes(12);
        }

        FinishedMessage(ProtocolVersion pv, HandshakeHash handshakeHashes, int sender, SecretKey masterSecret,
                        CipherSuite cipherSuite) {
            this.protocolVersion = pv;
            this.cipherSuite = cipherSuite;
            // The transcript must hold the messages up to, but not including, this Finished.
            verifyData = compute(handshakeHashes, sender, masterSecret);
        }

        private byte[] compute(HandshakeHash handshakeHashes, int sender, SecretKey masterSecret) {
            byte[] hash;
            if (protocolVersion.v >= ProtocolVersion.TLS12.v) {
                // TLS 1.2 hashes the transcript with the digest of the suite's PRF, which is
                // SHA-256 for every suite here.
                hash = handshakeHashes.digest(cipherSuite.prf.name).digest();
            } else {
                // Before TLS 1.2 the seed is MD5 followed by SHA-1 of the transcript, 36 bytes in
                // all.
                hash = SecureRenegotiationInfo.concat(handshakeHashes.getMd5().digest(), handshakeHashes.getSha1().digest());
            }
            // Any sender other than 1 is labelled as the server.
            return CipherUtil.prf(protocolVersion, masterSecret.getEncoded(),
                                  sender == 1 ? "client finished" : "server finished", hash, 12);
        }

        boolean verify(HandshakeHash handshakeHashes, int sender, SecretKey masterSecret) {
            // Recomputes from the current transcript, so it must run before the received Finished
            // is added to the hash.
            return MessageDigest.isEqual(verifyData, compute(handshakeHashes, sender, masterSecret));
        }

        byte[] getVerifyData() {
            // Returns a copy, which the connection can keep as verify data for secure
            // renegotiation.
            return verifyData.clone();
        }

        @Override
        int messageType() {
            return 20;
        }

        @Override
        void send(HandshakeOutStream out) {
            out.write(verifyData, 0, verifyData.length);
        }
    }
}
