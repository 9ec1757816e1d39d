/*
 * Creates client-side SSLSocketImpl objects that all share one SSLContextImpl. The host-and-port
 * forms connect at once through the socket's own constructor. The forms with a local address first
 * make an unconnected client socket, then bind it, then connect it. The InetAddress forms pass on
 * the address's host name. The layering form wraps a socket that is already connected. Both
 * cipher-suite queries return the socket class's default list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the client sockets of a context.
 */
final class SSLSocketFactoryImpl extends SSLSocketFactory {

    private final SSLContextImpl context;

    SSLSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    @Override
    public Socket createSocket() {
        return new SSLSocketImpl(context, true);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new SSLSocketImpl(context, host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SSLSocketImpl(context, address.getHostName(), port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket s = createSocket();
        // Binding must happen before connecting, because the local port can't be chosen once the
        // connection exists.
        s.bind(new java.net.InetSocketAddress(localAddress, localPort));
        s.connect(new java.net.InetSocketAddress(host, port));
        return s;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return createSocket(address.getHostName(), port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return new SSLSocketImpl(context, s, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return SSLSocketImpl.defaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return SSLSocketImpl.defaultCipherSuites();
    }
}
