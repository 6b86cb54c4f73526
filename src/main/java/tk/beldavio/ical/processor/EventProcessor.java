package tk.beldavio.ical.processor;

/**
 * Holds the callback that the event processors report to.
 */
public interface EventProcessor {

    /**
     * Everything a processor reports while it runs: each event, reminder and attendee result
     * (ProcessListener) and each time zone it changed (InsertProcessor.TimeZoneListener).
     * CountingProcessListener records them and passes them on to another ProcessCallback, such as
     * a running task.
     */
    interface ProcessCallback extends InsertProcessor.TimeZoneListener {
    }
}
