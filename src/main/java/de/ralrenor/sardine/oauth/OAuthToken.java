/*
 * Fills its own fields from text and returns itself, so calls chain as new
 * OAuthToken().parseResponse(...). parseResponse reads a JSON-style token response line by line
 * without a JSON parser. fromStored reads a stored form split on ">;<". expiresAt holds an
 * absolute time in epoch milliseconds, not a duration.
 */
package de.ralrenor.sardine.oauth;

import android.text.TextUtils;

public class OAuthToken {
    private String accessToken;
    private String tokenType;
    private String refreshToken;
    private String error;

    private long expiresAt;


    public OAuthToken parseResponse(String pData) {
        for (String entry : pData.split("\r\n|\n")) {

            String trimmedEntry = entry.trim();
            if (!trimmedEntry.isEmpty()) {
                // Each line must read "key": value with a colon-space separator. Only text before
                // any second ": " counts as the value. For '"access_token": "abc",' the key loses
                // its outer quotes, the value loses its trailing comma, and the case below strips
                // its quotes to give abc.
                String[] elements = trimmedEntry.split(": ");
                if (elements.length >= 2) {
                    String key = elements[0].substring(1, elements[0].length() - 1).trim();

                    String value = elements[1].trim();
                    if (value.endsWith(",")) {
                        value = value.substring(0, value.length() - 1);
                    }

                    switch (key) {
                        case "access_token":
                            accessToken = value.substring(1, value.length() - 1);
                            break;
                        case "expires_in":
                            // expires_in is seconds from now, so 3600 becomes the current time
                            // plus 3,600,000 ms. A non-numeric value throws NumberFormatException.
                            expiresAt = System.currentTimeMillis() + Integer.parseInt(value) * 1000;
                            break;
                        case "refresh_token":
                            refreshToken = value.substring(1, value.length() - 1);
                            break;
                        case "token_type":
                            tokenType = value.substring(1, value.length() - 1);
                            break;
                        case "error":
                            error = value.substring(1, value.length() - 1);
                            break;
                    }
                }
            }
        }
        return this;
    }

    OAuthToken fromStored(final String pString) {
        if (!TextUtils.isEmpty(pString)) {
            // The -1 limit keeps trailing empty fields. Fewer than three separators throw
            // ArrayIndexOutOfBoundsException. An empty expiry slot leaves expiresAt unchanged, and
            // the error field is never restored here.
            String[] elements = pString.split(">;<", -1);
            accessToken = elements[0];
            if (!TextUtils.isEmpty(elements[1])) {
                expiresAt = Long.parseLong(elements[1]);
            }
            refreshToken = elements[2];
            tokenType = elements[3];
        }
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String toString() {
        return "Token{" +
                "access_token='" + accessToken + '\'' +
                ", expires_in=" + expiresAt +
                ", refresh_token='" + refreshToken + '\'' +
                ", token_type='" + tokenType + '\'' +
                '}';
    }
}
