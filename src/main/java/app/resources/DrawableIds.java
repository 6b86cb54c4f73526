/*
 * Holds public static int ids: twenty-nine fixed numbers under lettered names, then fields each
 * copied from an R.drawable entry when the class initializes. Because none is final, code that
 * reassigns one changes what every later reader sees.
 */
package app.resources;

import tk.beldavio.icalimportexport.generic.R;

public abstract class DrawableIds {

	/**
	 * These numbers are fixed here, so they stay the same when R is regenerated, while the fields
	 * copied from R below take the new values.
	 */
	public static int drawableA = 2131230861;
	public static int drawableB = 2131230868;
	public static int drawableC = 2131230873;
	public static int drawableD = 2131230878;
	public static int drawableE = 2131230891;
	public static int drawableF = 2131230893;
	public static int drawableG = 2131230907;
	public static int drawableH = 2131230915;
	public static int drawableI = 2131230916;
	public static int drawableJ = 2131230917;
	public static int drawableK = 2131230931;
	public static int drawableL = 2131230932;
	public static int drawableM = 2131230933;
	public static int drawableN = 2131230934;
	public static int drawableO = 2131230935;
	public static int drawableP = 2131230936;
	public static int drawableQ = 2131230941;
	public static int drawableR = 2131230950;
	public static int drawableS = 2131230951;
	public static int drawableT = 2131230952;
	public static int drawableU = 2131230953;
	public static int drawableV = 2131230954;
	public static int drawableW = 2131230955;
	public static int drawableX = 2131230956;
	public static int drawableY = 2131230957;
	public static int drawableZ = 2131230958;
	/**
	 * After drawableZ the lettering restarts as drawableUpperA. The values do not rise in steps of
	 * one: drawableUpperA is 2131230959 and drawableUpperB is 2131231060, 101 higher, so no id can
	 * be computed from a neighbour.
	 */
	public static int drawableUpperA = 2131230959;
	public static int drawableUpperB = 2131231060;
	public static int drawableUpperC = 2131231061;

	// Named resources, set from the generated R.
	public static int B = R.drawable.B;
	public static int C = R.drawable.C;
	public static int addIcon = R.drawable.addIcon;
	public static int av_repeat = R.drawable.av_repeat;
	public static int documentIcon = R.drawable.documentIcon;
	public static int emailIcon = R.drawable.emailIcon;
	public static int expander_arrow = R.drawable.expander_arrow;
	public static int fa_exchange = R.drawable.fa_exchange;
	public static int fileIcon = R.drawable.fileIcon;
	public static int ftpIcon = R.drawable.ftpIcon;
	public static int h = R.drawable.h;
	/**
	 * icCaldav, icExport, icImport and icTransfer each have a Compact partner copied from its own
	 * R entry, so the two ids in a pair are independent and replacing one leaves the other
	 * untouched.
	 */
	public static int icCaldav = R.drawable.icCaldav;
	public static int icCaldavCompact = R.drawable.icCaldavCompact;
	public static int icExport = R.drawable.icExport;
	public static int icExportCompact = R.drawable.icExportCompact;
	public static int icImport = R.drawable.icImport;
	public static int icImportCompact = R.drawable.icImportCompact;
	public static int icTransfer = R.drawable.icTransfer;
	public static int icTransferCompact = R.drawable.icTransferCompact;
	public static int ic_navigate = R.drawable.ic_navigate;
	public static int ic_remove = R.drawable.ic_remove;
	public static int ic_selectable = R.drawable.ic_selectable;
	public static int removeIcon = R.drawable.removeIcon;
	public static int webIcon = R.drawable.webIcon;
	public static int webdavIcon = R.drawable.webdavIcon;
	/**
	 * As with every field in this block, the name matches its R.drawable entry exactly, leading
	 * underscore included.
	 */
	public static int _ic_encryption_failed = R.drawable._ic_encryption_failed;
	public static int _ic_encryption_login = R.drawable._ic_encryption_login;
	public static int _ic_encryption_logout = R.drawable._ic_encryption_logout;
	public static int _add_schedule = R.drawable._add_schedule;
	public static int _ic_playback_start = R.drawable._ic_playback_start;
}
