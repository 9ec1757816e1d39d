/*
 * Holds a list of 16-bit curve ids as the elliptic_curves extension and maps the three curves
 * served here to names and JCA parameters. read and getData parse and write the same layout: a
 * length-prefixed list of 16-bit ids inside the extension data. The static helpers work from
 * SUPPORTED and NAMES, two arrays matched by index, while DEFAULT is an instance listing
 * SUPPORTED, which isSupported consults. Ids are cloned on the way in and out, so an instance
 * never changes after construction.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The named curves of ECDH and ECDSA, and the elliptic_curves extension that lists them.
 */
final class NamedCurves extends HandshakeExtensionValue {

    /**
     * Must keep the same length and order as NAMES, because nameOf finds a name by the index of
     * its id.
     */
    private static final int[] SUPPORTED = { 23, 24, 25 };
    private static final String[] NAMES = { "secp256r1", "secp384r1", "secp521r1" };

    static final NamedCurves DEFAULT = new NamedCurves(SUPPORTED);

    private final int[] curveIds;

    NamedCurves(int[] curveIds) {
        super(ExtensionType.ELLIPTIC_CURVES);
        this.curveIds = curveIds.clone();
    }

    static NamedCurves read(byte[] data) throws IOException {
        HandshakeInStream in = new HandshakeInStream(data);
        HandshakeInStream list = new HandshakeInStream(in.getBytes16());
        // Each id takes two bytes, so the count is the list length halved, rounding down.
        int[] ids = new int[list.available() / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getInt16();
        }
        return new NamedCurves(ids);
    }

    int[] getCurveIds() {
        return curveIds.clone();
    }

    boolean contains(int id) {
        for (int c : curveIds) {
            if (c == id) {
                return true;
            }
        }
        return false;
    }

    static boolean isSupported(int id) {
        return DEFAULT.contains(id);
    }

    static String nameOf(int id) {
        for (int i = 0; i < SUPPORTED.length; i++) {
            if (SUPPORTED[i] == id) {
                // For example, nameOf(24) finds 24 at index 1 and returns "secp384r1"; an id not
                // in SUPPORTED gives null.
                return NAMES[i];
            }
        }
        return null;
    }

    static ECParameterSpec paramsOf(int id) throws GeneralSecurityException {
        String name = nameOf(id);
        if (name == null) {
            throw new GeneralSecurityException("Unsupported curve " + id);
        }
        // Builds the full parameters from the curve name through the JCA "EC" AlgorithmParameters;
        // a provider that lacks the curve throws GeneralSecurityException.
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec(name));
        return params.getParameterSpec(ECParameterSpec.class);
    }

    /** The id of a supported curve with these parameters, or -1. */
    static int getCurveId(ECParameterSpec spec) {
        for (int id : SUPPORTED) {
            try {
                ECParameterSpec known = paramsOf(id);
                // Curve, order and generator must all be equal for a match. Each call recomputes
                // the parameters of every supported curve, and a curve whose parameters can't be
                // built counts as no match.
                if (known.getCurve().equals(spec.getCurve()) && known.getOrder().equals(spec.getOrder())
                    && known.getGenerator().equals(spec.getGenerator())) {
                    return id;
                }
            } catch (GeneralSecurityException e) {
                // not served here: not a match
            }
        }
        return -1;
    }

    @Override
    byte[] getData() {
        HandshakeOutStream list = new HandshakeOutStream();
        for (int id : curveIds) {
            list.putInt16(id);
        }
        HandshakeOutStream out = new HandshakeOutStream();
        // The ids are wrapped in a length prefix, the layout read expects.
        out.putBytes16(list.toByteArray());
        return out.toByteArray();
    }
}
