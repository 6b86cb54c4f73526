/*
 * Loads an iCalendar from a credential input adapter as a background task and reports parsing
 * progress to the loading view. loadCalendarFromAdapter opens the connection and unwraps gzip when
 * the first bytes carry its magic. It then guesses the text encoding by searching the first
 * buffered chunk for the encoded BEGIN:VCALENDAR marker, and hands the re-joined stream to
 * parseCalendar, which merges every calendar in the stream into one. handleParseError turns parser
 * failures into specific exceptions such as website, empty, incomplete or cancelled. A static map
 * shared by all instances caches calendars keyed by adapter hash and settings key; fetchCalendar
 * fills it and loadCalendarCached reads it.
 */
package app.calendar.task;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

import app.calendar.importer.CalendarBuilder;
import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.util.Calendars;

import app.resources.ResourceIds;
import app.calendar.importer.ImportExceptionHandler;
import app.io.IoUtils;
import app.support.Throttle;
import app.ui.loading.LoadingErrorView;
import util.bytes.ByteArrays;

import tk.beldavio.ical.exceptions.EmailClientDecodingException;
import tk.beldavio.ical.exceptions.EmptyFileException;
import tk.beldavio.ical.exceptions.IncompleteFileException;
import tk.beldavio.ical.exceptions.NoFsReadPermission;
import tk.beldavio.ical.exceptions.NoIcalendarFileException;
import tk.beldavio.ical.exceptions.ParsingWebsiteException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.connectionhandles.AbstractConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.WebdavConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.WebdavReadOnlyConnectionHandle;
import tk.beldavio.ical.processor._import.ImportConfiguration;

public abstract class CalendarLoader extends DialogTask<CredentialInputAdapter, Calendar> {
    private static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tasks.CalendarLoader");

    /**
     * Shared by every loader and by the static load methods; keys combine adapter.hashCode() with
     * the configuration's settings key. A lookup miss in loadCalendarCached empties it, dropping
     * calendars of other sources or settings before the new load.
     */
    private static Map calendarCache = new HashMap();

    /**
     * Number of events parsed in the current fetchCalendar run; reset to zero at its start and
     * raised once per parsed event by the listener.
     */
    private int eventCount = 0;

    /**
     * Limits how often progress text is pushed to the view; consulted through tryAcquire in
     * onElementParsed.
     */
    private Throttle throttle = new Throttle(500L);

    /**
     * Localized progress label with a trailing space; the event count is appended to it, giving
     * the label followed by 42 after 42 events.
     */
    private String prefix;

    /**
     * Import settings for fetchCalendar: they supply the cache key, the preferred encoding, the
     * timezone-skip flag and whether error recovery is used.
     */
    private ImportConfiguration configuration;

    protected CalendarLoader(Fragment fragment, LoadingErrorView loadingErrorView, ImportConfiguration configuration) {
        super(fragment, loadingErrorView);
        this.prefix = fragment.getString(ResourceIds.events_parsed_prefix) + " ";

        this.configuration = configuration;
    }

    /**
     * Empties the shared cache, so the next cached load skips the lookup and reads from the source
     * again.
     */
    public static void clearCache() {
        log.debug("Remove cached calendar.");
        calendarCache.clear();
    }

