package auth;

import okhttp3.b_2;
import okhttp3.x_2;

/**
 * Implementations return the value used in place of the given original.
 */
public interface RequestInterceptor extends b_2 {
    x_2 transformRequest(x_2 original);
}
