package interceptor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a request a second time when the connection broke off before an answer came, as a pooled
 * connection that the server has closed does. Timeouts, unknown hosts, refused connections, TLS
 * failures (an untrusted certificate among them) and cancelled calls are passed on at once, and so
 * are requests whose body can be sent only once.
 */
public class RetryInterceptor implements Interceptor {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(RetryInterceptor.class);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            if (e instanceof InterruptedIOException || e instanceof UnknownHostException || e instanceof ConnectException
                    || e instanceof SSLException || chain.call().isCanceled()
                    || (request.body() != null && request.body().isOneShot())) {
                throw e;
            }
            LOG.info("Retrying {} {} after: {}", request.method(), request.url(), e.toString());
            return chain.proceed(request);
        }
    }
}
