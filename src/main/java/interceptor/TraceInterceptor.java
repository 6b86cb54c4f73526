package interceptor;

import java.io.IOException;

import de.ralrenor.sardine.impl.SardineImpl;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Writes the requests (method, URL, headers) and the responses (status, headers and up to 64 KiB
 * of the body) to the log, as the trace options ask. Authorization values are left out.
 */
public class TraceInterceptor implements Interceptor {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TraceInterceptor.class);
    private static final long MAX_BODY = 64 * 1024;

    private final SardineImpl.TraceOptions options;

    public TraceInterceptor(SardineImpl.TraceOptions options) {
        this.options = options;
    }

    private static String describe(Headers headers) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.name(i);
            String value = name.equalsIgnoreCase("Authorization") ? value(headers.value(i)) : headers.value(i);
            builder.append('\n').append(name).append(": ").append(value);
        }
        return builder.toString();
    }

    /**
     * Only the scheme of an authorization value, e.g. "Basic …".
     */
    private static String value(String authorization) {
        int space = authorization.indexOf(' ');
        return (space > 0 ? authorization.substring(0, space) : "") + " \u2026";
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (options.logRequests) {
            LOG.info("--> {} {}{}", request.method(), request.url(), describe(request.headers()));
        }

        long start = System.currentTimeMillis();
        Response response = chain.proceed(request);

        if (options.logResponses) {
            LOG.info("<-- {} {} {} ({} ms){}\n{}", response.code(), response.message(), request.url(),
                    System.currentTimeMillis() - start, describe(response.headers()),
                    response.peekBody(MAX_BODY).string());
        }
        return response;
    }
}
