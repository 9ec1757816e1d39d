/*
 * Switches handshake tracing on or off with one system property read once at class load, and
 * prints trace text to a stream.
 */
package com.ibm.jsse2;

import java.io.PrintStream;

/**
 * The handshake traces. The system property "tls.debug", set to anything, switches them on.
 * The option names the handshakers ask for are hidden strings, so one setting serves all.
 */
final class Debug {

    /**
     * Captured at class load, so a later System.setOut does not redirect traces.
     */
    static final PrintStream out = System.out;

    private static final boolean on = System.getProperty("tls.debug") != null;

    private Debug() {
    }

    static boolean isOn(String option) {
        // The option is ignored, so tracing is all or nothing.
        return on;
    }

    static void print(PrintStream s, String message) {
        s.print(message);
    }

    static void println(PrintStream s, String message) {
        s.println(message);
    }
}
