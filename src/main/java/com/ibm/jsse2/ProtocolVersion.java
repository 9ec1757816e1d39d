/*
 * Represents a TLS version. The three supported versions are singletons, and valueOf returns those
 * same objects whether looked up by wire bytes or by name, so supported versions can be compared
 * by reference. A wire number that isn't supported yields a fresh object, which is never added to
 * SUPPORTED.
 */
package com.ibm.jsse2;

/**
 * A TLS protocol version: its wire number (major << 8 | minor) and its standard name.
 */
final class ProtocolVersion {

    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");
    static final ProtocolVersion DEFAULT = TLS12;
    static final ProtocolVersion[] SUPPORTED = { TLS10, TLS11, TLS12 };

    final int v;
    final byte major;
    final byte minor;
    final String name;

    private ProtocolVersion(int v, String name) {
        this.v = v;
        // Splits the wire number: 0x0303 gives major 3 and minor 3.
        this.major = (byte) (v >>> 8);
        this.minor = (byte) v;
        this.name = name;
    }

    static ProtocolVersion valueOf(int major, int minor) {
        // Masking turns sign-extended bytes back into 0 to 255. valueOf(3, 3) gives 0x0303 and
        // returns TLS12; valueOf(3, 4) gives a new object named "Unknown-3.4".
        int v = ((major & 0xff) << 8) | (minor & 0xff);
        for (ProtocolVersion pv : SUPPORTED) {
            if (pv.v == v) {
                return pv;
            }
        }
        return new ProtocolVersion(v, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
    }

    static ProtocolVersion valueOf(String name) {
        for (ProtocolVersion pv : SUPPORTED) {
            if (pv.name.equals(name)) {
                return pv;
            }
        }
        // Only the three names in SUPPORTED are accepted; anything else, null included, throws.
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
