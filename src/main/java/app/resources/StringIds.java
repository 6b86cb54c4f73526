/*
 * Holds public static int ids for other code to read. A long run of lettered fields holds fixed
 * numbers, in a lowercase series and an uppercase series; the rest are copied from R.layout and
 * R.string when the class is first initialized. None is final, so any assignment elsewhere changes
 * what all later readers get.
 */
package app.resources;

import tk.beldavio.icalimportexport.generic.R;

/**
 * Being abstract, the class cannot be instantiated, and every member is static, so it is used only
 * through the class name.
 */
public abstract class StringIds {

	/**
	 * The numbers here are fixed and stay the same if R is regenerated, unlike the fields copied
	 * from R further down.
	 */
	public static int stringA = 2131492892;
	public static int stringB = 2131492893;
	public static int stringC = 2131492894;
	public static int stringD = 2131492895;
	public static int stringE = 2131492896;
	public static int stringF = 2131492897;
	public static int stringG = 2131492898;
	public static int stringH = 2131492899;
	/**
	 * Values rise by one up to stringH but jump here: stringH is 2131492899 and stringI is
	 * 2131492918, so an id cannot be derived by adding an offset to stringA.
	 */
	public static int stringI = 2131492918;
	public static int stringJ = 2131492919;
	public static int stringK = 2131492920;
	public static int stringL = 2131492921;
	public static int stringM = 2131492922;
	public static int stringN = 2131492923;
	public static int stringO = 2131492924;
	public static int stringP = 2131492925;
	public static int stringQ = 2131492926;
	public static int stringR = 2131492927;
	public static int stringS = 2131492928;
	public static int stringT = 2131492929;
	/**
	 * Another gap: stringT is 2131492929 and stringU is 2131492931, which skips one value.
	 */
	public static int stringU = 2131492931;
	public static int stringV = 2131492932;
	public static int stringW = 2131492933;
	public static int stringX = 2131492934;
	public static int stringY = 2131492935;
	public static int stringZ = 2131492936;
	/**
	 * After stringZ the lettering restarts with a 0 suffix. stringA0 is 2131492973, above the
	 * whole run stringUpperA to stringUpperZ (2131492937 to 2131492972), so name order and value
	 * order differ between the two series.
	 */
	public static int stringA0 = 2131492973;
	public static int stringB0 = 2131492974;
	public static int stringC0 = 2131492975;
	public static int stringD0 = 2131492976;
	public static int stringE0 = 2131492977;
	public static int stringF0 = 2131492978;
	public static int stringG0 = 2131492979;
	public static int stringH0 = 2131492980;
	public static int stringI0 = 2131492981;
	public static int stringJ0 = 2131492982;
	public static int stringK0 = 2131492983;
	public static int stringL0 = 2131492984;
	public static int stringM0 = 2131492985;
	public static int stringN0 = 2131492986;
	public static int stringO0 = 2131492987;
	public static int stringP0 = 2131492988;
	public static int stringQ0 = 2131492989;
	public static int stringR0 = 2131492990;
	public static int stringS0 = 2131492991;
	public static int stringT0 = 2131492992;
	public static int stringU0 = 2131492993;
	public static int stringV0 = 2131492994;
	public static int stringW0 = 2131492995;
	public static int stringX0 = 2131492996;
	/**
	 * stringY0 jumps to 2131493068 from stringX0 at 2131492996, 72 higher.
	 */
	public static int stringY0 = 2131493068;
	public static int stringZ0 = 2131493069;

