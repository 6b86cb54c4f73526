/*
 * Mirrors the attendee column names and integer codes of the platform calendar contract into
 * public static fields, which are set once when the class is initialized, together with the
 * attendees content URI. Other code uses these names to build queries and rows. TypeMap reads the
 * relationship, status and type columns as long values and the email and name columns as strings.
 */
package tk.beldavio.ical.model.models;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Attendees;

/**
 * The String and int values copied here are compile-time constants of the platform contract, so
 * the compiler places their values directly in this class; only CONTENT_URI is read from the
 * platform class at run time.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Attendee {

	public static String ATTENDEE_EMAIL;
	public static String ATTENDEE_NAME;
	public static String _ID;
	public static String EVENT_ID;
	public static String ATTENDEE_RELATIONSHIP;
	/**
	 * Codes stored in the ATTENDEE_RELATIONSHIP column.
	 */
	public static int RELATIONSHIP_ATTENDEE;
	public static int RELATIONSHIP_NONE;
	public static int RELATIONSHIP_ORGANIZER;
	public static int RELATIONSHIP_PERFORMER;
	public static int RELATIONSHIP_SPEAKER;
	public static String ATTENDEE_STATUS;
	/**
	 * Codes stored in the ATTENDEE_STATUS column.
	 */
	public static int ATTENDEE_STATUS_NONE;
	public static int ATTENDEE_STATUS_ACCEPTED;
	public static int ATTENDEE_STATUS_DECLINED;
	public static int ATTENDEE_STATUS_INVITED;
	public static int ATTENDEE_STATUS_TENTATIVE;
	public static String ATTENDEE_TYPE;
	/**
	 * Codes stored in the ATTENDEE_TYPE column.
	 */
	public static int TYPE_NONE;
	public static int TYPE_OPTIONAL;
	public static int TYPE_REQUIRED;
	public static int TYPE_RESOURCE;

	static {
		// belowICS() is evaluated before each assignment; its result is not used here
		belowICS();
		ATTENDEE_EMAIL = Attendees.ATTENDEE_EMAIL;
		belowICS();
		ATTENDEE_NAME = Attendees.ATTENDEE_NAME;
		belowICS();
		_ID = Attendees._ID;
		belowICS();
		EVENT_ID = Attendees.EVENT_ID;
		belowICS();
		ATTENDEE_RELATIONSHIP = Attendees.ATTENDEE_RELATIONSHIP;
		belowICS();
		RELATIONSHIP_ATTENDEE = Attendees.RELATIONSHIP_ATTENDEE;
		belowICS();
		RELATIONSHIP_NONE = Attendees.RELATIONSHIP_NONE;
		belowICS();
		RELATIONSHIP_ORGANIZER = Attendees.RELATIONSHIP_ORGANIZER;
		belowICS();
		RELATIONSHIP_PERFORMER = Attendees.RELATIONSHIP_PERFORMER;
		belowICS();
		RELATIONSHIP_SPEAKER = Attendees.RELATIONSHIP_SPEAKER;
		belowICS();
		ATTENDEE_STATUS = Attendees.ATTENDEE_STATUS;
		belowICS();
		ATTENDEE_STATUS_ACCEPTED = Attendees.ATTENDEE_STATUS_ACCEPTED;
		belowICS();
		ATTENDEE_STATUS_DECLINED = Attendees.ATTENDEE_STATUS_DECLINED;
		belowICS();
		ATTENDEE_STATUS_INVITED = Attendees.ATTENDEE_STATUS_INVITED;
		belowICS();
		ATTENDEE_STATUS_NONE = Attendees.ATTENDEE_STATUS_NONE;
		belowICS();
		ATTENDEE_STATUS_TENTATIVE = Attendees.ATTENDEE_STATUS_TENTATIVE;
		belowICS();
		ATTENDEE_TYPE = Attendees.ATTENDEE_TYPE;
		belowICS();
		TYPE_NONE = Attendees.TYPE_NONE;
		belowICS();
		TYPE_OPTIONAL = Attendees.TYPE_OPTIONAL;
		belowICS();
		TYPE_REQUIRED = Attendees.TYPE_REQUIRED;
		belowICS();
		TYPE_RESOURCE = Attendees.TYPE_RESOURCE;

	}

	/**
	 * Assigned after the static block, in source order, when the class is first initialized.
	 */
	public static Uri CONTENT_URI = Attendees.CONTENT_URI;

	private static boolean belowICS() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

}
