package app.calendar.importer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.text.ParseException;

import lombok.SneakyThrows;

import net.fortuna.ical4j.data.CalendarParser;
import net.fortuna.ical4j.data.CalendarParserFactory;
import net.fortuna.ical4j.data.ContentHandler;
import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * The ical4j CalendarBuilder with the hooks the importer needs: an ElementParsedListener that gets
 * every VEVENT as soon as it is complete, can skip entries that fail to parse and can cancel the
 * run; VTIMEZONE definitions can be left out; and subclasses hear when a calendar starts.
 */
public class CalendarBuilder extends net.fortuna.ical4j.data.CalendarBuilder {

    /**
     * The line number of the ParserException that ends a cancelled run.
     */
    private static final int CANCELLED_LINE = -100;

    private final boolean skipTimezoneParsing;

    private ElementParsedListener listener;

    public CalendarBuilder() {
        this(false);
    }

    /**
     * @param skipTimezoneParsing true leaves every VTIMEZONE out of the built calendar; the
     *                            zones are then looked up by their ids only.
     */
    public CalendarBuilder(boolean skipTimezoneParsing) {
        this(new HookParser(), skipTimezoneParsing);
    }

    private CalendarBuilder(HookParser parser, boolean skipTimezoneParsing) {
        super(parser);
        parser.builder = this;
        this.skipTimezoneParsing = skipTimezoneParsing;
    }

    /**
     * Builds the next calendar from the reader and reports to the listener while doing so. A null
     * listener builds like build(Reader).
     */
    public Calendar build(Reader reader, ElementParsedListener listener) throws IOException, ParserException {
        this.listener = listener;
        try {
            return build(reader);
        } finally {
            this.listener = null;
        }
    }

    /**
     * Called when a VCALENDAR has begun and before any of its content is added.
     */
    public void onCalendarStarted(Calendar calendar) {
    }

    /**
     * Hands the parser's events through Hooks, so every build of this builder runs with them.
     */
    private static final class HookParser implements CalendarParser {
        private final CalendarParser parser = CalendarParserFactory.getInstance().createParser();

        private CalendarBuilder builder;

        @Override
        public void parse(InputStream in, ContentHandler handler) throws IOException, ParserException {
            parse(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8), handler);
        }

        /**
         * A failure other than a cancel comes back as the project's ParserException, with the last
         * lines read before it.
         */
        @Override
        public void parse(Reader in, ContentHandler handler) throws IOException, ParserException {
            LastLinesReader reader = new LastLinesReader(in);
            try {
                parser.parse(reader, builder.new Hooks(handler));
            } catch (ParserException e) {
                if (e.getLineNo() == CANCELLED_LINE) {
                    throw e;
                }
                throw new app.calendar.importer.ParserException(e, reader.lastLines());
            }
        }
    }

    /**
     * Keeps the last three lines read, so that a parse error can show the input around it.
     */
    private static final class LastLinesReader extends java.io.FilterReader {
        private final java.util.ArrayDeque<String> lines = new java.util.ArrayDeque<>();
        private final StringBuilder current = new StringBuilder();

        private LastLinesReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int c = super.read();
            if (c >= 0) {
                append((char) c);
            }
            return c;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            for (int i = 0; i < count; i++) {
                append(buffer[offset + i]);
            }
            return count;
        }

        private void append(char c) {
            if (c != '\n') {
                current.append(c);
                return;
            }
            lines.addLast(current.toString());
            current.setLength(0);
            if (lines.size() > 3) {
                lines.removeFirst();
            }
        }

        private String lastLines() {
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                text.append(line).append('\n');
            }
            return text.append(current).toString();
        }
    }

    /**
     * Passes each content event on to the builder's own handler. An entry that fails is handed to
     * the listener: if it returns, the whole top-level component (or, outside components, the
     * property) is left out and parsing goes on.
     */
    private final class Hooks implements ContentHandler {
        private final ContentHandler handler;

        /**
         * Components open at this point: 1 inside a top-level component, 2 inside a sub-component.
         */
        private int depth;

        /**
         * Components still to be closed before the entry being left out ends.
         */
        private int skipDepth;

        private boolean skipProperty;

        private Hooks(ContentHandler handler) {
            this.handler = handler;
        }

        @Override
        public void startCalendar() {
            handler.startCalendar();
            onCalendarStarted(calendar);
            checkCancelled();
        }

        @Override
        public void endCalendar() {
            handler.endCalendar();
        }

        @Override
        public void startComponent(String name) {
            depth++;
            if (skipDepth > 0) {
                skipDepth++;
                return;
            }
            if (depth == 1) {
                checkCancelled();
                if (skipTimezoneParsing && Component.VTIMEZONE.equalsIgnoreCase(name)) {
                    skipDepth = 1;
                    return;
                }
            }
            try {
                handler.startComponent(name);
            } catch (RuntimeException e) {
                skipEntry(e, true);
            }
        }

        @Override
        public void endComponent(String name) {
            depth--;
            if (skipDepth > 0) {
                skipDepth--;
                return;
            }
            CalendarComponent finished = depth == 0 ? component : null;
            try {
                handler.endComponent(name);
            } catch (RuntimeException e) {
                skipEntry(e, true);
                return;
            }
            if (finished instanceof VEvent && listener != null) {
                if (!listener.onElementParsed(calendar, (VEvent) finished)) {
                    ComponentList components = calendar.getComponents();
                    if (!components.isEmpty() && components.get(components.size() - 1) == finished) {
                        components.remove(components.size() - 1);
                    }
                }
                checkCancelled();
            }
        }

        @Override
        public void startProperty(String name) {
            if (skipDepth > 0) {
                return;
            }
            skipProperty = false;
            try {
                handler.startProperty(name);
            } catch (RuntimeException e) {
                skipEntry(e, depth > 0);
            }
        }

        @Override
        public void parameter(String name, String value) throws URISyntaxException {
            if (skipDepth > 0 || skipProperty) {
                return;
            }
            try {
                handler.parameter(name, value);
            } catch (URISyntaxException | RuntimeException e) {
                skipEntry(e, depth > 0);
            }
        }

        @Override
        public void propertyValue(String value) throws URISyntaxException, ParseException, IOException {
            if (skipDepth > 0 || skipProperty) {
                return;
            }
            try {
                handler.propertyValue(value);
            } catch (URISyntaxException | ParseException | IOException | RuntimeException e) {
                skipEntry(e, depth > 0);
            }
        }

        @Override
        public void endProperty(String name) {
            if (skipDepth > 0 || skipProperty) {
                skipProperty = false;
                return;
            }
            try {
                handler.endProperty(name);
            } catch (RuntimeException e) {
                skipEntry(e, depth > 0);
            }
        }

        /**
         * Without a listener the failure ends the run, as in the plain builder. Otherwise the
         * listener decides; when it returns, the broken entry is dropped from the builder's state:
         * the top-level component it belongs to, or a property of the calendar itself.
         */
        @SneakyThrows
        private void skipEntry(Exception e, boolean inComponent) {
            if (listener == null) {
                throw e;
            }
            listener.handleException(e);

            property = null;
            if (inComponent) {
                subComponent = null;
                component = null;
                skipDepth = depth;
            } else {
                skipProperty = true;
            }
        }

        @SneakyThrows
        private void checkCancelled() {
            if (listener != null && listener.shouldCancel()) {
                throw new ParserException("Parsing cancelled", CANCELLED_LINE);
            }
        }
    }
}
