/*
 * Implements WebDAV operations (PROPFIND listing, PUT, GET, DELETE, MKCOL) over one lazily built
 * OkHttpClient. The constructor only fills an OkHttpClient.Builder with a cookie jar, retry, gzip,
 * optional tracing and, when credentials are given, a chain of authenticators and token
 * interceptors. The first call to sendRequest lets a subclass adjust the builder, builds the
 * client and then drops the builder. Every operation goes through send, which adds Accept and
 * User-Agent headers. Responses are checked either by checkResponse, which throws SardineException
 * on a non-2xx status, or by a ResponseHandler that reads the body stream. Subclasses supply the
 * User-Agent text and may change client settings.
 */
package de.ralrenor.sardine.impl;

import android.text.TextUtils;

import appinfo.AppInfo;

import auth.CredentialPair;

import app.authcache.CachedAuthInterceptor;
import app.authcache.CachingAuthenticator;

import bearer.BearerAuthenticator;

import app.caldav.MultistatusParser;
import app.caldav.PrincipalHandler;

import com.google.common.base.Charsets;

import de.ralrenor.sardine.oauth.TokenSet;

import app.webdav.handler.ResponseHandler;
import app.webdav.handler.VoidResponseHandler;

import interceptor.GzipInterceptor;
import interceptor.RetryInterceptor;
import interceptor.TokenCacheInterceptor;
import interceptor.TokenRefreshInterceptor;
import interceptor.TraceInterceptor;

import app.io.IoUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import multistatus.MultistatusResponse;
import multistatus.ResponseEntry;

import provider.BaseProviderHelper;

