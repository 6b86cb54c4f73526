package tk.beldavio.ical.model.models;

import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Instances;

/**
 * Column names and URI of the CalendarContract Instances table. The belowICS() calls here do not
 * change any value.
 */
public class Instance {

	public static String EVENT_ID;
	public static String BEGIN;
	public static String END;

	static {
		// belowICS() is evaluated before each assignment; its result is not used here
		belowICS();
		EVENT_ID = Instances.EVENT_ID;

		belowICS();
		BEGIN = Instances.BEGIN;

		belowICS();
		END = Instances.END;

	}

	public static Uri CONTENT_URI = Instances.CONTENT_URI;

	private static boolean belowICS() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

}
