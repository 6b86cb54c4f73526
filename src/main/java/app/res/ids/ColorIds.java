/*
 * Holds four color resource ids as static ints, which are assigned in a static initializer when
 * the class loads.
 */
package app.res.ids;

public abstract class ColorIds {

	// COLORS
	public static  int firstColor;
    public static  int secondColor;
    public static  int thirdColor;
    public static  int fourthColor;
	static {
		firstColor =                2131099692;
        secondColor =               2131099693;
        thirdColor =           2131099694;
        fourthColor =          2131099695;
	}
}
