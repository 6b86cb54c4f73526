/*
 * Stand-in for Google Play licensing (LVL), which no registry serves: the response codes and the
 * decision a LicenseChecker asks its policy for. Only what the app's checkers call is here.
 */
package com.google.android.vending.licensing;

/**
 * Decides from the last licensing response whether the app may be used.
 */
public interface Policy
{
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /**
     * Records a response of the licensing service.
     */
    void processServerResponse(int response);

    /**
     * @return true only when the recorded response allows use of the app.
     */
    boolean allowAccess();
}