    /**
     * Picks the charset in which the encoded BEGIN:VCALENDAR marker occurs in the buffer and
     * returns it with the marker's byte index. Candidates are tried in order: the configured
     * encoding, UTF-8, UTF-16, UTF-16BE, UTF-16LE, UTF-32; the first hit wins. pos only decides
     * whether to search at all: when it is zero or negative the result is UTF-8 with index 0. If
     * no candidate matches, or detection throws, UTF-8 is returned with the last search result,
     * which the caller treats as offset 0 when negative.
     */
    private static Pair<Charset, Integer> detectCharset(byte[] array, int pos,
                                                       String encoding) {
        Charset charset = Charset.forName("UTF-8");
        int index = 0;
        Exception e;
        int actualChunckSize = pos;
        if (actualChunckSize > 0) {
            try {
                //test configuration
                if (!TextUtils.isEmpty(encoding)) {
                    // An unknown or unsupported encoding name makes Charset.forName throw; that is
                    // logged and detection continues with the standard candidates.
                    try {
                        Charset preferred = Charset.forName(encoding);
                        index = containsBytes("BEGIN:VCALENDAR", array, preferred);
                        if (index >= 0) {
                            log.info("Using preffered encoding: {}", encoding);
                            return new Pair<Charset, Integer>(preferred,
                                                              index);
                        }
                        log.info("Preffered encoding not correct: {}", encoding);
                    } catch (Exception e2) { // IllegalArgumentException
                        log.warn("Prefereed encoding not valid: {}", encoding);
                    }
                }

                // UTF-8 is tried before the wider encodings, so any file whose marker is stored as
                // single bytes resolves here.
                index = containsBytes("BEGIN:VCALENDAR", array, charset);
                if (index >= 0)
                    return new Pair<Charset, Integer>(charset, index);

                long start = System.currentTimeMillis();
                try {
                    //Test for encodings
                    Charset candidate = Charset.forName("UTF-16");
                    index = containsBytes("BEGIN:VCALENDAR", array, candidate);
                    if (index >= 0) {
                        charset = candidate;
                        return new Pair<Charset, Integer>(charset, index);
                    }

                    candidate = Charset.forName("UTF-16BE");
                    index = containsBytes("BEGIN:VCALENDAR", array, candidate);
                    if (index >= 0) {
                        charset = candidate;
                        return new Pair<Charset, Integer>(charset, index);
                    }

                    candidate = Charset.forName("UTF-16LE");
                    index = containsBytes("BEGIN:VCALENDAR", array, candidate);
                    if (index >= 0) {
                        charset = candidate;
                        return new Pair<Charset, Integer>(charset, index);
                    }

                    candidate = Charset.forName("UTF-32");
                    index = containsBytes("BEGIN:VCALENDAR", array, candidate);
                    if (index >= 0) {
                        charset = candidate;
                        return new Pair<Charset, Integer>(charset, index);
                    } else
                        log.warn("Encoding could not be determined using UTF-8");
                } finally {
                    if (charset != null)
                        log.info("Finding encoding [{}] took {}ms",
                              new Object[]{charset.name(), System.currentTimeMillis() - start});
                }
            } catch (Exception expt) {
                e = expt;
                log.error("Could not determine encoding. ", e);
            }
        }
        return new Pair<Charset, Integer>(charset, index);
    }

    /**
     * Returns a cached calendar when a configuration is given and the cache holds an entry for
     * this adapter and settings; otherwise loads from the adapter. Without a configuration the
     * cache is neither read nor cleared. Nothing is stored here; only fetchCalendar caches its
     * result.
     */
    public static Calendar loadCalendarCached(Context context,
                                              CredentialInputAdapter adapter, ImportConfiguration config,
                                              ElementParsedListener listener)
            throws FileNotFoundException, MalformedURLException,
            EmailClientDecodingException, EmptyFileException,
            IncompleteFileException, NoIcalendarFileException,
            ParsingWebsiteException, ProcessingCancelledException {

        Calendar calendar = null;
        String cacheKey = null;

        // The size check avoids building a key when nothing is cached.
        if (config != null && calendarCache.size() > 0) {
            cacheKey = adapter.hashCode() + config.getSettingsKey();
            calendar = (Calendar) calendarCache.get(cacheKey);
            if (calendar != null)
                return calendar;

            // clear cache if it contains something
            calendarCache.clear();
        }

        return loadCalendarFromAdapter(context, adapter, config, listener);
    }

