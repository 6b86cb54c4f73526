package app.res.ids;

public abstract class LayoutIds {

	public static  int layoutId;
	static {
		// This field is not final, so code can overwrite it at runtime. It is set once when the
		// class loads.
		layoutId =                      2130968725;
	}
}
