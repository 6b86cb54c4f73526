/*
 * Holds int arrays and int positions used with styled attributes. Literal arrays are each followed
 * by int fields giving positions within them. Arrays and positions copied from R.styleable follow,
 * set when the class initializes. An int field without an initializer starts at 0 under Java's
 * rules, which is the first position.
 */
package app.resources;

import tk.beldavio.icalimportexport.generic.R;

public abstract class StyleableIds {

	/**
	 * styleableA has two elements, so its positions run 0 to 1: styleableB is 0 by default and
	 * styleableC is 1.
	 */
	public static int[] styleableA = {2130968876, 2130968877};
	public static int styleableB;
	public static int styleableC = 1;

	public static int[] styleableD = {2130968728};
	public static int styleableE;

	public static int[] styleableF = {2130968994};
	public static int styleableG;

	/**
	 * The same pattern with three elements: styleableI is 0, styleableJ is 1 and styleableK is 2.
	 */
	public static int[] styleableH = {2130969075, 2130969076, 2130969077};
	public static int styleableI;
	public static int styleableJ = 1;
	public static int styleableK = 2;

	/**
	 * This uses the C-style array declarator, which Java treats the same as int[]. It holds one
	 * element.
	 */
	public static int styleableL[] = {2130969116};

	public static int styleableM;
	/**
	 * Three elements again, with styleableO at 0, styleableP at 1 and styleableQ at 2.
	 */
	public static int styleableN[] = {2130969417, 2130969418, 2130969419};
	public static int styleableO;
	public static int styleableP = 1;
	public static int styleableQ = 2;
	public static int[] styleableR = {2130969437};
	public static int styleableS;
	public static int[] styleableT = {2130969678, 2130969679};

	// Named resources, set from the generated R.
	public static int[] ExpanderCheckbox = R.styleable.ExpanderCheckbox;
	public static int ExpanderCheckbox_title = R.styleable.ExpanderCheckbox_title;
	public static int[] ExportSettingsView = R.styleable.ExportSettingsView;
	public static int ExportSettingsView_label = R.styleable.ExportSettingsView_label;
	public static int[] HelpCheckBox = R.styleable.HelpCheckBox;
	public static int HelpCheckBox_help = R.styleable.HelpCheckBox_help;
	public static int HelpCheckBox_htmlText = R.styleable.HelpCheckBox_htmlText;
	public static int HelpCheckBox_text = R.styleable.HelpCheckBox_text;
	public static int[] periodicWidget = R.styleable.periodicWidget;
	public static int periodicWidgetDefaultMinutes = R.styleable.periodicWidget_defaultMinutes;
	public static int periodicWidgetNoneAllowed = R.styleable.periodicWidget_noneAllowed;
	public static int periodicWidgetTitle = R.styleable.periodicWidget_title;
	public static int[] protocolView = R.styleable.protocolView;
	public static int protocolViewProtocols = R.styleable.protocolView_protocols;
	public static int[] loadingView = R.styleable.loadingView;
	/**
	 * The loadingView position fields drop the loadingView_ prefix, and some also drop android_,
	 * as background reads loadingView_android_background.
	 */
	public static int background = R.styleable.loadingView_android_background;
	public static int buttonStyle = R.styleable.loadingView_buttonStyle;
	public static int buttonLayout = R.styleable.loadingView_buttonLayout;
	public static int titleStyle = R.styleable.loadingView_titleStyle;
	public static int loadingTextStyle = R.styleable.loadingView_loadingTextStyle;
	public static int retryText = R.styleable.loadingView_retryText;
	public static int closeText = R.styleable.loadingView_closeText;
	public static int errorText = R.styleable.loadingView_errorText;
	public static int clickable = R.styleable.loadingView_android_clickable;
	public static int width = R.styleable.loadingView_android_width;
	public static int height = R.styleable.loadingView_android_height;
	/**
	 * textAppearance and textView read the Material arrays. Each line-height position has a
	 * Fallback partner that reads the android_lineHeight entry of the same array.
	 */
	public static int[] textAppearance = R.styleable.MaterialTextAppearance;
	public static int textAppearanceLineHeight = R.styleable.MaterialTextAppearance_lineHeight;
	public static int textAppearanceLineHeightFallback = R.styleable.MaterialTextAppearance_android_lineHeight;
	public static int[] textView = R.styleable.MaterialTextView;
	public static int textViewTextAppearance = R.styleable.MaterialTextView_android_textAppearance;
	public static int textViewLineHeight = R.styleable.MaterialTextView_lineHeight;
	public static int textViewLineHeightFallback = R.styleable.MaterialTextView_android_lineHeight;
}
