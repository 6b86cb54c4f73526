package tk.beldavio.ical.tools;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import tk.beldavio.ical.processor.ProcessListener;

/**
 * Represents the result of an import or sync.
 */
public class Success implements Serializable {
    /**
     * An add-on to show with this success.
     */
    private String addition;

    /**
     * Overall count of entries.
     */
    public int overallCount;

    /**
     * Counts per type, operation and state.
     */
    private int[][][] progress;

    /**
     * Overall count of processed (or had to be processed) events.
     */
    public int overallEventsProcessed;

    /**
     * Overall count of processed (or had to be processed) deleted events.
     */
    public int overallEventsProcessedDeleted;

    /**
     * Timezone pairs (source->target) that were encountered.
     */
    public Set<String> timezones = new HashSet<String>();

    /**
     * If verification failed.
     */
    private boolean verificationFailed = false;

    /**
     * The file rolling state, -1 when inactive.
     */
    private int fileRolling = -1;

    private static final long serialVersionUID = 1L;

    /**
     * Instantiates the success-object and the sub-arrays.
     *
     */
    public Success() {
        // Dimensions follow the enum sizes at construction, and every index used below is an
        // ordinal. Reordering or adding constants changes which cell a count lands in, and merge()
        // needs both objects to have equal dimensions.
        final int TYPE_CNT = ProcessListener.TYPE.values().length;
        final int OP_CNT = ProcessListener.OPERATION.values().length;
        final int STATUS_CNT = ProcessListener.STATE.values().length;
        progress = new int[TYPE_CNT][OP_CNT][STATUS_CNT];
    }

    /**
     * Adds a timezone-pair to the list of timezones.
     *
     * @param source The source timezone.
     * @param target The target timezone the calendar falls back to.
     */
    public void addTimezonePair(TimeZone source, TimeZone target) {
        // Null zones appear as "No timezone", e.g. "Europe/Berlin->No timezone". Since timezones
        // is a set, each pair is kept once.
        final String sourceOrNoTimezone = source == null ? "No timezone" : source.getID();
        final String targetOrNoTimezone = target == null ? "No timezone" : target.getID();

        final String tzDescriptor =
                sourceOrNoTimezone + "->" + targetOrNoTimezone;

        if (!timezones.contains(tzDescriptor)) {
            timezones.add(tzDescriptor);
        }
    }

    /**
     * Adds progress to this success.
     */
    public void addProgress(ProcessListener.TYPE type, ProcessListener.OPERATION operation,
                            ProcessListener.STATE state, int by) {
        // These totals grow by one per call whatever by is. For example, addProgress(EVENT,
        // INSERT, SUCCESS, 3) adds 3 to the cell but only 1 to overallEventsProcessed. Deletions
        // are counted separately.
        if (type == ProcessListener.TYPE.EVENT) {
            if (operation != ProcessListener.OPERATION.DELETE) {
                overallEventsProcessed++;
            } else {
                overallEventsProcessedDeleted++;
            }
        }

        progress[type.ordinal()][operation.ordinal()][state.ordinal()] += by;
    }

    /**
     * Merges another success-object result into this object.
     */
    public void merge(Success s) {
        // Only counts and timezones are merged; addition, verificationFailed and fileRolling of s
        // are left out.
        timezones.addAll(s.timezones);
        overallCount += s.overallCount;
        overallEventsProcessed += s.overallEventsProcessed;
        overallEventsProcessedDeleted += s.overallEventsProcessedDeleted;

        for (ProcessListener.TYPE type : ProcessListener.TYPE.values()) {
            for (ProcessListener.OPERATION op : ProcessListener.OPERATION.values()) {
                for (ProcessListener.STATE status : ProcessListener.STATE.values()) {
                    final int by = s.progress[type.ordinal()][op.ordinal()][status.ordinal()];
                    progress[type.ordinal()][op.ordinal()][status.ordinal()] += by;
                }
            }
        }
    }

