/*
 * Exposes layout resource ids as static ints so that code can name layouts through this class. The
 * fields read from R.layout take their values when the class initializes. The fields are public
 * and not final, so any code can reassign them at run time.
 */
package app.res.ids;

import tk.beldavio.icalimportexport.generic.R;

public abstract class LayoutIds {

	/**
	 * Unlike the fields below, this one is set from a literal in the static block rather than from
	 * R.layout.
	 */
	public static  int layoutId;
	static {
		layoutId =                      2130968725;
	}

	// The layouts that the code names through this class.
	public static int configureWidgetActivity = R.layout.configure_widget_activity;
	public static int event_item = R.layout.event_item;
	/**
	 * Short names such as f0, i and j stand as the R.layout entries of the same names.
	 */
	public static int f0 = R.layout.f0;
	public static int fragment_choose_calendar = R.layout.fragment_choose_calendar;
	public static int fragment_create_calendar = R.layout.fragment_create_calendar;
	public static int fragment_sync_resolution = R.layout.fragment_sync_resolution;
	public static int fragment_transfer = R.layout.fragment_transfer;
	public static int i = R.layout.i;
	public static int i0 = R.layout.i0;
	public static int importSchedule = R.layout.import_schedule;
	public static int item_credential_type = R.layout.item_credential_type;
	public static int item_file_entry = R.layout.item_file_entry;
	public static int item_schedule = R.layout.item_schedule;
	public static int item_status = R.layout.item_status;
	public static int item_text_line = R.layout.item_text_line;
	public static int j = R.layout.j;
	public static int k = R.layout.k;
	public static int l = R.layout.l;
	public static int listPinnedHeader = R.layout.list_pinned_header;
	public static int m = R.layout.m;
	public static int o = R.layout.o;
	public static int p = R.layout.p;
	public static int q = R.layout.q;
	public static int r = R.layout.r;
	public static int resolution_section_header = R.layout.resolution_section_header;
	public static int syncResolutionButton = R.layout.sync_resolution_button;
	public static int syncResolutionView = R.layout.sync_resolution_view;
	public static int sync_status_item = R.layout.sync_status_item;
	public static int timezone_item = R.layout.timezone_item;
	public static int transferSchedule = R.layout.transfer_schedule;
	public static int wlan_item = R.layout.wlan_item;
	public static int caldav_calendar_item = R.layout.caldav_calendar_item;
	public static int caldav_schedule_item = R.layout.caldav_schedule_item;
	public static int favorite_item = R.layout.favorite_item;
	public static int job_item = R.layout.job_item;
	public static int loadingView = R.layout.loading_view;
}
