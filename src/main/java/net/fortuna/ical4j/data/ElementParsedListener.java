package net.fortuna.ical4j.data;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * Follows a parse run of app.calendar.importer.CalendarBuilder: it is handed every VEVENT as soon
 * as it is complete, decides about entries that fail to parse, can cancel the run, and hears how
 * the run ended.
 */
public interface ElementParsedListener {

    /**
     * @return true to keep the event in the calendar being built, false to drop it once it has
     * been handed over here (for example while streaming).
     */
    boolean onElementParsed(Calendar calendar, VEvent event);

    /**
     * Checked while parsing. True ends the run with a ParserException at line -100.
     */
    boolean shouldCancel();

    /**
     * Called when an entry fails to parse. Returning skips that entry and parsing goes on;
     * throwing ends the run with that exception.
     */
    void handleException(Exception e) throws Exception;

    /**
     * Called once at the end of a run, with null on success or the exception that ended it.
     */
    void onFinished(Exception e);
}
