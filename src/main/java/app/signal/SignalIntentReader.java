/*
 * Reads back the signal, chapter and payload extras that SignalBroadcaster puts on its intents;
 * each payload getter returns null when its extra is absent.
 */
package app.signal;

import android.content.Intent;

import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.tools.Success;

public abstract class SignalIntentReader {
    public SIGNAL getSignalExtra(Intent intent, String id) {
        if (id != null) {
            // -1 marks a missing extra; any other value is used as a SIGNAL ordinal, e.g. 0 gives
            // the first constant.
            int intExtra = intent.getIntExtra(id, -1);
            if (intExtra > -1) {
                return SIGNAL.values()[intExtra];
            }
        }
        return null;
    }

    public SIGNAL getSignalFromAction(Intent intent) {
        return SIGNAL.fromAction(intent.getAction());
    }

    public SIGNAL getSignal(Intent intent) {
        return getSignalExtra(intent, getSignalExtraKey());
    }

    /**
     * Null here makes getSignal return null; the exact-id matchers in MatcherFactory override it
     * with their prefixed id.
     */
    protected String getSignalExtraKey() {
        return null;
    }


    public Job getJobResult(Intent intent) {
        if (intent.hasExtra("JOB_RESULT")) {
            return (Job) intent.getSerializableExtra("JOB_RESULT");
        }
        return null;
    }

    public String getProgressMessage(Intent intent) {
        if (intent.hasExtra("PROGRESS_MESSAGE")) {
            return intent.getStringExtra("PROGRESS_MESSAGE");
        }
        return null;
    }

    public Success getProgress(Intent intent) {
        if (intent.hasExtra("PROGRESS")) {
            return (Success) intent.getSerializableExtra("PROGRESS");
        }
        return null;
    }


    public String getChapterId(Intent intent) {
        return intent.getStringExtra("CHAPTER_ID");
    }
}