	/**
	 * The uppercase series starts one above stringZ (2131492936) and ends one below stringA0,
	 * though it has gaps inside, such as from stringUpperP at 2131492952 to stringUpperQ at
	 * 2131492958.
	 */
	public static int stringUpperA = 2131492937;
	public static int stringUpperB = 2131492938;
	public static int stringUpperC = 2131492939;
	public static int stringUpperD = 2131492940;
	public static int stringUpperE = 2131492941;
	public static int stringUpperF = 2131492942;
	public static int stringUpperG = 2131492943;
	public static int stringUpperH = 2131492944;
	public static int stringUpperI = 2131492945;
	public static int stringUpperJ = 2131492946;
	public static int stringUpperK = 2131492947;
	public static int stringUpperL = 2131492948;
	public static int stringUpperM = 2131492949;
	public static int stringUpperN = 2131492950;
	public static int stringUpperO = 2131492951;
	public static int stringUpperP = 2131492952;
	public static int stringUpperQ = 2131492958;
	public static int stringUpperR = 2131492959;
	public static int stringUpperS = 2131492960;
	public static int stringUpperT = 2131492961;
	public static int stringUpperU = 2131492962;
	public static int stringUpperV = 2131492963;
	public static int stringUpperW = 2131492964;
	public static int stringUpperX = 2131492965;
	public static int stringUpperY = 2131492969;
	public static int stringUpperZ = 2131492972;
	/**
	 * The uppercase series continues with a 0 suffix, starting one above stringZ0 (2131493069).
	 */
	public static int stringUpperA0 = 2131493070;
	public static int stringUpperB0 = 2131493072;
	public static int stringUpperC0 = 2131493073;
	public static int stringUpperD0 = 2131493074;
	public static int stringUpperE0 = 2131493075;
	public static int stringUpperF0 = 2131493076;
	public static int stringUpperG0 = 2131493077;
	public static int stringUpperH0 = 2131493078;
	public static int stringUpperI0 = 2131493079;
	public static int stringUpperJ0 = 2131493080;
	public static int stringUpperK0 = 2131493081;
	public static int stringUpperL0 = 2131493082;
	public static int stringUpperM0 = 2131493084;
	public static int stringUpperN0 = 2131493085;
	public static int stringUpperO0 = 2131493086;
	public static int stringUpperP0 = 2131493087;
	public static int stringUpperQ0 = 2131493088;
	public static int stringUpperR0 = 2131493089;
	public static int stringUpperS0 = 2131493090;
	public static int stringUpperT0 = 2131493092;
	public static int stringUpperU0 = 2131493093;

