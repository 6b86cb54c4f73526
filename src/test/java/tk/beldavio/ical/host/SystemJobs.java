package tk.beldavio.ical.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;


/**
 * The system's part in running jobs, which Robolectric leaves out: its JobScheduler keeps the
 * JobInfo of enqueued work but drops the work itself. This shadow keeps the work items, and the
 * helpers deliver them to the JobIntentService and start scheduled JobServices with the job's
 * extras, as the system does.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class SystemJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<JobWorkItem> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(item);
        }
        return super.enqueue(job, item);
    }

    public static void reset() {
        synchronized (work) {
            work.clear();
        }
    }

    public static JobScheduler scheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Hands all enqueued work, and the work it enqueues in turn, to a fresh service instance. */
    public static void runQueuedWork() throws Exception {
        while (true) {
            List<JobWorkItem> items;
            synchronized (work) {
                items = new ArrayList<>(work);
                work.clear();
            }
            if (items.isEmpty()) {
                return;
            }
            Service service = Robolectric.buildService(tk.beldavio.ical.services.jobservice.JobService.class).create().get();
            Method handle = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            for (JobWorkItem item : items) {
                handle.invoke(service, item.getIntent());
            }
            service.onDestroy();
        }
    }

    /** Starts the JobService of a scheduled job with its extras, as the system does when it is due. */
    public static boolean startJob(int jobId) throws Exception {
        JobInfo info = scheduler().getPendingJob(jobId);
        Class<? extends android.app.job.JobService> serviceClass =
                Class.forName(info.getService().getClassName()).asSubclass(android.app.job.JobService.class);
        android.app.job.JobService service = Robolectric.buildService(serviceClass).create().get();
        Constructor<JobParameters> constructor = JobParameters.class.getConstructor(android.os.IBinder.class,
                String.class, int.class, PersistableBundle.class, android.os.Bundle.class, android.content.ClipData.class,
                int.class, boolean.class, boolean.class, boolean.class, android.net.Uri[].class, String[].class,
                android.net.Network.class);
        return service.onStartJob(constructor.newInstance(null, null, jobId, info.getExtras(), null, null, 0,
                false, false, false, null, null, null));
    }

    /** Runs the queued work, then waits until WorkManager has no unfinished work for the tag. */
    public static boolean runUntilDone(String tag, long timeoutMillis) throws Exception {
        runQueuedWork();
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        boolean done = Host.idleUntil(() -> {
            try {
                List<WorkInfo> infos = workManager.getWorkInfosByTag(tag).get();
                for (WorkInfo info : infos) {
                    if (!info.getState().isFinished()) {
                        return false;
                    }
                }
                return !infos.isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, timeoutMillis);
        runQueuedWork();
        return done;
    }
}
