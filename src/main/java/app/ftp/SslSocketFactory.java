/*
 * Socket factory that hands every call to the socket factory of the SSLContext given at
 * construction, so each socket it makes comes from that context. The five createSocket overloads
 * forward host or address, port and optional local binding unchanged and apply no settings of
 * their own.
 */
package app.ftp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public class SslSocketFactory extends SocketFactory {
    private final SSLContext sslContext;

    public SslSocketFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * getSocketFactory is looked up on every call rather than cached, so the context is the only
     * state this class keeps.
     */
    @Override // javax.net.SocketFactory
    public Socket createSocket() throws IOException {
        return this.sslContext.getSocketFactory().createSocket();
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(String host, int port) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(address, port);
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    @Override // javax.net.SocketFactory
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }
}
