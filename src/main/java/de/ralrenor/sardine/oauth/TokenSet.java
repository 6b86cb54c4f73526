/*
 * Holds a token set's type, code, and optional authorization and refresh tokens, rebuilt by
 * fromString. The stored form is the prefix icaltokenset and a one-digit type index, then the code
 * and two token strings separated by >|<. Each token string uses the format OAuthToken.fromStored
 * reads.
 */
package de.ralrenor.sardine.oauth;

import android.text.TextUtils;

/*
 * Used to exchange token info's
 */
public class TokenSet {
    private OAuthToken authorizationToken;
    private OAuthToken refreshToken;
    private String code;
    private TYPE type;

    /**
     * Converts a stored token set string to a new TokenSet object.
     *
     * @param pString a stored token set string
     * @return new Tokenset, null on error
     */
    public static TokenSet fromString(String pString) {
        // The pattern requires the prefix, one digit and at least three separators. For
        // "icaltokenset0>|<c>|<>|<", the type becomes GOOGLE, the code c, and both tokens stay
        // null.
        if (!TextUtils.isEmpty(pString) && pString.matches("icaltokenset[0-9]>\\|<.*?>\\|<.*?>\\|<.*?")) {
            try {
                TokenSet tokenSet = new TokenSet();
                // Dropping the 12-character prefix leaves the digit as words[0]. The -1 limit
                // keeps empty trailing fields, so a matching string yields at least four entries.
                String[] words = pString.substring(12).split(">\\|<", -1);

                // TYPE has only index 0, so any other digit throws ArrayIndexOutOfBoundsException,
                // which the catch below turns into null.
                tokenSet.type = TYPE.values()[Integer.parseInt(words[0])];
                tokenSet.code = words[1];

                if (!TextUtils.isEmpty(words[2])) {
                    tokenSet.authorizationToken = new OAuthToken().fromStored(words[2]);
                }

                if (!TextUtils.isEmpty(words[3])) {
                    tokenSet.refreshToken = new OAuthToken().fromStored(words[3]);
                }

                return tokenSet;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }


    public OAuthToken getAuthorizationToken() {
        return authorizationToken;
    }

    public String getCode() {
        return code;
    }

    public OAuthToken getRefreshToken() {
        return refreshToken;
    }

    public TYPE getType() {
        return type;
    }

    public void setAuthorizationToken(final OAuthToken pAuthorizationToken) {
        this.authorizationToken = pAuthorizationToken;
    }

    public void setRefreshToken(final OAuthToken pRefreshToken) {
        this.refreshToken = pRefreshToken;
    }

    @Override
    public String toString() {
        return "TokenSet{" +
                "type=" + type +
                ", code='" + code + '\'' +
                ", refreshToken=" + refreshToken +
                ", authorizationToken=" + authorizationToken +
                '}';
    }

    public enum TYPE {
        GOOGLE
    }
}
