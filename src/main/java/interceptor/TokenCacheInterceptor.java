package interceptor;

import java.io.IOException;

import de.ralrenor.sardine.impl.PreemptiveAuthenticator;
import de.ralrenor.sardine.impl.SardineImpl;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Watches the requests that go out and learns which of the two Basic tokens, UTF-8 or Latin-1, the
 * server accepts for the user, and keeps that in the token store, where the other processes and
 * later runs find it (TokenRefreshInterceptor). A rejected token is forgotten. With credentials
 * whose two tokens are equal there is nothing to learn.
 */
public class TokenCacheInterceptor implements Interceptor {

    private final SardineImpl.TokenStore tokenStore;
    private final String username;
    private final String utf8Token;
    private final String latin1Token;

    public TokenCacheInterceptor(SardineImpl.TokenStore tokenStore, String username, String utf8Token, String latin1Token) {
        this.tokenStore = tokenStore;
        this.username = username;
        this.utf8Token = utf8Token;
        this.latin1Token = latin1Token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        String authorization = request.header("Authorization");
        if (authorization == null || utf8Token.equals(latin1Token)) {
            return response;
        }

        String charset = null;
        if (authorization.equals(utf8Token)) {
            charset = PreemptiveAuthenticator.charsetUtf8;
        } else if (authorization.equals(latin1Token)) {
            charset = PreemptiveAuthenticator.charsetLatin1;
        }

        if (charset != null) {
            if (response.code() == 401) {
                tokenStore.save(request.url(), username);
            } else {
                tokenStore.put(request.url(), username, charset);
            }
        }
        return response;
    }
}