    /**
     * Builds one calendar from the reader, then keeps building further calendars from the same
     * stream and merging them with Calendars.merge until the builder raises a ParserException. The
     * listener's onFinished receives null after success, or the exception on failure, which is
     * then rethrown. Reader and stream are closed on every path, so callers must not reuse them.
     */
    private static Calendar parseCalendar(SequenceInputStream inputStream,
                                          Charset charSet, ElementParsedListener listener,
                                          boolean skipTimezoneParsing) throws IOException,
            ParserException {
        InputStreamReader reader = null;
        try {
            // Parse the file and build a Calendar
            CalendarBuilder builder = new CalendarBuilder(
                    skipTimezoneParsing);

            // Decodes with the detected charset; bytes before the chosen offset have already been
            // dropped, so they never reach the parser.
            reader = new InputStreamReader(inputStream, charSet);

            Calendar calendar;
            try {
                calendar = builder.build(reader, listener);
                Calendar cal;
                try {
                    // Further calendars in the same stream are merged into the first one
                    while (true) {
                        cal = builder.build(reader, listener);
                        calendar = Calendars.merge(calendar, cal);
                    }
                } catch (ParserException pe) {
                    // An "expected [begin]" error or an unexpected end of file after the first
                    // calendar means no further calendar follows, so the loop ends normally. Any
                    // other parser message propagates. An empty message also just ends the loop,
                    // while a non-parser exception propagates.
                    final String message = pe.getMessage();
                    if (!TextUtils.isEmpty(message)
                       && !(message.toLowerCase().matches(".*error at line [1-9]+:expected \\[begin\\].*")
                           || message.toLowerCase().contains("unexpected end of file")))
                       throw pe;
                }

                // Reached only after the merge loop ended through an accepted ParserException,
                // since the loop has no other exit.
                if (listener != null)
                    listener.onFinished(null);
                return calendar;
            } catch (IOException | ParserException parserException) {
                if (listener != null)
                    listener.onFinished(parserException);

                throw parserException;
            }
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(inputStream);
        }
    }

    @SneakyThrows
    private static Calendar loadCalendarFromAdapter(Context context,
                                                    CredentialInputAdapter adapter, ImportConfiguration config,
                                                    ElementParsedListener listener)
            throws FileNotFoundException, MalformedURLException,
            EmailClientDecodingException, EmptyFileException,
            IncompleteFileException, NoIcalendarFileException,
            ParsingWebsiteException, ProcessingCancelledException {

        AbstractConnectionHandle connectionHandle = null;
        String backupEncoding = null;
        boolean skipTimezoneParsing = false;
        int initialBueferSize = 8192;

        if (config != null) {
            backupEncoding = config.getEncoding();
            skipTimezoneParsing = config.getSkipTimezoneParsing();
        }

        try {
            connectionHandle = adapter.getConnectionHandle(context, null);
            InputStream is = connectionHandle.openInputStream(context);
            byte[] firstIndex = new byte[initialBueferSize];
            // One read may return fewer bytes than the buffer holds, or -1 at end of stream;
            // chunkSize records how many are valid.
            int chunkSize = is.read(firstIndex);

            // gzip magic bytes 0x1f 0x8b
            if (chunkSize >= 2 && firstIndex[0] == 31 && firstIndex[1] == -117) {
                // The peeked bytes are put back in front of the remaining stream so the
                // decompressor sees the complete gzip data; a fresh chunk of decompressed bytes
                // then replaces the peek.
                InputStream gzis = new GZIPInputStream(new SequenceInputStream(new ByteArrayInputStream(
                        firstIndex, 0, chunkSize), is));
                firstIndex = new byte[initialBueferSize];
                chunkSize = gzis.read(firstIndex);
                is = gzis;
            }

            Pair<Charset, Integer> charsetResult = detectCharset(firstIndex, chunkSize,
                                                                 backupEncoding);
            // Bytes before the marker are dropped. With chunkSize 8192 and the marker at index 40,
            // the first part is bytes 40 to 8191 (8152 bytes), followed by the rest of the source;
            // with no marker found the whole chunk is kept.
            int offset = charsetResult.second >= 0 ? charsetResult.second : 0;
            is = new SequenceInputStream(new ByteArrayInputStream
                                                 (firstIndex, offset,
                                                  chunkSize - offset), is);

            // The cast holds because is was reassigned to a SequenceInputStream just above.
            return parseCalendar((SequenceInputStream) is, charsetResult.first, listener, skipTimezoneParsing);

        } catch (ParserException parseException) {
            // Maps the parser message to a more specific exception; this call always throws.
            handleParseError(parseException, connectionHandle, adapter);
        } catch (Exception e) {
            // For file sources, a FileNotFoundException whose message mentions permission denied
            // becomes NoFsReadPermission; every other exception is rethrown as is.
            if (adapter.getType() == CredentialInputAdapter.TYPE.FILE
                    && e instanceof FileNotFoundException && e.getMessage() != null &&
                    e.getMessage().toLowerCase().contains("permission denied")) {
                throw new NoFsReadPermission(e);
            }

            throw e;
        } finally {
            // The handle is closed on success too; parseCalendar has already closed the stream.
            IoUtils.closeQuietly(connectionHandle);
        }
        return null;
    }