    /**
     * Describes this success one-line for usage in verification or logs.
     */
    public String describe() {
        final StringBuilder sb = new StringBuilder();

        // Example output: "Overall entrycount: 5, EVENT/INSERT/SUCCESS/3,
        // Timezones[Europe/Berlin->UTC ]". Zero cells are skipped, and each timezone is followed
        // by a space.
        sb.append("Overall entrycount: " + overallCount);

        for (ProcessListener.TYPE type : ProcessListener.TYPE.values()) {
            for (ProcessListener.OPERATION op : ProcessListener.OPERATION.values()) {
                for (ProcessListener.STATE status : ProcessListener.STATE.values()) {
                    final int by = progress[type.ordinal()][op.ordinal()][status.ordinal()];

                    if (by > 0) {
                        sb.append(", " + type + "/" + op + "/" + status + "/"
                                + by);
                    }
                }
            }
        }

        if ((timezones != null) && (timezones.size() > 0)) {
            sb.append(", Timezones[");

            for (String s : timezones) {
                sb.append(s);
                sb.append(" ");
            }

            sb.append("]");
        }

        return sb.toString();
    }

    /**
     * @return Returns the result of all failing events
     * (Update+Insert+Save).
     */
    public int getFailedCount() {
        // DELETE failures are not included.
        return getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.UPDATE,
                ProcessListener.STATE.FAILED)
                + getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.INSERT,
                ProcessListener.STATE.FAILED)
                + getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.SAVE,
                ProcessListener.STATE.FAILED);
    }

    /**
     * @return Returns the result of all succeeded events
     * (Update+Insert+Save).
     */
    public int getSuccessCount() {
        return getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.UPDATE,
                ProcessListener.STATE.SUCCESS)
                + getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.INSERT,
                ProcessListener.STATE.SUCCESS)
                + getProgress(ProcessListener.TYPE.EVENT, ProcessListener.OPERATION.SAVE,
                ProcessListener.STATE.SUCCESS);
    }

    /**
     * Counts all progress entries with the given state.
     */
    public int countByState(ProcessListener.STATE state) {
        int count = 0;

        for (ProcessListener.TYPE t : ProcessListener.TYPE.values()) {
            for (ProcessListener.OPERATION o : ProcessListener.OPERATION.values()) {
                // Sums over every type and operation, not only events.
                count += progress[t.ordinal()][o.ordinal()][state.ordinal()];
            }
        }

        return count;
    }

    /**
     * @return the add-on for a success.
     */
    public String getAddition() {
        return addition;
    }

    /**
     * Retrieves progress for a type and a state.
     *
     * @param type      The type of object
     * @param operation The operation
     * @param status    status of result
     * @return result for a certain combination
     */
    public int getProgress(ProcessListener.TYPE type, ProcessListener.OPERATION operation,
                           ProcessListener.STATE status) {
        return progress[type.ordinal()][operation.ordinal()][status.ordinal()];
    }

    /**
     * @return the file rolling state.
     */
    public int getFileRolling() {
        return fileRolling;
    }

    /**
     * @return if this imports, had any events in it.
     */
    public boolean hasEventsProcessed() {
        // Also true for runs that only deleted events.
        return (overallEventsProcessed > 0) || (overallEventsProcessedDeleted > 0);
    }

    /**
     * @return if this import had any timezones in it.
     */
    public boolean hasTimezones() {
        return timezones.size() > 0;
    }

    /**
     * Sets an add-on string.
     *
     * @param addition The string to filled with.
     */
    public void setAddition(String addition) {
        this.addition = addition;
    }

    /**
     * Sets the file rolling state.
     */
    public void setFileRolling(int file) {
        this.fileRolling = file;
    }

    /**
     * Reset the filerolling.
     */
    public void resetFileRolling() {
        fileRolling = -2;
    }

    /**
     * Sets verification to be failed.
     */
    public void markVerificationFailed() {
        verificationFailed = true;
    }

    /**
     * @return If the verification failed.
     */
    public boolean isVerificationFailed() {
        return verificationFailed;
    }
}
