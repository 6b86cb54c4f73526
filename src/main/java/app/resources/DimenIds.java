/*
 * Holds public static int ids: seven fixed numbers, then fields copied from R.color and R.dimen
 * when the class initializes.
 */
package app.resources;

import tk.beldavio.icalimportexport.generic.R;

public abstract class DimenIds {
	public static int dimenA = 2131099673;
	public static int dimenB = 2131099697;
	public static int dimenC = 2131099743;
	public static int dimenD = 2131099746;
	public static int dimenE = 2131100399;
	public static int dimenF = 2131100400;
	public static int dimenG = 2131100401;

	// Named resources, set from the generated R.
	public static int disabledColor = R.color.disabledColor;
	/**
	 * This field and most of those up to statusSuccess copy R.color ids; line_icon_size is the
	 * only R.dimen id among them.
	 */
	public static int error_text = R.color.error_text;
	public static int headerBackground = R.color.headerBackground;
	public static int line_icon_size = R.dimen.line_icon_size;
	public static int selectedTint = R.color.selectedTint;
	public static int statusFailed = R.color.statusFailed;
	public static int statusSomeErrors = R.color.statusSomeErrors;
	public static int statusSuccess = R.color.statusSuccess;
	/**
	 * From here on, every field copies an R.dimen id.
	 */
	public static int circleRadius = R.dimen.circleRadius;
	public static int itemSize = R.dimen.itemSize;
	public static int lineWidth = R.dimen.lineWidth;
	public static int textSize = R.dimen.textSize;
	public static int viewSize = R.dimen.viewSize;
}
