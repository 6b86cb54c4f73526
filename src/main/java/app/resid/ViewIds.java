package app.resid;

/**
 * Resource ids of view items.
 */
public abstract class ViewIds {

    /**
     * Plain static ints, not final, so they can be reassigned at run time.
     */
    public static int resIdFirst = 2131296558;

    public static int resIdSecond = 2131296967;

    public static int resIdThird = 2131297151;
}
