/*
 * Serializable principal record that keeps the base URI from construction, a principal name, and
 * that name resolved against the base.
 */
package de.ralrenor.sardine.model.caldav;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.URI;

import provider.BaseProviderHelper;

public class CalDavPrincipal implements Serializable {
    private URI baseUrl;
    private String fullPrincipalName;
    private String principalName;

    public CalDavPrincipal(final URI baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setPrincipalName(String pPrincipalName) {
        // Null or empty input clears both names, so the raw and resolved names are set or cleared
        // together.
        if (!TextUtils.isEmpty(pPrincipalName)) {
            fullPrincipalName = BaseProviderHelper.resolve(baseUrl, pPrincipalName);
            principalName = pPrincipalName;
        } else {
            fullPrincipalName = null;
            principalName = null;
        }
    }

    public URI getBaseUrl() {
        return baseUrl;
    }

    public String getFullPrincipalName() {
        return fullPrincipalName;
    }

    public String getPrincipalName() {
        return principalName;
    }

}
