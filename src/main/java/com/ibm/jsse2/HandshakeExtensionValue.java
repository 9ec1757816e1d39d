/*
 * Base of hello extensions: a type plus the bytes of its extension_data. read() picks a parser by
 * type and keeps every other type as raw bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * A hello extension: its type and its extension_data.
 */
abstract class HandshakeExtensionValue {

    final ExtensionType type;

    HandshakeExtensionValue(ExtensionType type) {
        this.type = type;
    }

    /** The extension_data, as sent. */
    abstract byte[] getData();

    /** The extension a peer sent, as the class of its type, or kept as it came. */
    static HandshakeExtensionValue read(ExtensionType type, byte[] data) throws IOException {
        // Comparison is by identity, which works because ExtensionType.valueOf returns the shared
        // constants for these ids.
        if (type == ExtensionType.RENEGOTIATION_INFO) {
            return SecureRenegotiationInfo.read(data);
        } else if (type == ExtensionType.ELLIPTIC_CURVES) {
            return NamedCurves.read(data);
        } else if (type == ExtensionType.SIGNATURE_ALGORITHMS) {
            return new SignatureAlgorithmsExtension(data);
        }
        return new HandshakeExtensionValue(type) {
            @Override
            byte[] getData() {
                // The captured bytes are cloned on every call, so callers of getData cannot change
                // what later calls return.
                return data.clone();
            }
        };
    }

    @Override
    public String toString() {
        // Calls getData(), so each trace line builds the data once.
        return type + " (" + getData().length + " bytes)";
    }
}
