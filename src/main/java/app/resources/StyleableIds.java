package app.resources;

/**
 * Int fields without an initializer hold 0 by Java default. The styleableL[] and styleableN[]
 * declarations are the C-style spelling of int[].
 */
public abstract class StyleableIds {

	public static int[] styleableA = {2130968876, 2130968877};
	public static int styleableB;
	public static int styleableC = 1;

	public static int[] styleableD = {2130968728};
	public static int styleableE;

	public static int[] styleableF = {2130968994};
	public static int styleableG;

	public static int[] styleableH = {2130969075, 2130969076, 2130969077};
	public static int styleableI;
	public static int styleableJ = 1;
	public static int styleableK = 2;

	public static int styleableL[] = {2130969116};

	public static int styleableM;
	public static int styleableN[] = {2130969417, 2130969418, 2130969419};
	public static int styleableO;
	public static int styleableP = 1;
	public static int styleableQ = 2;
	public static int[] styleableR = {2130969437};
	public static int styleableS;
	public static int[] styleableT = {2130969678, 2130969679};
}
