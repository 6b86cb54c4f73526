/*
 * Android bound service that returns the binder of one CalDavSyncAdapter shared by the whole
 * process. The adapter is created on the first onCreate under a static lock, so concurrent
 * creations build only one.
 */
package tk.beldavio.ical.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    private static CalDavSyncAdapter syncAdapter = null;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new CalDavSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
