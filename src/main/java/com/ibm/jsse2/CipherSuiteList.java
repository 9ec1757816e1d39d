/*
 * Wraps an ordered copy of cipher suites, built from suite objects or from configured names, and
 * offers membership, size, names and iteration in that order.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of cipher suites: the enabled suites of a connection, or those of a hello.
 */
final class CipherSuiteList implements Iterable<CipherSuite> {

    private final List<CipherSuite> suites;

    CipherSuiteList(Collection<CipherSuite> suites) {
        // Copies, so later changes to the caller's collection do not reach this list.
        this.suites = new ArrayList<>(suites);
    }

    CipherSuiteList(CipherSuite suite) {
        this(Collections.singletonList(suite));
    }

    static CipherSuiteList valueOf(String[] names) {
        List<CipherSuite> l = new ArrayList<>();
        for (String name : names) {
            // An unknown name throws IllegalArgumentException from CipherSuite.valueOf, so one bad
            // name rejects the whole array.
            l.add(CipherSuite.valueOf(name));
        }
        return new CipherSuiteList(l);
    }

    boolean contains(CipherSuite suite) {
        // Membership is by identity, as CipherSuite keeps the default equals; unknown suites read
        // from a hello are therefore never contained in an enabled list.
        return suites.contains(suite);
    }

    int size() {
        return suites.size();
    }

    String[] toStringArray() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suites.get(i).name;
        }
        return names;
    }

    @Override
    public Iterator<CipherSuite> iterator() {
        return suites.iterator();
    }

    @Override
    public String toString() {
        return suites.toString();
    }
}
