/*
 * Sorts entries by parent path, using case-sensitive String order. Within one parent it falls back
 * to the directory, selectable and name order of FileNameComparator.
 */
package tk.beldavio.ical.tools.dialog;

public class FileTitleComparator extends FileNameComparator {

	@Override
	public int compareFiles(FileEntry f1, FileEntry f2) {
		int compare = f1.getParentPath().compareTo(f2.getParentPath());
		if (compare == 0) {
			return super.compareFiles(f1, f2);
		}
		return compare;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareFiles((FileEntry) lhs, (FileEntry) rhs);
	}
}
