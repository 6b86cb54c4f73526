package interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okio.GzipSource;
import okio.Okio;

/**
 * Asks for gzip-compressed responses and hands them on decompressed, without the encoding and
 * length headers of the compressed form. Requests that name their own Accept-Encoding pass
 * unchanged.
 */
public class GzipInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Accept-Encoding") != null) {
            return chain.proceed(request);
        }

        Response response = chain.proceed(request.newBuilder().header("Accept-Encoding", "gzip").build());
        if (!"gzip".equalsIgnoreCase(response.header("Content-Encoding")) || !HttpHeaders.hasBody(response)) {
            return response;
        }

        ResponseBody body = response.body();
        GzipSource source = new GzipSource(body.source());
        return response.newBuilder()
                .headers(response.headers().newBuilder()
                        .removeAll("Content-Encoding")
                        .removeAll("Content-Length")
                        .build())
                .body(ResponseBody.create(body.contentType(), -1L, Okio.buffer(source)))
                .build();
    }
}