    /**
     * Uses the same key form as loadCalendarCached, so a later lookup with an equal adapter hash
     * and settings key hits.
     */
    private static void cacheCalendar(Calendar calendar,
                                      BasicInputAdapter adapter, ImportConfiguration config) {
        log.debug("Setting cached calendar.");
        calendarCache.put(
                adapter.hashCode() + config.getSettingsKey(),
                calendar);
    }

    /**
     * Turns a ParserException into the most specific exception its message supports and always
     * throws. Checks run in order: an empty message is rethrown as is, line number -100 becomes
     * ProcessingCancelledException, then the message patterns are tested. The HTML and
     * email-decoding patterns must come before the generic expected-begin pattern, which matches
     * them as well.
     */
    private static void handleParseError(final ParserException exception, final AbstractConnectionHandle connectionHandle,
                                         final BasicInputAdapter adapter) throws ParserException,
            EmailClientDecodingException, EmptyFileException, IncompleteFileException,
            NoIcalendarFileException, ParsingWebsiteException, ProcessingCancelledException {
        log.error("Loading calendar failed on: {}", adapter.toString());
        final String message = exception.getMessage();
        if (android.text.TextUtils.isEmpty(message))
            throw exception;
        final String messageLowerCase = message.toLowerCase();
        if (exception.getLineNo() == -100)
            throw new ProcessingCancelledException();
        if (messageLowerCase.matches(".*error at line [1-9]+:expected \\[begin\\].*(doctype|html).*")) {
            if (connectionHandle instanceof WebdavReadOnlyConnectionHandle) {
                log.warn("Returning website exception with url.");
                throw new ParsingWebsiteException(connectionHandle.getResource().toString(), exception);
            } else if (connectionHandle instanceof WebdavConnectionHandle) {
                log.warn("Returning website exception with url.");
                throw new ParsingWebsiteException(connectionHandle.getResource().toString(), exception);
            }
            log.warn("Returning website exception without url.");
            throw new ParsingWebsiteException(exception);
        } else {
            // Either of two localized decoding-error texts after the expected-begin prefix is
            // reported as EmailClientDecodingException.
            if (messageLowerCase.matches(".*error at line [1-9]+:expected \\[begin\\](.*there was an error while decoding the message.*|.*beim entschlüsseln der nachricht ist ein fehler aufgetreten.*)")) {
                throw new EmailClientDecodingException(exception);
            }
            // Any other expected-begin message means the content is not an iCalendar file.
            if (messageLowerCase.matches(".*error at line [1-9]+:expected \\[begin\\].*")) {
                if (connectionHandle instanceof WebdavReadOnlyConnectionHandle) {
                    log.warn("Returning website exception with url.");
                    throw new NoIcalendarFileException(connectionHandle.getResource().toString(), exception);
                } else if (connectionHandle instanceof WebdavConnectionHandle) {
                    log.warn("Returning website exception with url.");
                    throw new NoIcalendarFileException(connectionHandle.getResource().toString(), exception);
                }
                log.warn("Returning default no icalendar exception.");
                throw new NoIcalendarFileException(exception);
            } else {
                if (messageLowerCase.contains("unexpected end of file")) {
                    if (exception.getLineNo() == 1) {
                        throw new EmptyFileException(exception);
                    }
                    throw new IncompleteFileException(exception);
                }
            }
        }
        // Messages matching none of the patterns propagate unchanged.
        throw exception;
    }

