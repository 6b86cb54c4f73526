package app.resources;

/**
 * These are non-final statics, so callers read them at run time, and any code may reassign them.
 */
public abstract class AttrIds {
	public static int attrA = 2130903042;
	public static int attrB = 2130903043;
	public static int attrC = 2130903044;
	public static int attrD = 2130903045;
	public static int attrE = 2130903046;
	public static int attrF = 2130903047;
	public static int attrG = 2130903048;
	public static int attrH = 2130903049;
	public static int attrI = 2130903050;

}
