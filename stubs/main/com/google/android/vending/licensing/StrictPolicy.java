/*
 * Stand-in for Google Play licensing (LVL), which no registry serves: the non-caching policy.
 * Access is allowed only while the last response was LICENSED; nothing is stored.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy
{
    private int lastResponse = Policy.RETRY;

    @Override
    public void processServerResponse(int response)
    {
        this.lastResponse = response;
    }

    @Override
    public boolean allowAccess()
    {
        return lastResponse == Policy.LICENSED;
    }
}
