package tk.beldavio.ical.processor;

import android.content.Context;

import reminder.ReminderScheduler;

public abstract class ContextualProcessor {

    private Context context;

    private ReminderScheduler scheduler;

    private boolean active;

    private boolean schedulerEnabled;

    public ContextualProcessor(Context context, boolean isSyncProcessor, boolean enableScheduler) {
        // The scheduler exists only when enabled, and onStart and onStop check schedulerEnabled,
        // so they never call a null scheduler.
        if (enableScheduler)
            scheduler = new ReminderScheduler(context);

        this.context = context;

        // Active means the processor was built as a sync processor.
        this.active = isSyncProcessor;

        this.schedulerEnabled = enableScheduler;
    }

    /**
     * When the Processor gets started, this method is called.
     */
    protected void onStart() {
        if (this.schedulerEnabled)
            scheduler.start();
    }

    /**
     * When the Processor gets stopped, this method is called.
     */
    protected void onStop() {
        if (this.schedulerEnabled)
            scheduler.stop();
    }

    protected Context getContext() {
        return this.context;
    }

    /**
     * @return if it is an active or an inactive Processor
     */
    public boolean isActive() {
        return this.active;
    }
}