import app.webdav.WebDavResource;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class SardineImpl implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(SardineImpl.class.getName());
    /**
     * Null until the first sendRequest; close does nothing while it is null.
     */
    private OkHttpClient client;
    /**
     * Non-null only until the client is built, so configureClient can change settings only before
     * the first request.
     */
    private OkHttpClient.Builder clientBuilder;
    /**
     * Created only when credentials are present. It is shared by CachingAuthenticator and
     * CachedAuthInterceptor, and put checks whether it is empty.
     */
    private Map<String, String> sessionCache;

    private TokenSet tokenSet;

    public SardineImpl(String username, String password, TokenStore tokenStore, TraceOptions traceOptions) {
        configure(username, password, tokenStore, traceOptions);
    }

    private void configure(String username, String password, TokenStore tokenStore, TraceOptions traceOptions) {
        // Redirects are turned off, so 3xx responses reach the caller. Application interceptors
        // run in the order they are added: retry, gzip, then trace, token refresh and cached auth
        // when those are enabled.
        clientBuilder = new OkHttpClient.Builder()
                .cookieJar(new MemoryCookieJar())
                .addInterceptor(new RetryInterceptor())
                .addInterceptor(new GzipInterceptor())
                .followRedirects(false)
                .followSslRedirects(false);

        if (traceOptions.isEnabled()) {
            clientBuilder.addInterceptor(new TraceInterceptor(traceOptions));
        }

        // With both username and password empty, no authenticator is installed and sessionCache
        // stays null.
        if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password)) {
            final DispatchingAuthenticator.Builder authBuilder = new DispatchingAuthenticator.Builder();

            try {
                // The password is first tried as a serialized token set. Any parse failure is
                // swallowed, so an ordinary password falls through to the digest and basic setup
                // below.
                this.tokenSet = TokenSet.fromString(password);
                if (tokenSet != null && tokenSet.getType() == TokenSet.TYPE.GOOGLE) {
                    authBuilder.addScheme("bearer", new BearerAuthenticator(tokenSet));
                }
            } catch (Exception e) {
                /*
                 * ignore this.
                 */
            }

            // The count is nonzero only when a Google bearer scheme was just added. In that case
            // digest and basic are not registered, and a bearer-only setup has no preemptive basic
            // header.
            if (authBuilder.schemes.size() == 0) {
                CredentialPair credentialPair = new CredentialPair(username, password);
                PreemptiveAuthenticator basicAuth = new PreemptiveAuthenticator(credentialPair);
                authBuilder.addScheme("digest", new DigestAuthenticator(credentialPair))
                        .addScheme("basic", basicAuth);
            }
            if (tokenStore != null) {
                // These are the same UTF-8 and ISO-8859-1 Basic tokens that
                // PreemptiveAuthenticator builds, so the token interceptors can recognize either
                // encoding.
                String utf8Token = PreemptiveAuthenticator.encodeCredentials(username, password, Charsets.UTF_8);
                String latin1Token = PreemptiveAuthenticator.encodeCredentials(username, password, Charsets.ISO_8859_1);
                clientBuilder.addNetworkInterceptor(new TokenCacheInterceptor(tokenStore, username, utf8Token, latin1Token));
                clientBuilder.addInterceptor(new TokenRefreshInterceptor(tokenStore, username, password, utf8Token, latin1Token));
            }

            sessionCache = new ConcurrentHashMap<>();
            // The dispatcher answers challenges through CachingAuthenticator, and
            // CachedAuthInterceptor reads the same map on later requests.
            clientBuilder.authenticator(new CachingAuthenticator(authBuilder.build(), sessionCache))
                    .addInterceptor(new CachedAuthInterceptor(sessionCache));
        }
    }

    protected abstract String buildUserAgent(String appVersion);

    protected Object executeWithHandler(Request.Builder req, ResponseHandler handler) throws IOException {
        // The response is not closed here; the handler receives its open body stream.
        Response response = send(req);
        if (handler instanceof PrincipalHandler) {
            String location = response.header("Location");
            // A PrincipalHandler resolves relative references against the redirect target when
            // there is one, and otherwise against the request URL.
            if (TextUtils.isEmpty(location)) location = req.build().url().toString();
            ((PrincipalHandler) handler).setBaseUri(BaseProviderHelper.toUri(location));
        }
        return handler.handleResponse(response.code(), response.body().byteStream(), response.message());
    }

    /**
     * Hook that is called once, just before the client is built, and that receives the builder
     * holding all settings from configure.
     */
    protected void configureClient(OkHttpClient.Builder builder) {
    }

    // Send request headers
    public Response sendRequest(Request.Builder builder, boolean ignoreAuth) throws IOException {
        if (client == null) {
            configureClient(clientBuilder);
            client = clientBuilder.build();
            clientBuilder = null;
        }
        // When ignoreAuth is true, only the Accept and User-Agent headers are skipped; the
        // authenticators and interceptors still apply.
        if (!ignoreAuth) {
            builder.addHeader("Accept", "*/*");
            addUserAgent(builder);
        }
        return client.newCall(builder.build()).execute();
    }

    // Send a GET request with extra headers, getting the response stream
    public InputStream getWithHeaders(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).get();
        for (String key : headers.keySet())
            builder.addHeader(key, headers.get(key));

        // Check response
        Response response = send(builder);
        // On success the caller owns the returned stream and must close it; on a failed status the
        // response is closed before the exception propagates.
        try {
            checkResponse(response);
            return response.body().byteStream();
        } catch (IOException e) {
            IoUtils.closeQuietly(response);
            throw e;
        }
    }

    @Override
    public void close() {
        if (client != null) {
            // Cancels queued and running calls and then evicts pooled connections; the client is
            // not rebuilt afterwards because it stays non-null.
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
        }
    }

    // Check response from server
    public void checkResponse(Response response) throws SardineException {
        // isSuccessful means a 2xx status. For example, a 404 Not Found becomes a SardineException
        // whose getMessage is "(404 Not Found)".
        if (!response.isSuccessful())
            throw new SardineException("Unexpected response", response.code(), response.message());
    }

    public List list(String url) throws IOException {
        // Depth 1 returns the collection itself plus its direct members.
        return listWithDepth(url, 1);
    }

    public List listWithDepth(String url, int depth) throws IOException {
        log.info("list");

        // The anonymous parser returns the parsed multistatus unchanged, so the handler's result
        // is cast straight to MultistatusResponse.
        MultistatusResponse multistatus = (MultistatusResponse) executeWithHandler(
                new Request.Builder().url(url)
                        .addHeader("Depth", Integer.toString(depth))
                        .method("PROPFIND", RequestBody.create(MediaType.parse("application/xml; charset=utf-8"),
                                "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\">"
                                        + "  <D:allprop/></D:propfind>")),
                new MultistatusParser() {
            @Override
            public MultistatusResponse readMultistatus(MultistatusResponse r) {
                return r;
            }
        });

        List<ResponseEntry> members = multistatus.getResponses();
        List<WebDavResource> resources = new ArrayList(members.size());
        for (ResponseEntry member : members) {
            // skip entries that were not found and entries without a content type
            if (member.isDeleted()) continue;
            try {
                // Entries with no content type, or whose href cannot form a URI, are left out. A
                // valid entry is wrapped twice, once to test it and once to store it.
                if (!TextUtils.isEmpty(new WebDavResource(member).getContentType()))
                    resources.add(new WebDavResource(member));
            } catch (URISyntaxException e) {
                // ignore
            }
        }
        return resources;
    }

    public void putBytes(String url, byte[] data, String contentType) throws IOException {
        // Sends no extra headers.
        putRequestBody(url, RequestBody.create(MediaType.parse(contentType), data), new HashMap<>());
    }

    public void put(String url, InputStream data, String contentType) throws IOException {
        // list the target first while no session has been cached yet
        if (sessionCache != null && sessionCache.size() == 0) {
            try {
                list(url);
            } catch (Exception e) {
                // ignore
            }
        }
        // The whole stream is buffered in memory so that the body is a byte array, which OkHttp
        // can write again if the request is resent after an auth challenge.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IoUtils.copy(data, baos, 1024, true);
        byte[] putData = baos.toByteArray();
        putRequestBody(url, RequestBody.create(MediaType.parse(contentType), putData), new HashMap<>());
    }

    public void putRequestBody(String url, RequestBody data, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).put(data);
        for (String key : headers.keySet())
            builder.addHeader(key, headers.get(key));

        Response response = send(builder);
        // The response is always closed, whether or not the status check throws.
        try {
            checkResponse(response);
        } finally {
            IoUtils.closeQuietly(response);
        }
    }

    public InputStream get(String url) throws IOException {
        // The caller must close the returned stream.
        return getWithHeaders(url, Collections.emptyMap());
    }

    public void delete(String url) throws IOException {
        executeWithHandler(
                new Request.Builder().url(url).delete(),
                new VoidResponseHandler()
        );
    }

    public void createDirectory(String url) throws IOException {
        // MKCOL is sent with no body.
        executeWithHandler(
                new Request.Builder().url(url).method("MKCOL", null),
                new VoidResponseHandler()
        );
    }

    private Request.Builder addUserAgent(Request.Builder builder) {
        return builder.addHeader("User-Agent", buildUserAgent(AppInfo.getProductName() + "/sardine/0.0"));
    }

    /**
     * Every public operation goes through here, so every request gets the Accept and User-Agent
     * headers.
     */
    public Response send(Request.Builder builder) throws IOException {
        return sendRequest(builder, false);
    }

    /**
     * Stores tokens keyed by URL and tag; it is passed to the token cache and refresh
     * interceptors.
     */
    public interface TokenStore {
        String load(HttpUrl url, String tag);

        void put(HttpUrl url, String tag, String token);

        void save(HttpUrl url, String tag);
    }

    /**
     * Keeps cookies only in memory for this instance; both methods are synchronized because calls
     * may run on different threads.
     */
    public static class MemoryCookieJar implements CookieJar {
        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            for (Iterator<Cookie> iterator = cookies.iterator(); iterator.hasNext(); ) {
                // Expired cookies are dropped on each load rather than when they are saved.
                if (iterator.next().expiresAt() < System.currentTimeMillis()) iterator.remove();
            }
            List<Cookie> local = new LinkedList<>();
            for (Cookie cookie : cookies) {
                if (cookie.matches(url))
                    local.add(cookie);
            }
            return local;
        }

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            for (Cookie cookie : cookies) {
                // A new cookie replaces any stored cookie with the same name, domain and path. For
                // example, a fresh "session" cookie for the same host and path removes the old one
                // before it is added.
                for (Iterator<Cookie> iterator = this.cookies.iterator(); iterator.hasNext(); ) {
                    Cookie old = iterator.next();
                    if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                            && old.path().equals(cookie.path())) iterator.remove();
                }
                this.cookies.add(cookie);
            }
        }
    }

    public static class TraceOptions {
        public boolean logRequests;
        public boolean logResponses;

        public boolean isEnabled() {
            // Tracing is installed if either requests or responses are to be logged.
            return logRequests || logResponses;
        }
    }
}
