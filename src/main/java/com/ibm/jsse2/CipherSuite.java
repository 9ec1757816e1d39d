/*
 * Keeps the fixed table of cipher suites this side knows, each with its wire id, name and key
 * exchange, and maps ids and names from peers or settings to table entries. The table is filled
 * once at class load in preference order, and lookups scan it linearly. Every entry shares the
 * same PRF and has no export limit. Unknown ids yield throwaway entries with no key exchange, so
 * they can be carried in a hello but never chosen.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/**
 * A TLS cipher suite. The table holds the AES-128-CBC / HMAC-SHA1 suite of each key exchange
 * that the handshakers run, and the renegotiation SCSV.
 */
final class CipherSuite {

    enum KeyExchange {
        K_RSA("RSA"), K_RSA_EXPORT("RSA_EXPORT"), K_DH_RSA("DH_RSA"), K_DH_DSS("DH_DSS"),
        K_DHE_DSS("DHE_DSS"), K_DHE_RSA("DHE_RSA"), K_DH_ANON("DH_anon"),
        K_ECDH_ECDSA("ECDH_ECDSA"), K_ECDH_RSA("ECDH_RSA"), K_ECDHE_ECDSA("ECDHE_ECDSA"),
        K_ECDHE_RSA("ECDHE_RSA"), K_ECDH_ANON("ECDH_anon"), K_KRB5("KRB5"), K_KRB5_EXPORT("KRB5_EXPORT"),
        K_SCSV("SCSV");

        final String name;

        KeyExchange(String name) {
            this.name = name;
        }
    }

    /** The PRF of TLS 1.2 for these suites. */
    enum PRF {
        P_SHA256("SHA-256", "HmacSHA256");

        final String name;
        final String macAlgorithm;

        PRF(String name, String macAlgorithm) {
            this.name = name;
            this.macAlgorithm = macAlgorithm;
        }
    }

    /**
     * Must be declared before RENEGOTIATION_SCSV, because static fields initialise in text order
     * and add() would otherwise find TABLE still null. As a result the SCSV sits first in the
     * table, ahead of the suites of the static block.
     */
    private static final List<CipherSuite> TABLE = new ArrayList<>();

    static final CipherSuite RENEGOTIATION_SCSV = add(0x00ff, "TLS_EMPTY_RENEGOTIATION_INFO_SCSV", KeyExchange.K_SCSV);

    static {
        // The order of these adds is the preference order that supported() returns, starting with
        // ECDHE_RSA.
        add(0xc013, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", KeyExchange.K_ECDHE_RSA);
        add(0xc009, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", KeyExchange.K_ECDHE_ECDSA);
        add(0x0033, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", KeyExchange.K_DHE_RSA);
        add(0x0032, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", KeyExchange.K_DHE_DSS);
        add(0xc00e, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", KeyExchange.K_ECDH_RSA);
        add(0xc004, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", KeyExchange.K_ECDH_ECDSA);
        add(0x002f, "TLS_RSA_WITH_AES_128_CBC_SHA", KeyExchange.K_RSA);
        add(0x0034, "TLS_DH_anon_WITH_AES_128_CBC_SHA", KeyExchange.K_DH_ANON);
        add(0xc018, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA", KeyExchange.K_ECDH_ANON);
    }

    final int id;
    final String name;
    final KeyExchange keyExchange;
    final boolean exportable = false;
    /** Largest key an export suite may use; these suites have no limit. */
    final int keyLimit = Integer.MAX_VALUE;
    final PRF prf = PRF.P_SHA256;

    private CipherSuite(int id, String name, KeyExchange keyExchange) {
        this.id = id;
        this.name = name;
        this.keyExchange = keyExchange;
    }

    private static CipherSuite add(int id, String name, KeyExchange kx) {
        CipherSuite cs = new CipherSuite(id, name, kx);
        TABLE.add(cs);
        return cs;
    }

    /** Suites a peer names that are not in the table stay unknown and never available. */
    static CipherSuite valueOf(int id) {
        for (CipherSuite cs : TABLE) {
            if (cs.id == id) {
                return cs;
            }
        }
        // A fresh instance is made each time, and CipherSuite keeps the default equals, so such a
        // suite never matches a table entry or another unknown one with the same id. Id 0x1234 is
        // named Unknown 0x1234.
        return new CipherSuite(id, String.format("Unknown 0x%04x", id), null);
    }

    static CipherSuite valueOf(String name) {
        for (CipherSuite cs : TABLE) {
            if (cs.name.equals(name)) {
                return cs;
            }
        }
        // Names from settings must match exactly, case included; an unknown name fails here rather
        // than being skipped.
        throw new IllegalArgumentException("Unsupported cipher suite: " + name);
    }

    /** The suites that can be negotiated, in order of preference. */
    static List<CipherSuite> supported() {
        List<CipherSuite> l = new ArrayList<>(TABLE);
        // Removes the SCSV instance by identity. The list returned is a new copy, so callers may
        // change it without touching the table.
        l.remove(RENEGOTIATION_SCSV);
        return l;
    }

    boolean isAvailable() {
        // False both for unknown ids, whose key exchange is null, and for the SCSV, which does not
        // name a key exchange.
        return keyExchange != null && keyExchange != KeyExchange.K_SCSV;
    }

    @Override
    public String toString() {
        return name;
    }
}
