/*
 * Forwards each system job start to this package's JobService.notifyConnectivityChanged along with
 * the current WLAN.
 */
package tk.beldavio.ical.services.jobservice;

import android.annotation.TargetApi;
import android.app.job.JobParameters;

import tk.beldavio.ical.tools.network.NetworkUtils;

@TargetApi(21)
public class SystemJobServiceRetriever extends android.app.job.JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        JobService.notifyConnectivityChanged("SystemJobService", this, NetworkUtils.getCurrentWlan(this, true));
        // False tells the system the work finished synchronously, so jobFinished is not needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
