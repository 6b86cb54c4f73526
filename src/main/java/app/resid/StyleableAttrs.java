/*
 * Fixed tables of attribute ids grouped by purpose, plus small int flags. emptyFlags and zeroFlags
 * are 0 by default initialization, and flagOne and flagDefault are both 1.
 */
package app.resid;

/**
 * Resource ids and attribute indices of styleable items.
 */
public abstract class StyleableAttrs {

    public static int emptyFlags;
    public static int flagOne = 1;
    public static int flagTwo = 2;
    public static int zeroFlags;
    public static int flagDefault = 1;
    public static int[] colorAttrs = {16843173, 16843551, 16844359, 2130968619, 2130969153};
    public static int[] dimensionAttrs = {2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059,
            2130969060};
    public static int[] textAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969052, 2130969061,
            2130969062, 2130969063, 2130969712};
    public static int[] layoutAttrs = {16842755, 16842960, 16842961};
    /**
     * paddingAttrs repeats the first and third entries of layoutAttrs, so a change to either array
     * may need the same change in the other.
     */
    public static int[] paddingAttrs = {16842755, 16842961};
    public static int[] shapeAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051};
    public static int[] iconAttrs = {16843173, 16844052};
}
