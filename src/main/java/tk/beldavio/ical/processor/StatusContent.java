/*
 * Holds the payload of one status entry, which is an ical4j object with its ContentValues, a raw
 * href and text, or an exception, each filled by its own constructor. The ContentValues and the
 * exception are transient and are written by hand after the default fields. An exception that is
 * not already a SerializableException is wrapped in one built with the context, and the context is
 * cleared after each write.
 */
package tk.beldavio.ical.processor;

import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.ical.exceptions.SerializableException;

import app.support.ContentValuesSerializer;

public class StatusContent<E> implements Serializable {
    private transient ContentValues values;
    private String href;
    private String rawValue;

    private Calendar calendar;
    private E object;
    private transient Exception exception;
    private transient Context context;
    private static final long serialVersionUID = 1l;

    public StatusContent(Object object, ContentValues values) {
        // Unchecked cast. The stored object is typed as E with no runtime check.
        this.object = (E) object;
        this.values = values;
    }

    /**
     * Reads must follow writeObject's order: default fields, then ContentValues, then the
     * exception.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restore the object state.
        in.defaultReadObject();
        values = ContentValuesSerializer.readContentValues(in);
        exception = (Exception) in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ContentValuesSerializer.writeContentValues(values, out);

        // The wrapper is built with whatever context setContext supplied before this write.
        if (exception != null && !(exception instanceof SerializableException)) {
            out.writeObject(new SerializableException(exception, context));
        } else {
            out.writeObject(exception);
        }

        // The context is kept for only one write and must be set again before the next one.
        context = null;
    }

    public StatusContent(String key, String rawValue) {
        this.href = key;
        this.rawValue = rawValue;
    }

    public StatusContent(Exception exception) {
        this.exception = exception;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public ContentValues getValues() {
        return values;
    }

    public Exception getException() {
        return exception;
    }

    public String getHref() {
        return href;
    }

    public Object getObject() {
        return object;
    }

    public String getRawValue() {
        return rawValue;
    }

    /**
     * getComponent and getEvent are the other names under which the object is read.
     */
    public Object getComponent() {
        return object;
    }

    public Object getEvent() {
        return object;
    }

    /**
     * The ContentValues, as getValues returns them.
     */
    public ContentValues getContentValues() {
        return values;
    }

    /**
     * The href, the address of the raw entry on its server.
     */
    public String getUrl() {
        return href;
    }

    /**
     * The calendar is not transient, so it is serialized with the default fields.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
