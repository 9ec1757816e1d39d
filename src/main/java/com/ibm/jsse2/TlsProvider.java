/*
 * Registers one SSLContext algorithm, TLS, mapped to SSLContextImpl, so
 * SSLContext.getInstance("TLS", provider) builds that class.
 */
package com.ibm.jsse2;

import java.security.Provider;

/**
 * The provider a program asks for: it registers SSLContext "TLS" (TLS 1.0-1.2).
 */
public final class TlsProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public TlsProvider() {
        super("SecurityTLS", "1.0", "TLS 1.0-1.2 SSLContext");
        put("SSLContext.TLS", SSLContextImpl.class.getName());
    }
}
