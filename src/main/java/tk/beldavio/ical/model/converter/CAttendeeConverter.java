/*
 * Turns one attendee cursor row into an ical4j Attendee property. convert first builds the
 * property from the stored email as a mailto address. It then calls each parameter adder in a
 * fixed sequence; the adders read columns through the shared CursorReader and append CN, CUTYPE,
 * PARTSTAT and ROLE parameters. The reader and the attendee are per-call instance fields, so
 * convert must set them before any adder runs, and one instance must not be used by two callers at
 * once.
 */
package tk.beldavio.ical.model.converter;

import android.database.Cursor;
import android.text.TextUtils;

import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.CuType;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;

import app.support.CursorReader;

public class CAttendeeConverter{
			
	private Attendee attendee;
	private CursorReader tool;
		
	private void addCn(){
		final String attendeeName = tool.getString(tk.beldavio.ical.model.models.Attendee.ATTENDEE_NAME);
		// Both null and empty names skip the CN parameter, so no empty common name is written.
		if (!TextUtils.isEmpty(attendeeName))
		{
			final Cn cn = new Cn(attendeeName);
			attendee.getParameters().add(cn);
		}
	}
	
	private void addCuTypeParam(){
		final int attendeeType = tool.getInt(tk.beldavio.ical.model.models.Attendee.ATTENDEE_TYPE);
		// Every attendee type except the resource type, unknown values included, maps to
		// INDIVIDUAL.
		CuType cutype = CuType.INDIVIDUAL;
		
		// TODO support other stuff beside RESOURCE.
		if (attendeeType == tk.beldavio.ical.model.models.Attendee.TYPE_RESOURCE)
			cutype = CuType.RESOURCE;
		
		attendee.getParameters().add(cutype);
	}
	
	private void addDelfrom(){
		
	}
	
	private void addDelto(){
		
	}
	
	private void addDir(){
		
	}
	
	private void addLanguage(){
		
	}
	
	private void addMember(){
		
	}
	
	private void addPartStat(){

		final int attendeeStatus = tool.getInt(tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS);
		
		// An unknown status code matches no branch and keeps NEEDS_ACTION, the same result as the
		// explicit none status.
		PartStat partstat = PartStat.NEEDS_ACTION;
		
		if (attendeeStatus == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_ACCEPTED)
			partstat = PartStat.ACCEPTED;
		else if (attendeeStatus == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_DECLINED)
			partstat = PartStat.DECLINED;
		else if (attendeeStatus == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_INVITED)
			partstat = PartStat.IN_PROCESS;
		else if (attendeeStatus == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_NONE)
			partstat = PartStat.NEEDS_ACTION;
		else if (attendeeStatus == tk.beldavio.ical.model.models.Attendee.ATTENDEE_STATUS_TENTATIVE)
			partstat = PartStat.TENTATIVE;
		
		attendee.getParameters().add(partstat);
	}
	
	private void addRole(){
		
		final int attendeeType = tool.getInt(tk.beldavio.ical.model.models.Attendee.ATTENDEE_TYPE);

		// The none type keeps NON_PARTICIPANT. Optional and required map to their participant
		// roles, and any other type value also leaves NON_PARTICIPANT.
		Role role = Role.NON_PARTICIPANT;
		
		if (attendeeType != tk.beldavio.ical.model.models.Attendee.TYPE_NONE)
		{
			if (attendeeType == tk.beldavio.ical.model.models.Attendee.TYPE_OPTIONAL)
				role = Role.OPT_PARTICIPANT;
			else if (attendeeType == tk.beldavio.ical.model.models.Attendee.TYPE_REQUIRED)
				role = Role.REQ_PARTICIPANT;
			else
			{
				final String email = tk.beldavio.ical.model.models.Attendee.ATTENDEE_EMAIL;
			}
		}

		attendee.getParameters().add(role);
	}
	
	private void addRsvp(){
		
	}
	
	private void addSentBy(){
		
	}
	
	public Attendee convert(final Cursor c){
		tool = new CursorReader(c);
		
		// The stored email gets a mailto: prefix to form the calendar address.
		final String email = tool.getString(tk.beldavio.ical.model.models.Attendee.ATTENDEE_EMAIL);
		try{
			if (!TextUtils.isEmpty(email))
				attendee = new Attendee("mailto:" + email);
			else 
				attendee = new Attendee();
		} catch (final Exception e){
			attendee = new Attendee();
		}

		// Every adder writes into the attendee built above, so this sequence only fixes the order
		// of the parameters in the output.
		addCn();
		addCuTypeParam();
		addDelfrom();
		addDelto();
		addDir();
		addLanguage();
		addMember();
		addPartStat();
		addRole();
		addRsvp();
		addSentBy();
		
		return attendee;
		

	}
	
}
