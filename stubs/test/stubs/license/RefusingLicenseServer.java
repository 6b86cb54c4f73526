/*
 * Stand-in for the licence server that GenericLicenseImpl and TrialLicenseImpl ask
 * (app.license.impl.AbstractServerLicenseImpl: GET <license_server_url>?clientId=..&package=..,
 * a known device gets 200 with its licence as JSON). This one knows no device: it answers every
 * request with 403 Forbidden. It listens on 127.0.0.1 only, by default on the port that the
 * license_server_url setting names.
 */
package stubs.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class RefusingLicenseServer
{
    /** The port of the shipped license_server_url setting (http://127.0.0.1:8480/license). */
    public static final int DEFAULT_PORT = 8480;

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private RefusingLicenseServer(int port) throws IOException
    {
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                requests.incrementAndGet();
                byte[] body = "refused".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(403, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1; port 0 picks a free one.
     */
    public static RefusingLicenseServer start(int port) throws IOException
    {
        return new RefusingLicenseServer(port);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * @return how many requests were refused so far.
     */
    public int getRequestCount()
    {
        return requests.get();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RefusingLicenseServer server = start(port);
        System.out.println("Refusing licence server on http://127.0.0.1:" + server.getPort() + "/");
    }
}
