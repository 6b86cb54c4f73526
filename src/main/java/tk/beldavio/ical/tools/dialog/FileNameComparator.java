/*
 * Orders file entries for display: directories first, then selectable entries, then
 * case-insensitive name. compare casts both arguments to FileEntry, so any other type throws
 * ClassCastException.
 */
package tk.beldavio.ical.tools.dialog;

import java.util.Comparator;

public class FileNameComparator implements Comparator {

	public int compareFiles(FileEntry f1, FileEntry f2) {
		if (f1.isDirectory() && !f2.isDirectory())
			return -1;
		if (f2.isDirectory() && !f1.isDirectory())
			return 1;

		if (f1.isSelectable() && !f2.isSelectable())
			return -1;
		if (!f1.isSelectable() && f2.isSelectable())
			return 1;

		// Lowercasing both names puts "B.ics" after "a.ics", where a plain compareTo would put it
		// first.
		return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());

	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareFiles((FileEntry) lhs, (FileEntry) rhs);
	}
}
