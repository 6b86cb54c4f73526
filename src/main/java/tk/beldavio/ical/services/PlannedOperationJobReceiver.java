/*
 * Runs when a scheduled job fires, reads the job id and backoff count from its extras and passes
 * them to the app's own JobService. That class shares its simple name with the platform class
 * extended here, so it is fully qualified.
 */
package tk.beldavio.ical.services;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives scheduled jobs carrying an "id" extra and hands them over to the app's job service.
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
public class PlannedOperationJobReceiver extends JobService {

    private static final Logger logger = LoggerFactory.getLogger("tk.beldavio.ical.service.PlannedOperationJobReceiver");

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params == null) {
            logger.warn("Empty job found…");
        } else if (!params.getExtras().containsKey("id")) {
            logger.warn("Old job found…");
        } else {
            try {
                int id = params.getExtras().getInt("id", -1);
                // A missing backoff count becomes -1 and is passed on unchanged, while an id of -1
                // ends the job.
                int backoffCount = params.getExtras().getInt("jobserviceBackoffCount", -1);
                if (id == -1) {
                    logger.warn("Empty job found…");
                    return false;
                }

                String name = "RetriggerJobReceiver";
                tk.beldavio.ical.services.jobservice.JobService.startByJobId(name, this, id, backoffCount);
            } catch (Exception e) {
                logger.error("Failed to deserialize job: {}", params.getJobId(), e);
            }
        }
        // Returning false tells the scheduler the work finished synchronously.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
