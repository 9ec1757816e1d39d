package com.ibm.jsse2;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that a caller hands in wrapping another: it is taken not to accept a server
 * without a certificate, so the anonymous DH suite is refused with it.
 */
public interface ProxyTrustManager extends X509TrustManager {
}
