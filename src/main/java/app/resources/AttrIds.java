/*
 * Holds public static int ids for other code to read: a run of fixed numbers, then fields copied
 * from the generated R array and attribute entries when the class is first initialized. None is
 * final, so a reader sees whatever value was last assigned.
 */
package app.resources;

import tk.beldavio.icalimportexport.generic.R;

public abstract class AttrIds {
	/**
	 * These are written here as numbers, so they stay the same when R is regenerated, while the
	 * fields copied from R below take the new values.
	 */
	public static int attrA = 2130903042;
	public static int attrB = 2130903043;
	public static int attrC = 2130903044;
	public static int attrD = 2130903045;
	public static int attrE = 2130903046;
	public static int attrF = 2130903047;
	public static int attrG = 2130903048;
	public static int attrH = 2130903049;
	public static int attrI = 2130903050;

	// Named resources, set from the generated R.
	public static int _duration_units_plural = R.array._duration_units_plural;
	public static int _duration_units_singular = R.array._duration_units_singular;
	public static int _vevent_printer_status_values = R.array._vevent_printer_status_values;
	public static int durationUnitsPlural = R.array.durationUnitsPlural;
	public static int durationUnitsSingular = R.array.durationUnitsSingular;
	public static int periodUnits = R.array.periodUnits;
	public static int protocols = R.array.protocols;
	public static int reminderMethods = R.array.reminderMethods;
	public static int reminderUnits = R.array.reminderUnits;
	public static int statusValues = R.array.statusValues;
	public static int theme = R.attr.theme;
	public static int themeOverlay = R.attr.themeOverlay;
	public static int opaqueColor = R.attr.opaqueColor;
	public static int overlayColor = R.attr.overlayColor;
	public static int overlayEnabled = R.attr.overlayEnabled;
	public static int overlaySurfaceColor = R.attr.overlaySurfaceColor;
	public static int loadingViewStyle = R.attr.loadingViewStyle;
	/**
	 * The field name drops the textAppearance prefix of the R entry it copies, so search R by the
	 * right-hand name.
	 */
	public static int lineHeightEnabled = R.attr.textAppearanceLineHeightEnabled;
}
