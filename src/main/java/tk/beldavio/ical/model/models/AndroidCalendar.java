package tk.beldavio.ical.model.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import app.provider.proxy.BaseProvider;
import app.resources.ResourceIds;
import app.support.CalendarUris;
import app.ui2.AppConstants;
import calendar.manager.CalendarManager;

/**
 * One row of the device's calendar table (CalendarContract.Calendars), its column names, and a
 * Builder that inserts or updates such a row. The CalDAV fields (full URI, CTag, sync token, the
 * ignore-remote flag) sit on the generic CAL_SYNC1..4 columns that the owning sync adapter may use.
 */
public class AndroidCalendar implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String AUTHORITY = CalendarContract.AUTHORITY;
    public static final Uri CONTENT_URI = Calendars.CONTENT_URI;
    public static final String CALLER_IS_SYNCADAPTER = CalendarContract.CALLER_IS_SYNCADAPTER;

    public static final String _ID = Calendars._ID;
    public static final String NAME = Calendars.NAME;
    public static final String CALENDAR_DISPLAY_NAME = Calendars.CALENDAR_DISPLAY_NAME;
    public static final String ACCOUNT_NAME = Calendars.ACCOUNT_NAME;
    public static final String ACCOUNT_TYPE = Calendars.ACCOUNT_TYPE;
    public static final String OWNER_ACCOUNT = Calendars.OWNER_ACCOUNT;
    public static final String CALENDAR_COLOR = Calendars.CALENDAR_COLOR;
    public static final String CALENDAR_ACCESS_LEVEL = Calendars.CALENDAR_ACCESS_LEVEL;
    public static final String VISIBLE = Calendars.VISIBLE;
    public static final String SYNC_EVENTS = Calendars.SYNC_EVENTS;
    public static final String DIRTY = Calendars.DIRTY;
    public static final String ALLOWED_REMINDERS = Calendars.ALLOWED_REMINDERS;
    public static final String FULL_URI = Calendars.CAL_SYNC1;
    public static final String CTAG = Calendars.CAL_SYNC2;
    public static final String SYNC_TOKEN = Calendars.CAL_SYNC3;
    public static final String IGNORE_REMOTE_PROPERTY_CHANGES = Calendars.CAL_SYNC4;

    /** The device's own account type for calendars that no sync adapter serves. */
    public static final String ACCOUNT_TYPE_LOCAL = CalendarContract.ACCOUNT_TYPE_LOCAL;

    /**
     * When set, new local calendars go to the app's own account type (AppConstants.localAuthority)
     * instead of the device's local type, and old calendars of that type are not migrated.
     */
    public static final boolean USE_ICAL_INSTEAD_OF_LOCAL = false;

    private static final String LOCAL_ACCOUNT_NAME = "icalimportexport";

    /** The provider's calendar access levels, each with the text that names it. */
    public enum AccessLevel {
        NONE(Calendars.CAL_ACCESS_NONE, ResourceIds.access_level_none),
        FREEBUSY(Calendars.CAL_ACCESS_FREEBUSY, ResourceIds.access_level_freebusy),
        READ(Calendars.CAL_ACCESS_READ, ResourceIds.access_level_read),
        RESPOND(Calendars.CAL_ACCESS_RESPOND, ResourceIds.access_level_respond),
        OVERRIDE(Calendars.CAL_ACCESS_OVERRIDE, ResourceIds.access_level_override),
        CONTRIBUTOR(Calendars.CAL_ACCESS_CONTRIBUTOR, ResourceIds.access_level_contributor),
        EDITOR(Calendars.CAL_ACCESS_EDITOR, ResourceIds.access_level_editor),
        OWNER(Calendars.CAL_ACCESS_OWNER, ResourceIds.access_level_owner),
        ROOT(Calendars.CAL_ACCESS_ROOT, ResourceIds.access_level_root);

        private final int value;
        private final int resId;

        AccessLevel(int value, int resId) {
            this.value = value;
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }

        /** The highest level not above the given provider value; NONE below all. */
        static AccessLevel fromValue(int value) {
            AccessLevel result = NONE;
            for (AccessLevel level : values()) {
                if (level.value <= value) {
                    result = level;
                }
            }
            return result;
        }
    }

    private long id;
    private String name;
    private String displayName;
    private String accountName;
    private String accountType;
    private String ownerAccount;
    private int color;
    private AccessLevel accessLevel = AccessLevel.OWNER;
    private boolean visible = true;
    private boolean syncable = true;
    private String allowedReminders;
    private String fullUri;
    private String ctag;
    private String syncToken;
    private boolean ignoreRemotePropertyChanges;
    private int entryCount;

    /**
     * True for the app's own local calendars: account "icalimportexport" of the device's local
     * type or of the app's local type.
     */
    public static boolean isLocalIcalAccount(String accountName, String accountType) {
        return TextUtils.equals(LOCAL_ACCOUNT_NAME, accountName) && isLocalAccountType(accountType);
    }

    private static boolean isLocalAccountType(String accountType) {
        return TextUtils.equals(ACCOUNT_TYPE_LOCAL, accountType)
                || TextUtils.equals(AppConstants.localAuthority, accountType);
    }

    /** Fills this calendar from the cursor's current row; columns the cursor lacks are skipped. */
    public AndroidCalendar retrieve(Cursor cursor) {
        id = getLong(cursor, _ID, 0);
        name = getString(cursor, NAME);
        displayName = getString(cursor, CALENDAR_DISPLAY_NAME);
        accountName = getString(cursor, ACCOUNT_NAME);
        accountType = getString(cursor, ACCOUNT_TYPE);
        ownerAccount = getString(cursor, OWNER_ACCOUNT);
        color = (int) getLong(cursor, CALENDAR_COLOR, 0);
        accessLevel = AccessLevel.fromValue((int) getLong(cursor, CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER));
        visible = getLong(cursor, VISIBLE, 1) != 0;
        syncable = getLong(cursor, SYNC_EVENTS, 1) != 0;
        allowedReminders = getString(cursor, ALLOWED_REMINDERS);
        fullUri = getString(cursor, FULL_URI);
        ctag = getString(cursor, CTAG);
        syncToken = getString(cursor, SYNC_TOKEN);
        ignoreRemotePropertyChanges = getLong(cursor, IGNORE_REMOTE_PROPERTY_CHANGES, 0) != 0;
        return this;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column, long fallback) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? fallback : cursor.getLong(index);
    }

    /** The fields a backup keeps to find or recreate the calendar on another device. */
    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name", name);
        object.put("displayName", displayName);
        object.put("owner", ownerAccount);
        object.put("accountName", accountName);
        object.put("accountType", accountType);
        object.put("color", color);
        return object;
    }

    public static AndroidCalendar fromJSON(JSONObject object) throws JSONException {
        AndroidCalendar calendar = new AndroidCalendar();
        calendar.name = object.optString("name", null);
        calendar.displayName = object.optString("displayName", null);
        calendar.ownerAccount = object.optString("owner", null);
        calendar.accountName = object.optString("accountName", null);
        calendar.accountType = object.optString("accountType", null);
        calendar.color = object.optInt("color");
        return calendar;
    }

    /** Same calendar by its properties, not its id (ids differ between devices). */
    public boolean equalsSemantically(AndroidCalendar other) {
        return other != null
                && TextUtils.equals(name, other.name)
                && TextUtils.equals(displayName, other.displayName)
                && TextUtils.equals(ownerAccount, other.ownerAccount)
                && TextUtils.equals(accountName, other.accountName)
                && TextUtils.equals(accountType, other.accountType);
    }

    /** A calendar of a local account, written by the app as its sync adapter. */
    public boolean isLocalCalendar() {
        return isLocalAccountType(accountType);
    }

    public boolean isLocalIcalCalendar() {
        return isLocalIcalAccount(accountName, accountType);
    }

    /**
     * Tags can hang on the event itself only where the app is the calendar's sync adapter: its
     * local calendars and its CalDAV accounts. Elsewhere the account's own sync would drop them.
     */
    public boolean useCorrectTagMethod() {
        return isLocalCalendar() || TextUtils.equals("tk.beldavio.icalimportexport", accountType);
    }

    public boolean supportsReminderEmail() {
        if (TextUtils.isEmpty(allowedReminders)) {
            return false;
        }
        for (String method : allowedReminders.split(",")) {
            if (method.trim().equals(Integer.toString(Reminder.METHOD_EMAIL))) {
                return true;
            }
        }
        return false;
    }

    public boolean ignoreRemotePropertyChanges() {
        return ignoreRemotePropertyChanges;
    }

    public long getId() {
        return id;
    }

    public String getIdAsString() {
        return Long.toString(id);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public int getColor() {
        return color;
    }

    public int getColorNoAlpha() {
        return color | 0xFF000000;
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSyncable() {
        return syncable;
    }

    public String getCtag() {
        return ctag;
    }

    public void setCtag(String ctag) {
        this.ctag = ctag;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    /** Rows of the provider are the same calendar when their ids match. */
    @Override
    public boolean equals(Object o) {
        return o instanceof AndroidCalendar && ((AndroidCalendar) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "AndroidCalendar [id=" + id + ", displayName=" + displayName + ", accountName="
                + accountName + ", accountType=" + accountType + "]";
    }

    /**
     * Collects the columns to write. insert() writes a new row as the sync adapter of its account
     * (the app's local account unless one is given); update() writes only the columns set here.
     */
    public static class Builder {
        private final ContentValues values = new ContentValues();

        public Builder name(String name) {
            values.put(NAME, name);
            return this;
        }

        public Builder displayName(String displayName) {
            values.put(CALENDAR_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder accountName(String accountName) {
            values.put(ACCOUNT_NAME, accountName);
            return this;
        }

        public Builder accountType(String accountType) {
            values.put(ACCOUNT_TYPE, accountType);
            return this;
        }

        public Builder owner(String owner) {
            values.put(OWNER_ACCOUNT, owner);
            return this;
        }

        public Builder color(int color) {
            values.put(CALENDAR_COLOR, color);
            return this;
        }

        public Builder visible(boolean visible) {
            values.put(VISIBLE, visible ? 1 : 0);
            return this;
        }

        public Builder synchable(boolean synchable) {
            values.put(SYNC_EVENTS, synchable ? 1 : 0);
            return this;
        }

        public Builder accessLevel(AccessLevel accessLevel) {
            values.put(CALENDAR_ACCESS_LEVEL, accessLevel.value);
            return this;
        }

        public Builder fullUri(String fullUri) {
            values.put(FULL_URI, fullUri);
            return this;
        }

        public Builder ignoreRemotePropertyChanges(boolean ignore) {
            values.put(IGNORE_REMOTE_PROPERTY_CHANGES, ignore ? 1 : 0);
            return this;
        }

        public Builder allowEmailReminders(boolean allow) {
            values.put(ALLOWED_REMINDERS, Reminder.METHOD_DEFAULT + "," + Reminder.METHOD_ALERT
                    + (allow ? "," + Reminder.METHOD_EMAIL : ""));
            return this;
        }

        public Uri insert(Context context) {
            return insert(BaseProvider.forResolver(context), context);
        }

        /**
         * Returns the new row's Uri. A non-null context tells the calendar manager to reload.
         */
        public Uri insert(BaseProvider provider, Context context) {
            ContentValues row = new ContentValues(values);
            if (!row.containsKey(ACCOUNT_NAME)) {
                row.put(ACCOUNT_NAME, LOCAL_ACCOUNT_NAME);
            }
            if (!row.containsKey(ACCOUNT_TYPE)) {
                row.put(ACCOUNT_TYPE, USE_ICAL_INSTEAD_OF_LOCAL ? AppConstants.localAuthority : ACCOUNT_TYPE_LOCAL);
            }
            if (!row.containsKey(CALENDAR_ACCESS_LEVEL)) {
                row.put(CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
            }
            if (!row.containsKey(VISIBLE)) {
                row.put(VISIBLE, 1);
            }
            if (!row.containsKey(SYNC_EVENTS)) {
                row.put(SYNC_EVENTS, 1);
            }
            Uri uri = CalendarUris.toSyncAdapterUri(CONTENT_URI, row.getAsString(ACCOUNT_NAME),
                    row.getAsString(ACCOUNT_TYPE));
            Uri inserted = provider.insert(uri, row);
            if (context != null) {
                CalendarManager.notifyChanged(context);
            }
            return inserted;
        }

        /**
         * Writes the set columns to the given calendar's row, as the sync adapter of its current
         * account. True when the row was updated.
         */
        public boolean update(AndroidCalendar calendar, Context context) {
            Uri uri = CalendarUris.toSyncAdapterUri(CalendarUris.appendId(CONTENT_URI, calendar.getId()),
                    calendar.getAccountName(), calendar.getAccountType());
            boolean updated = BaseProvider.forResolver(context).update(uri, values, null, null) > 0;
            CalendarManager.notifyChanged(context);
            return updated;
        }
    }
}
