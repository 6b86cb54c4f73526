/*
 * Pairs a Job with an Exception in two public, mutable fields.
 */
package app.model.result;

import tk.beldavio.ical.model.Job;

public class JobResult {
    public Job job;
    public Exception error;
    public JobResult(Job job, Exception error) {
        this.job = job;
        this.error = error;
    }
}
