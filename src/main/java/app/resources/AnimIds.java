/*
 * Holds one fixed number in a public, reassignable static int.
 */
package app.resources;

public abstract class AnimIds {
	public static int animA = 2131361859;
}
