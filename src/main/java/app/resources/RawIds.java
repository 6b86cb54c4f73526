package app.resources;

import tk.beldavio.icalimportexport.generic.R;

/**
 * These are three consecutive values, 2131623937 to 2131623939, in declaration order.
 */
public abstract class RawIds {
	public static int rawA = 2131623937;
	public static int rawB = 2131623938;
	public static int rawC = 2131623939;

	// Named resources, set from the generated R.
	public static int b = R.menu.b;
	public static int main_menu = R.menu.main_menu;
}
