/*
 * Runs DialogTask work in a background service, each task on its own thread. startProcess calls
 * the task's onStart2, wraps the task in a ServiceTransmitter stored in a static map under a
 * nanoTime-based ID, and starts the service with that ID as an intent extra. onStartCommand then
 * looks the transmitter up, runs execute on a new thread and removes the entry. When the map
 * empties, the service stops itself below Android O, or from O on drops its foreground state and
 * notification.
 */
package tk.beldavio.ical.services.detachedprocessing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import navigation.FragmentStackBuilder;

import app.notifications.NotificationHelper;
import app.notifications.NotificationIds;

import processing.detached.ServiceTransmitter;

import app.resources.ResourceIds;

import app.calendar.task.DialogTask;

import tk.beldavio.ical.notifications.groups.impl.Background;

public class DetachedProcessorService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger(DetachedProcessorService.class);

    /**
     * Shared by the static starter and the service's worker threads, so every access synchronizes
     * on the map itself; keys are boxed Long IDs.
     */
    private static Map processes = new HashMap();

    public static ServiceTransmitter getProcess(long processId) {
        synchronized (processes) {
            return (ServiceTransmitter) processes.get(Long.valueOf(processId));
        }
    }

    private void removeProcess(long processId) {
        synchronized (processes) {
            // The long is boxed to Long here, matching the keys put by startProcess.
            processes.remove(processId);

            if (processes.isEmpty()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    stopSelf();
                } else {
                    // this will cleanup the notification
                    stopForeground(Service.STOP_FOREGROUND_REMOVE);
                }
            }
        }
    }

    public static ServiceTransmitter startProcess(Context context, DialogTask task, FragmentStackBuilder uiState, Serializable passingClass) {
        Intent intent = new Intent(context, DetachedProcessorService.class);
        // System.nanoTime serves as the process ID that links the intent to the map entry.
        long next = System.nanoTime();
        task.onStart2();

        ServiceTransmitter result = new ServiceTransmitter(next, task, uiState, passingClass);
        // The entry is stored before the service starts, so the worker thread can find it by ID.
        synchronized (processes) {
            processes.put(next, result);
        }

        intent.putExtra("ID", next);

        // Android O and above requires a foreground service
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent carries no ID, so nothing is run and the default result is returned.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Android O and above needs to set a foreground flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // make a non closable notification
            startForeground(NotificationIds.getForeground(), NotificationHelper.createBuilder(this, Background.runningType, getString(ResourceIds.backgroundNotificationText), null).build());
        }

        Thread thread = new Thread() {
            public void run() {
                long processId = intent.getLongExtra("ID", 0);
                LOG.debug("Spawning new service thread: {}", processId);
                ServiceTransmitter process = getProcess(processId);
                process.execute(DetachedProcessorService.this);

                // Removal happens on the worker thread after execute returns, and may end the
                // service when no process is left.
                removeProcess(processId);
            }
        };
        thread.start();

        return super.onStartCommand(intent, flags, startId);
    }
}
