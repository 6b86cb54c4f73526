/*
 * Holds one public, mutable static int, resourceId, with a fixed initial value.
 */
package app.resid2;

public abstract class ResourceIds {
	public static int resourceId = 2131755193;
}
