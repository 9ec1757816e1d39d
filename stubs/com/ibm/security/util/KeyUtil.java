/*
 * Stand-in for the maker's key utility, which no registry serves: a small replacement written
 * from its one caller here (ServerHandshaker), giving the size in bits of a key.
 */
package com.ibm.security.util;

import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

import javax.crypto.interfaces.DHKey;

public final class KeyUtil {

    private KeyUtil() {
    }

    /** The size in bits of an RSA, DSA, EC or DH key, or -1 for another kind. */
    public static int getKeySize(Key key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
            return ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof ECKey) {
            return ((ECKey) key).getParams().getOrder().bitLength();
        } else if (key instanceof DHKey) {
            return ((DHKey) key).getParams().getP().bitLength();
        }
        return -1;
    }
}
