/*
 * Carries the signature_algorithms extension_data, either built from a scheme list through
 * SignatureScheme.encode or kept as received, and parses it back into the schemes this side knows.
 */
package com.ibm.jsse2;

import java.util.Collection;

/**
 * The signature_algorithms extension: the (hash, signature) pairs a peer accepts.
 */
final class SignatureAlgorithmsExtension extends HandshakeExtensionValue {

    private final byte[] value;

    SignatureAlgorithmsExtension(byte[] value) {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        this.value = value.clone();
    }

    SignatureAlgorithmsExtension(Collection<SignatureScheme> schemes) {
        this(SignatureScheme.encode(schemes));
    }

    /** The extension_data: a 16-bit length, then two bytes for each pair. */
    byte[] getValue() {
        return value.clone();
    }

    Collection<SignatureScheme> getSignatureAlgorithms() {
        // Pairs this side doesn't know are dropped, and the parser skips the two length bytes.
        return SignatureScheme.toSignatureSchemes(SignatureScheme.parseSignatureAlgorithms(value));
    }

    @Override
    byte[] getData() {
        return getValue();
    }
}