    /**
     * Loads the calendar with this loader's configuration, reports progress through a listener and
     * stores the result in the shared cache. The event counter is reset first, so each run counts
     * from zero.
     */
    protected Calendar fetchCalendar(CredentialInputAdapter adapter)
            throws FileNotFoundException, MalformedURLException,
            EmailClientDecodingException, EmptyFileException,
            IncompleteFileException, NoIcalendarFileException,
            ParsingWebsiteException, ProcessingCancelledException {

        this.eventCount = 0;

        this.showLoadingText(ResourceIds.loading_calendar);

        // The anonymous handler reaches this loader's private state only through the static
        // accessors below.
        Calendar calendar = loadCalendarCached(getContext(), adapter, configuration, new ImportExceptionHandler(getContext()) {

            @Override
            @SneakyThrows
            public void handleException(Exception e) {
                // With error recovery off the exception is rethrown; @SneakyThrows allows this
                // even though the override declares no checked exceptions.
                if (getConfiguration(CalendarLoader.this)
                        .getUseErrorRecovery()) {
                    super.handleException(e);
                } else
                    throw e;
            }

            @Override
            public boolean onElementParsed(Calendar calendar,
                                           VEvent vEvent) {
                // Counts every parsed event, but the label is only refreshed when the throttle
                // permits, so the label lags the real count between updates.
                setEventCount(CalendarLoader.this, getEventCount(CalendarLoader.this) + 1);

                if (getThrottle(CalendarLoader.this).tryAcquire(false))
                    CalendarLoader.this.showLoadingMessage(getPrefix(CalendarLoader.this) + getEventCount(CalendarLoader.this));

                return true;
            }

            @Override
            public boolean shouldCancel() {
                // Parsing stops once the task itself has been asked to cancel.
                return CalendarLoader.this.shouldCancel();
            }

            // Completion needs no handling here; parseCalendar's result or exception reaches
            // fetchCalendar directly.
            @Override
            public void onFinished(Exception parserException) {

            }
        });

        // Cached under this adapter and configuration, so a later loadCalendarCached with the same
        // values returns it without reloading.
        cacheCalendar(calendar, adapter, configuration);

        return calendar;
    }

    /**
     * These static accessors give the anonymous listener in fetchCalendar access to private
     * fields.
     */
    static ImportConfiguration getConfiguration(CalendarLoader fetchListener) {
        return fetchListener.configuration;
    }

    static int getEventCount(CalendarLoader outerClass) {
        return outerClass.eventCount;
    }

    static String getPrefix(CalendarLoader outerClass) {
        return outerClass.prefix;
    }

    static Throttle getThrottle(CalendarLoader outerClass) {
        return outerClass.throttle;
    }

    static void setEventCount(CalendarLoader outerClass, int eventCount) {
        outerClass.eventCount = eventCount;
    }

    // Position of the needle, encoded with the given charset, inside content
    private static int containsBytes(String needle, byte[] content, Charset charset) {
        return ByteArrays.indexOf(content, needle.getBytes(charset));
    }

    /**
     * Passes no configuration: the cache is not consulted, no preferred encoding is tried and
     * timezones are parsed.
     */
    public static Calendar loadCalendarDefault(Context context,
                                               CredentialInputAdapter adapter)
            throws FileNotFoundException, MalformedURLException,
            EmailClientDecodingException, EmptyFileException,
            IncompleteFileException, NoIcalendarFileException,
            ParsingWebsiteException, ProcessingCancelledException {
        return loadCalendarCached(context, adapter, null, null);
    }

    /**
     * Same as loadCalendarDefault, but forwards parse events to the given listener.
     */
    public static Calendar loadCalendarWithListener(Context context,
                                                    CredentialInputAdapter adapter, ElementParsedListener listener)
            throws FileNotFoundException, MalformedURLException,
            EmailClientDecodingException, EmptyFileException,
            IncompleteFileException, NoIcalendarFileException,
            ParsingWebsiteException, ProcessingCancelledException {
        return loadCalendarCached(context, adapter, null, listener);
    }

    /**
     * Background work of the task; delegates to fetchCalendar, which also caches the result.
     */
    @Override
    protected Calendar doInBackground(CredentialInputAdapter adapter) throws FileNotFoundException,
            MalformedURLException, EmailClientDecodingException,
            EmptyFileException, IncompleteFileException,
            NoIcalendarFileException, ParsingWebsiteException,
            ProcessingCancelledException {
        return this.fetchCalendar(adapter);
    }
}
