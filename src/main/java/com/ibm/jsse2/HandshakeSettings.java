/*
 * Reduces the enabled protocol names to the lowest and highest version, compared by v, and keeps a
 * copy of the names for exact-name lookups.
 */
package com.ibm.jsse2;

/**
 * The protocol versions a connection has enabled, handed to its handshakers.
 */
final class HandshakeSettings {

    final ProtocolVersion minVersion;
    final ProtocolVersion maxVersion;
    private final String[] names;

    HandshakeSettings(String[] protocols) {
        ProtocolVersion min = null;
        ProtocolVersion max = null;
        for (String p : protocols) {
            ProtocolVersion pv = ProtocolVersion.valueOf(p);
            if (min == null || pv.v < min.v) {
                min = pv;
            }
            if (max == null || pv.v > max.v) {
                max = pv;
            }
        }
        // Only an empty array leaves min null, since every parsed name sets both min and max.
        if (min == null) {
            throw new IllegalArgumentException("No protocol enabled");
        }
        this.minVersion = min;
        this.maxVersion = max;
        // Copying here and in getNames means no caller can change the enabled names afterwards.
        this.names = protocols.clone();
    }

    boolean isEnabled(ProtocolVersion pv) {
        for (String name : names) {
            if (name.equals(pv.name)) {
                return true;
            }
        }
        return false;
    }

    String[] getNames() {
        return names.clone();
    }
}
