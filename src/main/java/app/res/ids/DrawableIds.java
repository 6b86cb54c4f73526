/*
 * Holds one drawable resource id, set when the class loads.
 */
package app.res.ids;

public abstract class DrawableIds {

	// DRAWABLES
	public static  int drawableId;

	
	static {
		drawableId = 2131165276;
	}
}
