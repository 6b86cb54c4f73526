/*
 * Defines the callbacks that an event processor uses to report per-item outcomes for events,
 * attendees and alarms, along with start, finish and cancellation polling. The OPERATION and STATE
 * enums each hold three string resource ids and pick one according to the sync direction of a
 * StatusObject.
 */
package tk.beldavio.ical.processor;

import android.content.ContentValues;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import app.resources.ResourceIds;

public interface ProcessListener {
    enum OPERATION {
        /**
         * Resource ids are passed in the order none, server, local.
         */
        INSERT(ResourceIds.operationInsertNone, ResourceIds.operationInsertServer, ResourceIds.operationInsertLocal),
        UPDATE(ResourceIds.operationUpdateNone, ResourceIds.operationUpdateServer, ResourceIds.operationUpdateLocal),
        DELETE(ResourceIds.operationDeleteNone, ResourceIds.operationDeleteServer, ResourceIds.operationDeleteLocal),
        SAVE(ResourceIds.operationSaveNone, ResourceIds.operationSaveServer, ResourceIds.operationSaveLocal);

        private int stringResLocal;
        private int stringResServer;
        private int stringResNone;

        private OPERATION(int stringResNone, int stringResServer, int stringResLocal) {
            this.stringResNone = stringResNone;
            this.stringResServer = stringResServer;
            this.stringResLocal = stringResLocal;
        }

        /**
         * Null and NONE choose the none text, TO_SERVER chooses the server text, and any other
         * direction chooses the local text. For example, UPDATE with TO_SERVER gives
         * operationUpdateServer.
         */
        public int getStringRes(StatusObject.DIRECTION direction) {
            if (direction == null || direction == StatusObject.DIRECTION.NONE) {
                return stringResNone;
            } else if (direction == StatusObject.DIRECTION.TO_SERVER) {
                return stringResServer;
            } else {
                return stringResLocal;
            }
        }
    }

    enum TYPE {
        EVENT,
        REMINDER,
        ATTENDEE
    }


    enum STATE {
        /**
         * SUCCESS returns 0 for every direction. FAILED and QUITE_FAILED share resource ids, so
         * their text is the same.
         */
        SUCCESS(0, 0, 0),
        FAILED(ResourceIds.stateFailedNone, ResourceIds.stateFailedServer, ResourceIds.stateFailedLocal),
        QUITE_FAILED(ResourceIds.stateFailedNone, ResourceIds.stateFailedServer, ResourceIds.stateFailedLocal),
        SKIPPED(ResourceIds.stateSkippedNone, ResourceIds.stateSkippedServer, ResourceIds.stateSkippedLocal);
        private int stringResLocal;
        private int stringResServer;
        private int stringResNone;

        private STATE(int stringResNone, int stringResServer, int stringResLocal) {
            this.stringResNone = stringResNone;
            this.stringResServer = stringResServer;
            this.stringResLocal = stringResLocal;
        }

        public int getStringRes(StatusObject.DIRECTION direction) {
            if (direction == null || direction == StatusObject.DIRECTION.NONE) {
                return stringResNone;
            } else if (direction == StatusObject.DIRECTION.TO_SERVER) {
                return stringResServer;
            } else {
                return stringResLocal;
            }
        }
    }

    /**
     * The id here is a string, the entry's href, unlike the long ids of the other callbacks.
     */
    void onEventRaw(OPERATION operation, STATE state, String id, String rawValues, int line, Exception exception);

    /**
     * CountingProcessListener indexes results by a nonzero id, and attendee and alarm callbacks
     * look up their event under that id.
     */
    void onEventResult(OPERATION operation, STATE state, long id, VEvent event, ContentValues values, int line, Exception exception);

    void onAttendee(OPERATION operation, STATE state, long id, Attendee attendee, ContentValues values, int line, Exception exception);

    void onAlarm(OPERATION operation, STATE state, long id, VAlarm alarm, ContentValues values, int line, Exception exception);

    void onStart();

    /**
     * Called when the process is finished.
     *
     * @param text        a text which should be presented to the user (might be null)
     * @param interactive true if output should be presented to the user
     */
    void onFinish(String text, boolean interactive, boolean forcedText);

    /**
     * @return true if the underlying process should cancel as soon as possible.
     */
    boolean shouldCancel();
}
