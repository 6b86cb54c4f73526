/*
 * Server socket factory that takes its sockets from the server socket factory of the SSLContext
 * given at construction. Each of the four createServerSocket overloads forwards its arguments
 * unchanged and then passes the new socket through configureSocket, so every socket it returns has
 * been switched to client handshake mode.
 */
package app.ftp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class SslServerSocketFactory extends ServerSocketFactory {
    private final SSLContext sslContext;

    public SslServerSocketFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        return configureSocket(this.sslContext.getServerSocketFactory().createServerSocket());
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return configureSocket(this.sslContext.getServerSocketFactory().createServerSocket(port));
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return configureSocket(this.sslContext.getServerSocketFactory().createServerSocket(port, backlog));
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
        return configureSocket(this.sslContext.getServerSocketFactory().createServerSocket(port, backlog, bindAddress));
    }

    /**
     * Casts to SSLServerSocket, so any other ServerSocket passed here throws ClassCastException;
     * with client mode on, connections accepted from this socket take the client side of the TLS
     * handshake.
     */
    public ServerSocket configureSocket(ServerSocket socket) {
        ((SSLServerSocket) socket).setUseClientMode(true);
        return socket;
    }
}
