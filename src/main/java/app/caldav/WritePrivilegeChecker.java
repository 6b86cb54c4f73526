/*
 * Derives a single write-access flag from the privileges collected by CurrentUserPrivilegeSet,
 * where null counts as not granted.
 */
package app.caldav;

/**
 * Simple wrapper to check for write access
 * 
 */
public class WritePrivilegeChecker extends CurrentUserPrivilegeSet {

	private boolean allTrue(Boolean... input) {
		for(Boolean bool : input) {
			if(bool == null || !bool) {
				return false;
			}
		}
		return true;
	}

	public boolean canWrite() {
		if(allTrue(getAll())) {
			return true;
		}
		if(allTrue(getWrite())) {
			return true;
		}
		if(allTrue(getBind(), getUnbind(), getWriteContent())) {
			return true;
		}
		// When not even read was reported, for example because no privilege set came back, write
		// access is assumed.
		if(getRead() == null) {
			return true;
		}
		return false;
	}

}
