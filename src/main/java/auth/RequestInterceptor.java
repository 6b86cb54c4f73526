/*
 * Extends OkHttp's Authenticator with a method that maps a request to a transformed one.
 */
package auth;

import okhttp3.Authenticator;
import okhttp3.Request;

public interface RequestInterceptor extends Authenticator {
    Request transformRequest(Request original);
}
