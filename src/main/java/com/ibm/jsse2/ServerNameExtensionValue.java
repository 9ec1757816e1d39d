package com.ibm.jsse2;

import java.util.Collection;

/**
 * The signature_algorithms extension: the (hash, signature) pairs a peer accepts.
 */
final class ServerNameExtensionValue extends HandshakeExtensionValue {

    private final byte[] value;

    ServerNameExtensionValue(byte[] value) {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        this.value = value.clone();
    }

    ServerNameExtensionValue(Collection<CertificateSelector> schemes) {
        this(CertificateSelector.encode(schemes));
    }

    /** The extension_data: a 16-bit length, then two bytes for each pair. */
    byte[] getValue() {
        return value.clone();
    }

    Collection<CertificateSelector> getSignatureAlgorithms() {
        return CertificateSelector.toSignatureSchemes(CertificateSelector.parseSignatureAlgorithms(value));
    }

    @Override
    byte[] getData() {
        return getValue();
    }
}
