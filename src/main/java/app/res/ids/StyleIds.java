/*
 * Holds one style resource id, set when the class loads.
 */
package app.res.ids;

public abstract class StyleIds {

	// STYLES
	public static  int styleId;

	static {
		styleId = 2131820831;

	}
}
