package app.resources;

/**
 * These are three consecutive values, 2131623937 to 2131623939, in declaration order.
 */
public abstract class RawIds {
	public static int rawA = 2131623937;
	public static int rawB = 2131623938;
	public static int rawC = 2131623939;
}
