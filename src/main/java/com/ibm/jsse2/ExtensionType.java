/*
 * Maps extension ids to types. The listed ids resolve to shared constants, and any other id gets a
 * new instance named after its number.
 */
package com.ibm.jsse2;

/**
 * The type of a hello extension. The known types are single instances; others are kept by id.
 */
final class ExtensionType {

    static final ExtensionType SERVER_NAME = new ExtensionType(0, "server_name");
    static final ExtensionType MAX_FRAGMENT_LENGTH = new ExtensionType(1, "max_fragment_length");
    static final ExtensionType ELLIPTIC_CURVES = new ExtensionType(10, "elliptic_curves");
    static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(13, "signature_algorithms");
    static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    private static final ExtensionType[] KNOWN = {
        SERVER_NAME, MAX_FRAGMENT_LENGTH, ELLIPTIC_CURVES, SIGNATURE_ALGORITHMS, RENEGOTIATION_INFO
    };

    final int id;
    final String name;

    private ExtensionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    static ExtensionType valueOf(int id) {
        for (ExtensionType t : KNOWN) {
            if (t.id == id) {
                return t;
            }
        }
        // An unlisted id such as 16 becomes type_16, as a new object each time.
        return new ExtensionType(id, "type_" + id);
    }

    @Override
    public boolean equals(Object o) {
        // Equality by id makes two unknown instances with the same id equal. Code that compares
        // with == still works for the listed ids, because valueOf returns the constants.
        return o instanceof ExtensionType && ((ExtensionType) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
