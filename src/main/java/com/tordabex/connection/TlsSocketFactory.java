/*
 * Wraps the socket factory of an SSLContext created for one protocol name and hands out its
 * sockets with only that protocol enabled. The constructor tries the named context and falls back
 * to "TLS"; in that case no restriction is applied and sockets keep the platform's default
 * protocols. Every createSocket variant delegates and then passes the socket through
 * enableProtocol, and cipher suite lists come from the delegate unchanged.
 */
package com.tordabex.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Sockets that speak only the given protocol (e.g. "TLSv1.2"). A protocol this platform has no
 * context for is served by the default "TLS" context.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    /**
     * Null when the fallback context was used, which turns enableProtocol into a no-op.
     */
    private final String protocol;

    public TlsSocketFactory(TrustManager[] trustManagers, String protocol) throws GeneralSecurityException {
        SSLContext context;
        String enabled = protocol;
        try {
            context = SSLContext.getInstance(protocol);
        } catch (NoSuchAlgorithmException e) {
            context = SSLContext.getInstance("TLS");
            // The name was not accepted as a context, so it is not forced on the sockets either.
            enabled = null;
        }
        // No key managers means no client certificate; the given trust managers decide which
        // server certificates are accepted, and a null random source takes the default.
        context.init(null, trustManagers, null);
        this.delegate = context.getSocketFactory();
        this.protocol = enabled;
    }

    private Socket enableProtocol(Socket socket) {
        // Only SSL sockets can be restricted; any other socket is returned as it came.
        if (protocol != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{protocol});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket s, e.g. one opened through a proxy;
        // autoClose closes s together with the new socket.
        return enableProtocol(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocol(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocol(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocol(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocol(delegate.createSocket(address, port, localAddress, localPort));
    }
}
