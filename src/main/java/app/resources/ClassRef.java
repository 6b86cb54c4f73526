package app.resources;

/**
 * Holder for class references; the only reference is always null.
 */
public abstract class ClassRef {
	/**
	 * Final and null, so any member access on it throws NullPointerException.
	 */
	public static final Class nullClass = null;

}