	// Names the code uses. Most are layouts; the rest are the strings that it reads through this class.
	public static int archiveLayout = R.layout.archive_layout;
	public static int d = R.layout.d;
	/**
	 * Many layout fields rename their R entry from snake case to camel case, as periodicWidget
	 * reads R.layout.periodic_widget, so search R by the right-hand name, not the field name.
	 */
	public static int periodicWidget = R.layout.periodic_widget;
	/**
	 * Some layout fields keep the R name unchanged, as this one does, so the spelling of a field
	 * name alone does not show whether it was renamed.
	 */
	public static int view_help_check_box = R.layout.view_help_check_box;
	public static int view_insert_settings = R.layout.view_insert_settings;
	public static int passwordView = R.layout.password_view;
	public static int widget_network_type = R.layout.widget_network_type;
	public static int list_item_wlan = R.layout.list_item_wlan;
	public static int view_wlan_item = R.layout.view_wlan_item;
	public static int intervalWidget = R.layout.interval_widget;
	public static int nameView = R.layout.name_view;
	public static int view_expander_checkbox = R.layout.view_expander_checkbox;
	public static int view_export_settings = R.layout.view_export_settings;
	public static int g = R.layout.g;
	public static int jobListItem = R.layout.job_list_item;
	public static int sectionHeader = R.layout.section_header;
	public static int activityTransparentStatus = R.layout.activity_transparent_status;
	public static int activity_syncer_report = R.layout.activity_syncer_report;
	public static int fileChooseDialog = R.layout.file_choose_dialog;
	public static int I = R.layout.upper_i;
	public static int H = R.layout.upper_h;
	public static int f = R.layout.f;
	public static int reminderItem = R.layout.reminder_item;
	public static int toolsLayout = R.layout.tools_layout;
	public static int purgeLayout = R.layout.purge_layout;
	/**
	 * widgetCompact and widget are separate layout ids, each copied from its own R entry.
	 */
	public static int widgetCompact = R.layout.widget_compact;
	public static int widget = R.layout.widget;
	public static int accountItem = R.layout.account_item;
	public static int scheduleItem = R.layout.schedule_item;
	public static int transferSettingsOptions = R.layout.transfer_settings_options;
	public static int importSettingsOptions = R.layout.import_settings_options;
	public static int fragment_favorite_import = R.layout.fragment_favorite_import;
	public static int fragment_insert = R.layout.fragment_insert;
	/**
	 * This field reads R.layout.fragment_cal_dav_create, which is a different entry from the one
	 * fragment_caldav_create reads further down, so the two names are not interchangeable.
	 */
	public static int fragmentCalDavCreate = R.layout.fragment_cal_dav_create;
	public static int listFooter = R.layout.list_footer;
	public static int one_caldav_footer = R.layout.one_caldav_footer;
	public static int dialog_result_overview = R.layout.dialog_result_overview;
	public static int fragment_one_caldav = R.layout.fragment_one_caldav;
	public static int x = R.layout.x;
	public static int fragment_caldav_create = R.layout.fragment_caldav_create;
	public static int y0 = R.layout.y0;
	public static int L0 = R.layout.upper_l0;
	public static int c0 = R.layout.c0;
	public static int y = R.layout.y;
	public static int fragment_caldav_provider = R.layout.fragment_caldav_provider;
	public static int U = R.layout.upper_u;
	/**
	 * The dashboard has three separate layout ids, a base one plus portrait and landscape
	 * variants. Each field copies its own R entry, so none is derived from another.
	 */
	public static int _fragment_dashboard = R.layout._fragment_dashboard;
	public static int _fragment_dashboard_portrait = R.layout._fragment_dashboard_portrait;
	public static int _fragment_dashboard_landscape = R.layout._fragment_dashboard_landscape;
	public static int _fragment_import_export = R.layout._fragment_import_export;
	/**
	 * From here on the fields copy R.string ids, and each name matches its R entry exactly. The
	 * exception is the layout field at the end.
	 */
	public static int cancel = R.string.cancel;
	public static int changed_instances = R.string.changed_instances;
	/**
	 * The count_ ids form a group of six, one each for deleted, failed, inserted, saved, skipped
	 * and updated.
	 */
	public static int count_deleted = R.string.count_deleted;
	public static int count_failed = R.string.count_failed;
	public static int count_inserted = R.string.count_inserted;
	public static int count_saved = R.string.count_saved;
	public static int count_skipped = R.string.count_skipped;
	public static int count_updated = R.string.count_updated;
	public static int destination = R.string.destination;
	public static int error_message = R.string.error_message;
	public static int events_deleted = R.string.events_deleted;
	public static int file_modified = R.string.file_modified;
	/**
	 * File sizes have three ids, one each for bytes, kb and mb.
	 */
	public static int file_size_bytes = R.string.file_size_bytes;
	public static int file_size_kb = R.string.file_size_kb;
	public static int file_size_mb = R.string.file_size_mb;
	public static int importScheduleTitle = R.string.importScheduleTitle;
	/**
	 * The timezone title has two separate ids, one with a _without_zone suffix. This class only
	 * supplies both; it does not choose between them.
	 */
	public static int invalid_timezone_title = R.string.invalid_timezone_title;
	public static int invalid_timezone_title_without_zone = R.string.invalid_timezone_title_without_zone;
	public static int no_calendar = R.string.no_calendar;
	public static int no_entries = R.string.no_entries;
	public static int notSelected = R.string.notSelected;
	public static int not_enough_calendars = R.string.not_enough_calendars;
	public static int scheduleSaved = R.string.scheduleSaved;
	public static int schedule_calendar = R.string.schedule_calendar;
	public static int schedule_destination_calendar = R.string.schedule_destination_calendar;
	public static int schedule_export = R.string.schedule_export;
	public static int schedule_hint = R.string.schedule_hint;
	public static int schedule_import = R.string.schedule_import;
	public static int schedule_last_sync = R.string.schedule_last_sync;
	public static int schedule_next_sync = R.string.schedule_next_sync;
	public static int schedule_source_calendar = R.string.schedule_source_calendar;
	public static int selectCalendars = R.string.selectCalendars;
	public static int source = R.string.source;
	public static int source_dest_calendars_same_error = R.string.source_dest_calendars_same_error;
	public static int subtitle_schedules = R.string.subtitle_schedules;
	/**
	 * The primary and secondary timezone choices are two independent string ids.
	 */
	public static int timezone_primary_choice = R.string.timezone_primary_choice;
	public static int timezone_secondary_choice = R.string.timezone_secondary_choice;
	public static int title_export = R.string.title_export;
	public static int transferScheduleTitle = R.string.transferScheduleTitle;
	public static int transfer_title = R.string.transfer_title;
	public static int versionFormat = R.string.versionFormat;
	/**
	 * This is a layout id, not a string, although it follows the string fields. Like many layout
	 * fields it renames its R entry, here R.layout.sync_range_view.
	 */
	public static int syncRangeView = R.layout.sync_range_view;
}
