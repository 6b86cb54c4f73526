/*
 * Records which WebDAV privileges the current user holds, as reported in
 * current-user-privilege-set. The constructor uses reflection to map each Boolean field to a
 * privilege name. applyPrivileges then sets the matching fields to TRUE, and the getters expose
 * them. A null value means the privilege was never reported.
 */
package app.caldav;

import multistatus.ResponseProperties;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CurrentUserPrivilegeSet {

	// field names are matched against privilege names, with '_' standing for '-'
	private Boolean read;
	private Boolean write;
	@SuppressWarnings("unused")
	private Boolean write_properties;
	private Boolean write_content;
	@SuppressWarnings("unused")
	private Boolean unlock;
	@SuppressWarnings("unused")
	private Boolean read_acl;
	@SuppressWarnings("unused")
	private Boolean read_current_user_privilege_set;
	@SuppressWarnings("unused")
	private Boolean write_acl;
	private Boolean bind;
	private Boolean unbind;
	private Boolean all;
	/**
	 * Maps a privilege name to its Field, for example "write-content" to write_content. Only
	 * Boolean fields are entered, so this map itself is not.
	 */
	private Map privilegesByName = new HashMap();

	public CurrentUserPrivilegeSet() {
		super();
		// Reads the fields of this class itself rather than getClass(), so fields declared in a
		// subclass never become privileges.
		for(Field field : CurrentUserPrivilegeSet.class.getDeclaredFields()) {
			field.setAccessible(true);
			if(field.getType().equals(Boolean.class)) {
				privilegesByName.put(field.getName().replace("_", "-"), field);
			}
		}
	}

	public void applyPrivileges(ResponseProperties props) {
		// Expects a list of maps whose keys are privilege names, and any other shape is ignored.
		Object value = props.getValue("current-user-privilege-set", "privilege");
		if(value != null && value instanceof List) {
			for(Object map : (List) value) {
				if(map instanceof Map) {
					Set keys = ((Map) map).keySet();
					for(Object key : keys) {
						// Unknown names have no field and are skipped. Fields are only ever set to
						// TRUE, so repeated calls accumulate privileges and never revoke one.
						Field field = (Field) privilegesByName.get(key);
						if(field != null) {
							try {
								field.set(this, Boolean.TRUE);
							} catch(Exception e) {}
						}
					}
				}
			}
		}
	}

	/**
	 * @return the all
	 */
	public Boolean getAll() {
		return all;
	}

	/**
	 * @return the bind
	 */
	public Boolean getBind() {
		return bind;
	}

	/**
	 * @return the read
	 */
	public Boolean getRead() {
		return read;
	}

	/**
	 * @return the unbind
	 */
	public Boolean getUnbind() {
		return unbind;
	}

	/**
	 * @return the write
	 */
	public Boolean getWrite() {
		return write;
	}

	/**
	 * @return the writeContent
	 */
	public Boolean getWriteContent() {
		return write_content;
	}

	@Override
	public String toString() {
		return "CurrentUserPrivilegeSet{" +
				"read=" + read +
				", write=" + write +
				", write_properties=" + write_properties +
				", write_content=" + write_content +
				", unlock=" + unlock +
				", read_acl=" + read_acl +
				", read_current_user_privilege_set=" + read_current_user_privilege_set +
				", write_acl=" + write_acl +
				", bind=" + bind +
				", unbind=" + unbind +
				", all=" + all +
				'}';
	}
}
