/*
 * Stand-in for Google Play licensing (LVL), which no registry serves. It binds to no store: the
 * "store" here always answers NOT_LICENSED (the app is unpaid). Only a test's own call to
 * setResponseForTest changes that answer. The policy then decides, as in the library, and the
 * callback runs on a background thread.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    private static volatile int storeResponse = Policy.NOT_LICENSED;

    private final Policy policy;

    /**
     * @param encodedPublicKey the app's Play public key; the stand-in receives no signed
     *                         responses, so it is not read.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
        this.policy = policy;
    }

    /**
     * For tests only: the response the stand-in store gives from now on.
     */
    public static void setResponseForTest(int response)
    {
        storeResponse = response;
    }

    /**
     * For tests only: back to the unpaid answer.
     */
    public static void resetForTest()
    {
        storeResponse = Policy.NOT_LICENSED;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback)
    {
        final int response = storeResponse;
        new Thread("LicenseChecker")
        {
            @Override
            public void run()
            {
                synchronized (LicenseChecker.this)
                {
                    policy.processServerResponse(response);
                    if (policy.allowAccess())
                    {
                        callback.allow(response);
                    }
                    else
                    {
                        callback.dontAllow(response == Policy.RETRY ? Policy.RETRY
                                                                    : Policy.NOT_LICENSED);
                    }
                }
            }
        }.start();
    }

    /**
     * Releases the store connection; the stand-in holds none.
     */
    public synchronized void onDestroy()
    {
    }
}
