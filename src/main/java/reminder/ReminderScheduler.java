package reminder;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brackets one processing run: the processors call start and stop around an import or export, a
 * planned run calls start and finish around the whole schedule. The callers use nothing but this
 * bracket, so it only keeps and logs whether a run is active.
 */
public class ReminderScheduler {
    private static final Logger logger = LoggerFactory.getLogger(ReminderScheduler.class);

    private final Context context;

    private long startedAt;

    public ReminderScheduler(Context context) {
        this.context = context;
    }

    public synchronized void start() {
        startedAt = System.currentTimeMillis();
        logger.debug("Run started in {}", context.getPackageName());
    }

    public synchronized void stop() {
        if (startedAt != 0) {
            logger.debug("Run stopped after {}ms", System.currentTimeMillis() - startedAt);
            startedAt = 0;
        }
    }

    /**
     * Ends the run of a planned schedule, whatever state the processors left.
     */
    public void finish() {
        stop();
    }
}
