package bearer;

import auth.RequestInterceptor;

import de.ralrenor.sardine.oauth.TokenSet;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Sends the access token of an OAuth token set as a Bearer authorization. The token is not
 * refreshed here; a rejected token leaves the 401 to the caller.
 */
public class BearerAuthenticator implements RequestInterceptor {

    private final TokenSet tokenSet;

    public BearerAuthenticator(TokenSet tokenSet) {
        this.tokenSet = tokenSet;
    }

    private String authorization() {
        if (tokenSet.getAuthorizationToken() == null) {
            return null;
        }
        return "Bearer " + tokenSet.getAuthorizationToken().getAccessToken();
    }

    @Override
    public Request transformRequest(Request original) {
        String authorization = authorization();
        if (authorization == null || original.header("Authorization") != null) {
            return null;
        }
        return original.newBuilder().header("Authorization", authorization).build();
    }

    @Override
    public Request authenticate(Route route, Response response) {
        String authorization = authorization();
        // The token was already sent and rejected.
        if (authorization == null || authorization.equals(response.request().header("Authorization"))) {
            return null;
        }
        return response.request().newBuilder().header("Authorization", authorization).build();
    }
}
