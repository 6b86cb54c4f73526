/*
 * Builds an ical4j VAlarm from one reminder cursor row. convert wraps the cursor in a CursorReader
 * and picks the EMAIL or DISPLAY action from the reminder method. It then adds a trigger, adds a
 * summary and attendee only for email alarms, and adds a description for every alarm. The reader
 * and the alarm are instance fields that each convert call replaces, so one instance must not
 * convert two rows at the same time.
 */
package tk.beldavio.ical.model.converter;

import android.database.Cursor;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Trigger;

import tk.beldavio.ical.model.models.Reminder;

import app.support.CursorReader;

public class CAlarmConverter{

	private CursorReader tool;
	private VAlarm valarm;

	private void addAction(){

		// Only the email method gives EMAIL; every other method value, including unknown ones,
		// gives DISPLAY.
		final int method = tool.getInt(Reminder.METHOD);
		if (method == Reminder.METHOD_EMAIL)
			valarm.getProperties().add(Action.EMAIL);
		else
			valarm.getProperties().add(Action.DISPLAY);
	}

	public VAlarm convert(final Cursor c){
		tool = new CursorReader(c);

		valarm = new VAlarm();

		addAction();

		addRepeat();
		addTrigger();

		// addAction must run before this check, because getAction reads the action back from the
		// property list; the comparison is by reference to the shared constant.
		if (valarm.getAction() == Action.EMAIL){
			addSummary();
			addAttendee();
		}
		addDescription();

		return valarm;
	}

	private void addAttendee(){
		valarm.getProperties().add(new Attendee());
	}

	private void addDescription(){
		valarm.getProperties().add(new Description());
	}

	private void addRepeat(){

	}

	private void addSummary(){
		valarm.getProperties().add(new Summary());
	}

	private void addTrigger(){
		// The reminder minutes are negated so the trigger lies before the reference time; a stored
		// value of 15 gives a trigger 15 minutes earlier.
		valarm.getProperties().add(new Trigger(new Dur(0, 0, -tool.getInt(Reminder.MINUTES), 0)));
	}

}
