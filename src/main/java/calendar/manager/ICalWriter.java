/*
 * Serializes an ical4j Calendar to iCalendar text, either into a String or as UTF-8 onto a stream,
 * reporting progress per top-level property and component. Both entry points go through
 * writeCalendar, which validates first, writes the VCALENDAR frame itself and writes each VEVENT
 * property by property so RDATE period lists get an explicit VALUE=PERIOD form. Other components
 * and properties use ical4j's own string form.
 */
package calendar.manager;

import app.progress.WriteProgress;
import app.progress.WriteOptions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.validate.ValidationException;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RDate;

import app.io.IoUtils;

/**
 * ical4j serializer, which writes RDATE periods explicitly.
 */
public abstract class ICalWriter {

    /**
     * Closing the StringWriter inside writeCalendar does not affect its buffer, so the text can
     * still be read; no progress options are passed.
     */
    public static String toIcalString(Calendar cal)
            throws IOException, ValidationException {
        Writer writer = null;
        try {
            writer = new StringWriter();
            writeCalendar(cal, writer, null);
            return ((StringWriter) writer).getBuffer().toString();

        } finally {
            IoUtils.closeQuietly(writer);
        }

    }

    /**
     * On failure the writer, or the bare stream if the writer could not be built, is closed before
     * rethrowing, so the caller's stream is closed either way. The final close repeats the one in
     * writeCalendar.
     */
    public static void writeTo(Calendar cal, OutputStream stream, WriteOptions options)
            throws IOException, ValidationException {
        Writer writer = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
            writeCalendar(cal, writer, options);
        } catch (Throwable t){
            if (writer != null) {
                IoUtils.closeQuietly(writer);
            } else {
                IoUtils.closeQuietly(stream);
            }
            throw t;
        }
        IoUtils.closeQuietly(writer);

    }

    /**
     * Validation runs before anything is written, so an invalid calendar throws with the writer
     * untouched. The progress total counts only top-level items: 3 properties and 10 components
     * give 13 steps, however many alarms an event holds. The writer is closed here.
     */
    private static void writeCalendar(Calendar cal, Writer writer, WriteOptions options) throws IOException, ValidationException {
        cal.validate();
        WriteProgress progress = new WriteProgress(options);
        progress.setTotal((cal.getProperties() != null ? cal.getProperties().size() : 0) +
                (cal.getComponents() != null ? cal.getComponents().size() : 0));
        writer.write(Calendar.BEGIN);
        writer.write(':');
        writer.write(Calendar.VCALENDAR);
        writer.write("\r\n");
        // No line break is written after toString output; each line's ending comes from ical4j's
        // string form.
        if (cal.getProperties() != null) {
            for (Iterator i = cal.getProperties().iterator(); i.hasNext(); ) {
                Property next = (Property) i.next();
                writer.write(next.toString());
                progress.step();
            }
        }

        if (cal.getComponents() != null) {
            for (Iterator i = cal.getComponents().iterator(); i.hasNext(); ) {
                Component next = (Component) i.next();
                if (next instanceof VEvent) {
                    VEvent event = (VEvent) next;
                    writer.write(Component.BEGIN);
                    writer.write(':');
                    writer.write(VEvent.VEVENT);
                    writer.write("\r\n");

                    // write event properties, RDATEs with periods as explicit period values
                    for (Iterator j = event.getProperties().iterator(); j.hasNext(); ) {
                        Property prop = (Property) j.next();
                        // For such an RDATE only the name, VALUE=PERIOD and the period list are
                        // written, so other parameters on it are not carried over.
                        if (prop instanceof RDate && ((RDate) prop).getPeriods() != null
                                && ((RDate) prop).getPeriods().size() > 0) {

                            writer.write(prop.getName() + ";VALUE=PERIOD:" +
                                    ((RDate) prop).getPeriods().toString());
                            writer.write("\r\n");

                        } else {
                            writer.write(prop.toString());
                        }

                    }

                    // write alarms individually
                    for (Iterator j = event.getAlarms().iterator(); j.hasNext(); ) {
                        VAlarm alarm = (VAlarm) j.next();
                        writer.write(alarm.toString());
                    }

                    writer.write(Component.END);
                    writer.write(':');
                    writer.write(VEvent.VEVENT);
                    writer.write("\r\n");

                } else {
                    // Components other than VEVENT, such as time zones, are written whole through
                    // toString.
                    writer.write(next.toString());
                }
                progress.step();
            }

        }
        writer.write("END");
        writer.write(':');
        writer.write("VCALENDAR");
        writer.write("\r\n");
        writer.flush();
        writer.close();
        // Reached only when every write and the close succeeded.
        progress.finish();
    }
}
