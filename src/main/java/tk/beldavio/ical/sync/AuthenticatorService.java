/*
 * Android service that builds a StubAccountAuthenticator in onCreate and returns that
 * authenticator's IBinder to every client that binds.
 */
package tk.beldavio.ical.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A bound Service that instantiates the authenticator when started.
 */
public class AuthenticatorService extends Service {

    private StubAccountAuthenticator binderHelper;

    @Override
    public IBinder onBind(Intent intent) {
        return binderHelper.getIBinder();
    }

    @Override
    public void onCreate() {
        binderHelper = new StubAccountAuthenticator(this);
    }


}
