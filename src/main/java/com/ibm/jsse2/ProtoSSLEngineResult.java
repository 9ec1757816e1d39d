/*
 * Serves only as a holder for the Status enum; the private constructor keeps it from ever being
 * instantiated.
 */
package com.ibm.jsse2;

/**
 * The handshake status that task mode reports between steps.
 */
final class ProtoSSLEngineResult {

    enum Status {
        OK, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_NEED_TASK, HS_FINISHED
    }

    private ProtoSSLEngineResult() {
    }
}
