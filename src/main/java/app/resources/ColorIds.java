/*
 * Holds public static int ids: nine fixed numbers, then six fields copied from R when the class
 * initializes.
 */
package app.resources;

import tk.beldavio.icalimportexport.generic.R;

public abstract class ColorIds {

	public static int colorA = 2131165344;
	public static int colorB = 2131165352;
	public static int colorC = 2131165358;
	public static int colorD = 2131165971;
	public static int colorE = 2131165976;
	public static int colorF = 2131165991;
	public static int colorG = 2131165992;
	public static int colorH = 2131165993;
	public static int colorI = 2131165994;

	// Named resources, set from the generated R.
	public static int a = R.dimen.a;
	/**
	 * Despite the class name, the copied fields read R.dimen and R.drawable entries, none from
	 * R.color.
	 */
	public static int c = R.dimen.c;
	public static int listFooterHeight = R.dimen.listFooterHeight;
	/**
	 * The three status_ fields each copy their own drawable id.
	 */
	public static int status_failed = R.drawable.status_failed;
	public static int status_partly_failed = R.drawable.status_partly_failed;
	public static int status_success = R.drawable.status_success;
}
