package app.resources;

/**
 * These are not final, so they are not compile-time constants and cannot be used as switch case
 * labels.
 */
public abstract class DimenIds {
	public static int dimenA = 2131099673;
	public static int dimenB = 2131099697;
	public static int dimenC = 2131099743;
	public static int dimenD = 2131099746;
	public static int dimenE = 2131100399;
	public static int dimenF = 2131100400;
	public static int dimenG = 2131100401;

}
