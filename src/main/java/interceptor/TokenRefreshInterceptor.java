package interceptor;

import java.io.IOException;

import de.ralrenor.sardine.impl.PreemptiveAuthenticator;
import de.ralrenor.sardine.impl.SardineImpl;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the Basic token that TokenCacheInterceptor learned for the user and server with requests
 * that carry no authorization yet. When the server rejects it, the learned choice is forgotten and
 * the request goes again without it, so the authenticators negotiate afresh.
 */
public class TokenRefreshInterceptor implements Interceptor {

    private final SardineImpl.TokenStore tokenStore;
    private final String username;
    private final String utf8Token;
    private final String latin1Token;

    public TokenRefreshInterceptor(SardineImpl.TokenStore tokenStore, String username, String password, String utf8Token,
                                   String latin1Token) {
        // The password is already part of both tokens.
        this.tokenStore = tokenStore;
        this.username = username;
        this.utf8Token = utf8Token;
        this.latin1Token = latin1Token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Authorization") != null || utf8Token.equals(latin1Token)) {
            return chain.proceed(request);
        }

        String charset = tokenStore.load(request.url(), username);
        String token = null;
        if (PreemptiveAuthenticator.charsetLatin1.equals(charset)) {
            token = latin1Token;
        } else if (PreemptiveAuthenticator.charsetUtf8.equals(charset)) {
            token = utf8Token;
        }
        if (token == null) {
            return chain.proceed(request);
        }

        Response response = chain.proceed(request.newBuilder().header("Authorization", token).build());
        if (response.code() == 401) {
            response.close();
            tokenStore.save(request.url(), username);
            return chain.proceed(request);
        }
        return response;
    }
}
