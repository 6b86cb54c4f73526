/*
 * Base for TCP protocol clients. connect resolves the host, opens a socket from the configured
 * SocketFactory, and applies buffer sizes, an optional local bind and the connect timeout;
 * openStreams then sets the read timeout and caches both streams. Subclasses supply a
 * ProtocolCommandSupport through which sent commands and received replies reach listeners.
 * Timeouts, buffer sizes and the factory are read at connect time, so they must be set beforehand.
 * disconnect closes everything and nulls the connection fields so the client can connect again.
 */
package net;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.Charset;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.apache.commons.net.ProtocolCommandSupport;

public abstract class SocketClient {
    /**
     * These are the fallbacks that the factory setters restore when given null.
     */
    private static final SocketFactory DEFAULT_SOCKET_FACTORY = SocketFactory.getDefault();
    private static final ServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY = ServerSocketFactory.getDefault();
    private Proxy proxy;
    /**
     * Milliseconds passed to Socket.connect; 0 waits without limit.
     */
    protected int connectTimeout = 0;

    /**
     * For both buffer sizes, -1 leaves the socket's own size in place; any other value is applied
     * before connecting.
     */
    private int receiveBufferSize = -1;

    private int sendBufferSize = -1;

    private Charset charset = Charset.defaultCharset();

    protected Socket socket = null;
    protected String remoteHost = null;
    protected InputStream input = null;
    protected OutputStream output = null;
    /**
     * Read timeout in milliseconds, applied to the socket in openStreams; 0 blocks without limit.
     */
    protected int soTimeout = 0;
    protected int defaultPort = 0;
    protected SocketFactory socketFactory = DEFAULT_SOCKET_FACTORY;
    protected ServerSocketFactory serverSocketFactory = DEFAULT_SERVER_SOCKET_FACTORY;

    /**
     * Buffer sizes are set before connect because a receive buffer larger than 64 KiB only takes
     * effect if it is requested before the connection is made. Binding must also come before
     * connect.
     */
    private void connectSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
        this.socket = this.socketFactory.createSocket();
        if (this.receiveBufferSize != -1) {
            this.socket.setReceiveBufferSize(this.receiveBufferSize);
        }

        if (this.sendBufferSize != -1) {
            this.socket.setSendBufferSize(this.sendBufferSize);
        }

        if (local != null) {
            this.socket.bind(new InetSocketAddress(local, localPort));
        }

        this.socket.connect(new InetSocketAddress(host, port), this.connectTimeout);
        this.openStreams();
    }

    /**
     * The read timeout is set on the socket before the streams are taken, so reads on them use it
     * from the start.
     */
    protected void openStreams() throws IOException {
        this.socket.setSoTimeout(this.soTimeout);
        this.input = this.socket.getInputStream();
        this.output = this.socket.getOutputStream();
    }

    /**
     * Name lookup happens first, so an unknown host fails with an UnknownHostException before any
     * socket is made; no local address is bound.
     */
    public void connect(String hostname, int port) throws IOException {
        this.remoteHost = hostname;
        this.connectSocket(InetAddress.getByName(hostname), port, (InetAddress) null, -1);
    }


    /**
     * Closes the socket and then each stream, ignoring close errors. It clears every connection
     * field so that isConnected reports false and a later connect starts fresh.
     */
    public void disconnect() throws IOException {
        this.closeSocket(this.socket);
        this.closeQuietly(this.input);
        this.closeQuietly(this.output);
        this.socket = null;
        this.remoteHost = null;
        this.input = null;
        this.output = null;
    }

    /**
     * Listeners are notified only when at least one is registered, which skips the event work
     * otherwise.
     */
    protected void fireCommandSent(String command, String message) {
        if (this.getCommandSupport().getListenerCount() > 0) {
            this.getCommandSupport().fireCommandSent(command, message);
        }

    }

    protected void fireReplyReceived(int replyCode, String message) {
        if (this.getCommandSupport().getListenerCount() > 0) {
            this.getCommandSupport().fireReplyReceived(replyCode, message);
        }

    }

    /**
     * Stricter than isConnected. It also needs a known remote address and a nonzero port, an open
     * socket with neither direction shut down, and streams that can still be obtained; any
     * IOException from that last check yields false.
     */
    public boolean isAvailable() {
        if (this.isConnected()) {
            try {
                if (this.socket.getInetAddress() == null) {
                    return false;
                }

                if (this.socket.getPort() == 0) {
                    return false;
                }

                if (this.socket.getRemoteSocketAddress() == null) {
                    return false;
                }

                if (this.socket.isClosed()) {
                    return false;
                }

                if (this.socket.isInputShutdown()) {
                    return false;
                }

                if (this.socket.isOutputShutdown()) {
                    return false;
                }

                this.socket.getInputStream();
                this.socket.getOutputStream();
                return true;
            } catch (IOException ignored) {
                return false;
            }
        }

        return false;
    }

    /**
     * Socket.isConnected stays true after the socket is closed, so this only tells whether the
     * current socket was ever connected.
     */
    public boolean isConnected() {
        return this.socket == null ? false : this.socket.isConnected();
    }


    public void setServerSocketFactory(ServerSocketFactory factory) {
        if (factory == null) {
            this.serverSocketFactory = DEFAULT_SERVER_SOCKET_FACTORY;
        } else {
            this.serverSocketFactory = factory;
        }

    }

    /**
     * Null restores the default factory, and the proxy setting is cleared either way.
     */
    public void setSocketFactory(SocketFactory factory) {
        if (factory == null) {
            this.socketFactory = DEFAULT_SOCKET_FACTORY;
        } else {
            this.socketFactory = factory;
        }

        this.proxy = null;
    }


    /**
     * Compares the given socket's remote address with this client's, so both sockets must be
     * non-null.
     */
    public boolean isConnectedTo(Socket socket) {
        return socket.getInetAddress().equals(this.getRemoteAddress());
    }

    private void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    private void closeSocket(final Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Uses defaultPort, which is 0 until setDefaultPort is called.
     */
    public void connect(String hostname) throws IOException {
        this.connect(hostname, this.defaultPort);
    }

    protected abstract ProtocolCommandSupport getCommandSupport();

    /**
     * Needs a socket, that is, a prior connect without a later disconnect.
     */
    public InetAddress getLocalAddress() {
        return this.socket.getLocalAddress();
    }

    public InetAddress getRemoteAddress() {
        return this.socket.getInetAddress();
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setDefaultPort(int port) {
        this.defaultPort = port;
    }

    /**
     * Takes effect at the next openStreams, not on a socket that is already open.
     */
    public void setDefaultTimeout(int timeout) {
        this.soTimeout = timeout;
    }
}
