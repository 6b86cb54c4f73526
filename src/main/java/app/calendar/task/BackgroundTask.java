/*
 * Contract for work that runs with a counting listener handed in from outside. executeTask
 * receives the context, that listener and an untyped params object, and may throw the listed file,
 * parsing, calendar-lookup and cancellation exceptions.
 */
package app.calendar.task;

import android.content.Context;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;

import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.EmailClientDecodingException;
import tk.beldavio.ical.exceptions.EmptyFileException;
import tk.beldavio.ical.exceptions.IncompleteFileException;
import tk.beldavio.ical.exceptions.NoIcalendarFileException;
import tk.beldavio.ical.exceptions.ParsingWebsiteException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.processor.CountingProcessListener;

public interface BackgroundTask {

    /**
     * Gives the task the listener that receives its progress and results.
     */
    void setListener(CountingProcessListener processListener);

    /**
     * params has no fixed type here; each implementation casts it to the layout it expects.
     */
    Object executeTask(Context context, CountingProcessListener processListener, final Object params)
        throws FileNotFoundException, MalformedURLException,
            CalendarNotFoundException,
            EmailClientDecodingException, EmptyFileException,
            IncompleteFileException, NoIcalendarFileException,
            ParsingWebsiteException, ProcessingCancelledException;

    Class getTaskClass();
}
