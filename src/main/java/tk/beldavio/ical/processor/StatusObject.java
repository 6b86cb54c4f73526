package tk.beldavio.ical.processor;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.exceptions.SerializableException;

/**
 * Represents an object processed by a processor.
 */
public class StatusObject<E> implements Serializable {

    /**
     * The Enum DIRECTION.
     */
    public enum DIRECTION {
        /** The from server. */
        FROM_SERVER,
        /** The to server. */
        TO_SERVER,
        /** The none. */
        NONE
    };

    /**
     * Changing this value makes streams written with the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Created on the first addAlarm call, so it stays null for an object with no alarms; attendees
     * works the same way.
     */
    private List<StatusObject<VAlarm>> alarms;

    private List<StatusObject<Attendee>> attendees;

    private int count;

    private DIRECTION direction = DIRECTION.NONE;

    /**
     * Transient because writeObject and readObject write and read it by hand, after the default
     * fields.
     */
    private transient Exception exception;

    private ProcessListener.OPERATION operation;

    private long eventId;

    private StatusContent<E> content;

    private ProcessListener.STATE state;

    /**
     * Transient, so after deserialization ctx and status are null until they are set again.
     */
    private transient Context ctx;

    private transient CountingProcessListener.STATUSTYPE status;

    /**
     * Instantiates a new status object.
     * 
     * @param count
     *            the count
     * @param eventId
     *            the event id
     * @param cont
     *            the content
     * @param op
     *            the operation
     * @param state
     *            the state
     * @param e
     *            the exception
     */
    public StatusObject(int count, long eventId, StatusContent cont, ProcessListener.OPERATION op,
            ProcessListener.STATE state, Exception e) {
        // The raw StatusContent is stored unchecked as StatusContent<E>.
        this.count = count;
        this.eventId = eventId;
        this.content = cont;
        this.operation = op;
        this.state = state;
        this.exception = e;
    }

    /**
     * Read object.
     * 
     * @param in
     *            the in
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws ClassNotFoundException
     *             the class not found exception
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // read default instances
        in.defaultReadObject();

        // the exception is transient and written separately by writeObject
        exception = (Exception) in.readObject();

    }

    /**
     * Write object.
     * <p>
     * The {@link StatusContent#setContext(Context)} call hands the set context to the content
     * before it is written. A Context is not {@link Serializable}, so it is dropped after
     * writing.
     * <p>
     * An exception that is not a {@link SerializableException} is wrapped into one.
     * 
     * @param out
     *            the out
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (this.content != null) {
            // Runs before defaultWriteObject, so any change it makes to content is part of the
            // written fields.
            this.content.setContext(ctx);
        }
        // The default fields must be written before the exception, to match the read order in
        // readObject.
        out.defaultWriteObject();
        // A non-null exception is always written as a SerializableException, so the cast to
        // Exception in readObject holds for any value other than null.
        if (this.exception != null && !(this.exception instanceof SerializableException)) {
            out.writeObject(new SerializableException(this.exception, ctx));
        } else {
            out.writeObject(this.exception);
        }
        // Cleared only after the write completes, so writing again needs a new setContext call or
        // h and the wrapper get null; an IOException leaves ctx set.
        this.ctx = null;
    }

    /**
     * Adds the alarm.
     * 
     * @param so
     *            the so
     */
    protected void addAlarm(StatusObject so) {
        if (this.alarms == null) {
            this.alarms = new LinkedList<StatusObject<VAlarm>>();
        }
        this.alarms.add(so);
    }

    /**
     * Adds the attendee.
     * 
     * @param so
     *            the so
     */
    protected void addAttendee(StatusObject so) {
        if (this.attendees == null) {
            this.attendees = new LinkedList<StatusObject<Attendee>>();
        }
        this.attendees.add(so);
    }

    /**
     * Gets the alarms.
     * 
     * @return the alarms
     */
    public List getAlarms() {
        // Returns the internal list itself, not a copy, or null if addAlarm was never called.
        return this.alarms;
    }

    /**
     * Gets the attendees.
     * 
     * @return the attendees
     */
    public List getAttendees() {
        return this.attendees;
    }

    /**
     * Gets the count.
     * 
     * @return the count
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Gets the direction.
     * <p>
     * Can have the values FROM_SERVER, TO_SERVER or NONE.
     * 
     * @return the direction
     */
    public DIRECTION getDirection() {
        return this.direction;
    }

    /**
     * Gets the event ID.
     * 
     * @return the event id
     */
    public long getEventId() {
        return this.eventId;
    }

    /**
     * Gets the exception.
     * 
     * @return the exception
     */
    public Exception getException() {
        return this.exception;
    }

    /**
     * Gets the operation.
     * 
     * @return the operation
     */
    public ProcessListener.OPERATION getOperation() {
        return this.operation;
    }

    /**
     * Gets the state.
     * 
     * @return the state
     */
    public ProcessListener.STATE getState() {
        return this.state;
    }

    public StatusContent getContent() {
        return this.content;
    }

    /**
     * Gets the {@link CountingProcessListener.STATUSTYPE}.
     * 
     * @return the STATUSTYPE
     */
    public CountingProcessListener.STATUSTYPE getStatusType() {
        return this.status;
    }

    /**
     * Sets the {@link Context} needed to use a {@link StatusContent}.
     * 
     * @param ctx
     *            the new context
     */
    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Sets the direction.
     * <p>
     * Can have the values FROM_SERVER, TO_SERVER or NONE.
     * 
     * @param dir
     *            the new direction
     */
    public void setDirection(DIRECTION dir) {
        this.direction = dir;
    }

    /**
     * Sets the {@link CountingProcessListener.STATUSTYPE}.
     * 
     * @param status
     *            the new {@link CountingProcessListener.STATUSTYPE}
     */
    public void setStatusType(CountingProcessListener.STATUSTYPE status) {
        this.status = status;
    }
}
