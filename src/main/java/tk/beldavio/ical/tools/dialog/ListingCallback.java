/*
 * Receives listing results, listing failures and folder-creation failures from FileEntry
 * implementations.
 */
package tk.beldavio.ical.tools.dialog;

import java.util.List;

public interface ListingCallback {

	void onListed(FileEntry parent, List result);
	void onListFailed(Exception ex);
	void onCreateFailed(Exception ex);
}
