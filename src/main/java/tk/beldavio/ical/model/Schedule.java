/*
 * A sync schedule that moves calendar data between a credential adapter and one or two Android
 * calendars. It is persisted to a database row through toContentValues and fillFromCursor, and
 * exchanged as JSON through toJSON and fromJSON. After loading, attachCalendars resolves the
 * stored calendar ids to calendar objects. Four boolean options share the genericConfiguration
 * bitmask: 1 for all notifications, 2 for error notifications, 4 for ignoring 404, and 8 for
 * saving the result overview. Both loaders finish by calling fixNetworkType, so a schedule with a
 * non-remote adapter always ends up with network type NONE.
 */
package tk.beldavio.ical.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ResourceIds;
import app.support.CalendarTools;
import app.ui2.AppConstants;
import crypto.EncryptionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

public class Schedule implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.model.Schedule");
    /**
     * Fixed at 1, so Java serialization accepts objects written by any class whose serialized form
     * has not changed.
     */
    private static final long serialVersionUID = 1L;
	private String accountName;
	private CredentialInputAdapter adapter;
	private AndroidCalendar calendar;
	private long calendarId;
	private long createdAt = System.currentTimeMillis();
	private long id;
	/**
	 * Transient, so the last job is not carried through Java serialization and is null after
	 * deserialization.
	 */
	private transient Job lastJob;
	private long lastSync;
	private long nextSync;
	private ImportConfiguration configuration;
	private ArrayList<Reminder> reminders;
	/**
	 * The raw interval in milliseconds, kept beside interval; getInterval falls back to it when no
	 * recurrence was parsed.
	 */
	private long intervallInMs;
	private Interval interval;
	private AndroidCalendar destinationCalendar;
	private long destinationCalendarId;
	private String name;
    /**
     * Stored as an enum ordinal, and getNetworkType turns it back by indexing values(); any stored
     * value must therefore lie within that enum's range.
     */
    private int networkType = NetworkTypeWidget.NETWORK_TYPE.NONE.ordinal();
	private ArrayList<WlanItem> networkPinning;
	/**
	 * Bitmask of the four boolean options, changed only through modifyBitmask so that setting an
	 * already set bit or clearing an unset one leaves it unchanged.
	 */
	private int genericConfiguration;
	private ExportConfiguration exportConfiguration;
	private TYPE type = TYPE.IMPORT;

	/**
	 * Its ordinal is what toContentValues, toJSON and both loaders store, so reordering or
	 * inserting constants changes the meaning of rows and JSON already saved.
	 */
	public enum TYPE {
		IMPORT("Import", ResourceIds.emptyImportSchedules), EXPORT("Export", ResourceIds.emptyExportSchedules), CALDAV(
                "CalDAV", ResourceIds.emptyCaldavSchedules), TRANSFER("Transfer", ResourceIds.emptyTransferSchedules);

		private String text;
		private int emptyListStringRes;

		TYPE(String text, int emptyListStringRes) {
			this.text = text;
			this.emptyListStringRes = emptyListStringRes;
		}

		public int getEmptyListStringRes() {
			return this.emptyListStringRes;
		}

		public String getText() {
			return this.text;
		}
	}

	/**
	 * Replaces each schedule's calendar id with the matching calendar from the given list. A
	 * missing match is logged and stored as null, not skipped. Only TRANSFER schedules also look
	 * up a destination calendar; every other type keeps whatever destination calendar it already
	 * had.
	 */
	public static void attachCalendars(List<Schedule> allSchedules,
			List<? extends AndroidCalendar> calendars) {
		// attach calendars
		for (Schedule schedule : allSchedules) {
			AndroidCalendar calendar = CalendarTools.findCalendarInList(
                    schedule.getCalendarId(), calendars);

			if (calendar == null) {
				LOGGER.warn("Schedule has no calendar...it will be invalid.");
			}

			schedule.setCalendar(calendar);

			if (schedule.getType() == Schedule.TYPE.TRANSFER) {
				calendar = CalendarTools.findCalendarInList(
                        schedule.getDestinationCalendarId(), calendars);

				if (calendar == null) {
					LOGGER.warn("Schedule has no destinationcalendar...it will be invalid.");
				}

				schedule.setDestinationCalendar(calendar);
			}
		}
	}

    /**
     * Resets the network type to NONE only when an adapter with a known type is present and that
     * type is not remote; a null adapter or adapter type leaves the value untouched.
     */
    private void fixNetworkType() {
        if (adapter != null && adapter.getType() != null) {
            if (!adapter.getType().isRemote()) {
                networkType = NetworkTypeWidget.NETWORK_TYPE.NONE.ordinal();
            }
        }
    }

    /**
     * Rebuilds a schedule from toJSON output. The keys "configuration", "type", "interval" and
     * "created_at" are read unconditionally, so a JSON object without them throws JSONException.
     * Calendar ids, id, last sync and account name are not read, so callers must set them
     * separately.
     */
    public static Schedule fromJSON(JSONObject object) throws JSONException {
        Schedule schedule = new Schedule();

        if (object.has("adapter") && !object.isNull("adapter")) {
            schedule.setAdapter(Preferences.parseAdapter(object
                    .getString("adapter")));
        }
        // The import configuration is created before encoding and tag are applied, because both
        // are set on the object returned by getImportConfiguration.
        schedule.setConfiguration(new ImportConfiguration(object
                .getInt("configuration")));

        if (object.has("encoding") && !object.isNull("encoding")) {
            schedule.getImportConfiguration().setEncoding(
                    object.getString("encoding"));
        }

        if (object.has("tag") && !object.isNull("tag")) {
            schedule.getImportConfiguration().parseRawTag(
                    object.getString("tag"));
        }

        // An ordinal outside the TYPE range throws ArrayIndexOutOfBoundsException, not
        // JSONException.
        schedule.setType(TYPE.values()[object.getInt("type")]);

        if (object.has("reminders") && !object.isNull("reminders")) {
            schedule.setReminders(Reminder.deserialize(object.getString("reminders")));
        } else {
            ArrayList<Reminder> reminders = new ArrayList<Reminder>();
            long old_reminder = object.getLong("reminder");
            if (old_reminder != 0) {
                reminders.add(new Reminder(old_reminder, Reminder.METHOD_ALERT));
            }
            schedule.setReminders(reminders);
        }

        schedule.setIntervallInMs(object.getLong("interval"));
        schedule.createdAt = object.getLong("created_at");


        // When "recurrence" is absent, interval stays null, and getInterval later derives it from
        // the millisecond interval.
        if (object.has("recurrence") && !object.isNull("recurrence")) {
            schedule.interval = Interval.parse(object.getString("recurrence"));
        }

        if (object.has("network_type") && !object.isNull("network_type")) {
            schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.values()[object.getInt("network_type")]);
        }

        if (object.has("network_pinning") && !object.isNull("network_pinning")) {
            schedule.setNetworkPinning(WlanItem.deserialize(
                    object.getString("network_pinning")));
        }

        if (object.has("generic_configuration") && !object.isNull("generic_configuration")) {
            schedule.genericConfiguration = object
                    .getInt("generic_configuration");
        }

        if (object.has("export_configuration") && !object.isNull("export_configuration")) {
            schedule.exportConfiguration = new ExportConfiguration(
                    object.getInt("export_configuration"));
        } else {
            // A missing export configuration becomes an empty bitmask instead of null, which
            // toJSON relies on when it calls toBits.
            schedule.exportConfiguration = new ExportConfiguration(0);
        }

        if (object.has("name") && !object.isNull("name")) {
            schedule.name = object.getString("name");
        }

        schedule.fixNetworkType();

        return schedule;

    }

	/**
	 * Adds or removes all bits of value only when the mask agrees. For example, bitmask 5 and
	 * value 4: adding gives 5 + 0 = 5 because 5 & 4 == 4, and removing gives 5 - 4 = 1. Removing 2
	 * from 5 subtracts 0 because 5 & 2 is 0, so plain arithmetic never corrupts other bits.
	 */
	private int modifyBitmask(int bitmask, int value, boolean doAdd) {
		if (doAdd) {
			return bitmask + valueIfNotInBitmask(bitmask, value);
		} else {
			return bitmask - valueIfInBitmask(bitmask, value);
		}
	}

	private int valueIfInBitmask(int bitmask, int value) {
		return ((bitmask & value) == value) ? value : 0;
	}

	private int valueIfNotInBitmask(int bitmask, int value) {
		return ((bitmask & value) == value) ? 0 : value;
	}

	public Schedule() {
		super();
	}

    /**
     * genericConfiguration starts at 0, so each setter below only adds the bits whose flag is
     * true.
     */
    public Schedule(boolean allNotifications, boolean errorNotifications,
                    boolean ignore404, boolean saveResultOverview) {
        super();
        setAllNotificationsEnabled(allNotifications);
        setErrorNotificationsEnabled(errorNotifications);
        setIgnore404Enabled(ignore404);

        saveResultOverview(saveResultOverview);
    }

	public boolean areAllNotificationsEnabled() {
		return (genericConfiguration & 1) == 1;
	}

	public boolean areErrorNotificationsEnabled() {
		return (genericConfiguration & 2) == 2;
	}

	/**
	 * Compares adapter, both configurations, creation time, interval, millisecond interval and
	 * type. Id, name, calendar ids and sync times are ignored, so two rows with different ids can
	 * be equal; hashCode uses the same fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Schedule other = (Schedule) obj;
		if (adapter == null) {
			if (other.adapter != null)
				return false;
		} else if (!adapter.equals(other.adapter))
			return false;
		if (configuration == null) {
			if (other.configuration != null)
				return false;
		} else if (!configuration.equals(other.configuration))
			return false;
		if (exportConfiguration == null) {
			if (other.exportConfiguration != null)
				return false;
		} else if (!exportConfiguration.equals(other.exportConfiguration))
			return false;
		if (createdAt != other.createdAt) {
			return false;
		}

		if (interval == null) {
			if (other.interval != null) {
				return false;
			}
		} else if (!interval.equals(other.interval)) {
			return false;
		}

		if (intervallInMs != other.intervallInMs) {
			return false;
		}
		if (type != other.type)
			return false;
		return true;
	}

	public String getAccountName() {
		return this.accountName;
	}

	public CredentialInputAdapter getAdapter() {
		return this.adapter;
	}

	public AndroidCalendar getCalendar() {
		return this.calendar;
	}

	public long getCalendarId() {
		return this.calendarId;
	}

	public long getCreatedAt() {
		return this.createdAt;
	}

	public AndroidCalendar getDestinationCalendar() {
		return this.destinationCalendar;
	}

	public long getDestinationCalendarId() {
		return this.destinationCalendarId;
	}

	public ExportConfiguration getExportConfiguration() {
		return this.exportConfiguration;
	}

    @SneakyThrows
    public void fillFromCursor(Cursor c, boolean throwOnException) throws EncryptionMasterPasswordException {
        this.id = c.getInt(0);
        this.calendarId = c.getLong(1);
        // The adapter column is decrypted before it is parsed. Any failure leaves the adapter
        // unset unless throwOnException is true, so the rest of the row still loads.
        try {
            setAdapter(Preferences.parseAdapter(EncryptionManager
                    .existingInstance()
                    .decrypt(c.getString(2))));
        } catch (RuntimeException e) {
            if (throwOnException) {
                throw e;
            }
        } catch (Exception e) {
            if (throwOnException) {
                throw e;
            }
        }

        String encoding = c.getString(12);
        String tag = c.getString(15);

        // Both an empty value and the literal text "null" are treated as missing encoding or tag.
        if (TextUtils.isEmpty(encoding) || TextUtils.equals("null", encoding)) {
            encoding = null;
        }

        if (TextUtils.isEmpty(tag) || TextUtils.equals("null", tag)) {
            tag = null;
        }

        this.networkPinning = WlanItem.deserialize(c.getString(14));
        this.networkType = c.getInt(13);
        // Built only after the encoding and tag normalization above, so the configuration never
        // receives the literal "null" string.
        this.configuration = new ImportConfiguration(c.getInt(3),
                encoding, tag);
        this.type = TYPE.values()[c.getInt(4)];
        this.intervallInMs = c.getLong(6);
        this.lastSync = c.getLong(7);
        this.nextSync = c.getLong(8);
        this.createdAt = c.getLong(9);
        String recurrence = c.getString(10);

        // An empty recurrence keeps any previously set interval and does not clear it.
        if (!TextUtils.isEmpty(recurrence)) {
            this.interval = Interval.parse(recurrence);
        }

        this.fixNetworkType();

        this.accountName = c.getString(11);
        this.destinationCalendarId = c.getLong(17);
        this.genericConfiguration = c.getInt(18);
        this.exportConfiguration = new ExportConfiguration(c.getInt(19));

        String remindersSerialized = c.getString(20);

        // A NULL reminders column triggers the fallback: the value in column 5 becomes a single
        // alert reminder, and 0 means no reminder.
        if (remindersSerialized == null) {
            this.reminders = new ArrayList<Reminder>();
            long old_reminder = c.getLong(5);
            if (old_reminder != 0) {
                this.reminders.add(new Reminder(old_reminder, Reminder.METHOD_ALERT));
            }
        } else {
            this.reminders = Reminder.deserialize(remindersSerialized);
        }

        this.name = c.getString(21);
    }

	/**
	 * Lazily builds and caches an Interval from intervallInMs. Because equals and hashCode read
	 * the field directly, the first call can change their result for a schedule whose interval was
	 * null.
	 */
	public Interval getInterval() {
		if (this.interval == null) {
			this.interval = Interval.fromMilliseconds(this.intervallInMs);
		}
		return this.interval;
	}

    public int getGenericConfiguration() {
        return genericConfiguration;
    }

    public long getId() {
		return this.id;
	}

	public ImportConfiguration getImportConfiguration() {
		return this.configuration;
	}

	public Job getLastJob() {
		return this.lastJob;

	}

	public long getLastSync() {
		return this.lastSync;
	}

	public String getName() {
		return this.name;
	}

	public ArrayList<WlanItem> getNetworkPinning() {
		return this.networkPinning;
	}

	public NetworkTypeWidget.NETWORK_TYPE getNetworkType() {
		return NetworkTypeWidget.NETWORK_TYPE.values()[this.networkType];
	}

    /**
     * Get the next sync time according to interval
     *
     * @return the next sync time in ms.
     */
    public long getNextSync() {
        // Computed from lastSync on every call; the stored nextSync field is not consulted.
        return getInterval().calculateNext(lastSync);
    }

    public ArrayList<Reminder> getReminders() {
		return this.reminders;
	}

    public TYPE getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((adapter == null) ? 0 : adapter.hashCode());
        result = prime * result
                + ((configuration == null) ? 0 : configuration.hashCode());
        // Folds the 64-bit value into an int by XOR-ing its high and low halves, the same way
        // Long.hashCode does.
        result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
        result = prime * result
                + ((interval == null) ? 0 : interval.hashCode());
        result = prime * result + (int) (intervallInMs ^ (intervallInMs >>> 32));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result
                + ((exportConfiguration == null) ? 0 : exportConfiguration.hashCode());
        return result;
    }

    public boolean isIgnore404Enabled() {
        return (genericConfiguration & 4) == 4;
    }

    /**
     * Reports a sync as too frequent when the next scheduled time is still further away than a
     * quarter of the interval, or than 15 minutes when the interval is 0. Example: with a
     * 3,600,000 ms interval, a next sync 20 minutes (1,200,000 ms) away exceeds 900,000 ms, so the
     * method returns true; at 10 minutes away it returns false.
     */
    public boolean isNowTooFrequent() {
        long lastSync = this.getLastSync();
        long now = System.currentTimeMillis();
        long interval = this.getInterval().getInterval();
        long calculatedNext = this.getInterval().calculateNext(lastSync);

        // Negative case: The calculated calculatedNext date is smaller than current date.
        if (now > calculatedNext) {
            return false;
        }

        long difference = calculatedNext - now;

        // Without an interval, a difference of more than 15 min is too frequent
        if ((interval == 0 && difference > 1000 * 60 * 15) || (interval != 0 && difference > interval / 4)) {
            LOGGER.warn("[TOO FREQUENT] LastSync: {}, Now: {}, Interval: {}, CalculatedNext: {}, Diff: {}ms",
                    AppConstants.dateTimeZoneFormat.format(new Date(lastSync))
                    , AppConstants.dateTimeZoneFormat.format(new Date())
                    , interval
                    , AppConstants.dateTimeZoneFormat.format(calculatedNext)
                    , difference);
            return true;
        }

        return false;
    }

    public boolean isSaveResultOverViewEnabled() {
        return (genericConfiguration & 8) == 8;
    }

    public void saveResultOverview(boolean saveResultOverview) {
        this.genericConfiguration = modifyBitmask(this.genericConfiguration,
                8, saveResultOverview);
    }

	/**
	 * Produces "user@url"; a null argument appears as the text "null".
	 */
	public void setAccountName(String user, String url) {
		this.accountName = user + "@" + url;
	}

	public void setAdapter(CredentialInputAdapter adapter) {
		this.adapter = adapter;
	}

    public void setAllNotificationsEnabled(boolean notifyForAllOperations) {
        this.genericConfiguration = modifyBitmask(this.genericConfiguration,
                1, notifyForAllOperations);
    }

    public void setCalendar(AndroidCalendar calendar) {
        this.calendar = calendar;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

	public void setConfiguration(ImportConfiguration configuration) {
		this.configuration = configuration;
	}

    public void setDestinationCalendar(AndroidCalendar destinationCalendar) {
        this.destinationCalendar = destinationCalendar;
    }

	public void setDestinationCalendarId(long destinationCalendarId) {
        this.destinationCalendarId = destinationCalendarId;
    }

	public void setErrorNotificationsEnabled(boolean notifyForErrors) {
        this.genericConfiguration = modifyBitmask(this.genericConfiguration,
                2, notifyForErrors);
    }

	public void setExportConfiguration(ExportConfiguration exportConfiguration) {
		this.exportConfiguration = exportConfiguration;
	}

	public void setId(long id) {
        this.id = id;
    }

	public void setIgnore404Enabled(boolean ignore404s) {
        this.genericConfiguration = modifyBitmask(this.genericConfiguration,
                4, ignore404s);
    }

	public void setInterval(Interval interval) {
		this.interval = interval;
	}

	public void setIntervallInMs(long intervall) {
		this.intervallInMs = intervall;
	}

	public void setLastJob(Job lastJob) {
		this.lastJob = lastJob;
	}

	public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

	public void setName(String name) {
        this.name = name;
    }

	public void setNetworkPinning(ArrayList<WlanItem> networkPinning) {
        this.networkPinning = networkPinning;
    }

	public void setNetworkType(NetworkTypeWidget.NETWORK_TYPE networkType) {
        this.networkType = networkType.ordinal();
    }

	public void setReminders(ArrayList<Reminder> reminders) {
		this.reminders = reminders;
	}

	public void setType(Schedule.TYPE type) {
		this.type = type;
	}

	/**
	 * Builds the row written to the database. The adapter URL is encrypted, so the encryption
	 * manager must already exist. The adapter and recurrence keys are left out entirely when their
	 * values are null, so an update leaves those columns as they were.
	 */
	public ContentValues toContentValues() throws EncryptionMasterPasswordException {
		ContentValues values = new ContentValues();

		values.put("calendar_id", this.calendarId);
		values.put("destinationcalendar_id", this.destinationCalendarId);
		if (adapter != null) {
			values.put("adapter", EncryptionManager.existingInstance()
					.encrypt(adapter.getUrlString()));
		}

		values.put("encoding", configuration != null ? configuration.getEncoding() : null);
		values.put("tag", configuration != null ? configuration.getRawTag() : null);
		// The import configuration bitmask goes under the "predelete" column name, the value
		// fillFromCursor reads back from column 3.
		values.put(
				"predelete",
				configuration != null ? configuration.toBits() : 0);
		values.put("type", this.type.ordinal());
		values.put("reminders", Reminder.serialize(reminders));
		values.put("interval", this.intervallInMs);
		values.put("last_sync", this.lastSync);
		// Writes back the loaded nextSync field unchanged; it is not recomputed from the interval.
		values.put("next_sync", this.nextSync);
		// A creation time of 0 is replaced by the current time. New objects already start with
		// their construction time.
		values.put("created_at", this.createdAt == 0 ? System.currentTimeMillis() : this.createdAt);
		values.put("account_name", this.accountName);
		values.put("network_type", this.networkType);
		values.put("network_pinning",
				WlanItem.serialize(this.networkPinning));
		values.put("generic_configuration", this.genericConfiguration);

		if (this.interval != null) {
			values.put("recurrence", this.interval.toString());
		}

		values.put(
				"export_configuration",
				this.exportConfiguration != null ? this.exportConfiguration.toBits() : 0);
		values.put("name", this.name);

		return values;

	}

    /**
     * Writes the fields that fromJSON reads back, with the adapter as a plain URL string rather
     * than encrypted. It calls configuration and exportConfiguration without null checks, so both
     * must be set before this is called.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();

        if (adapter != null) {
            object.put("adapter", adapter.getUrlString());
        }
        object.put("encoding", configuration.getEncoding());
        object.put("tag", configuration.getRawTag());
        object.put("configuration", configuration.toBits());
        object.put("type", this.type.ordinal());
        object.put("reminders", Reminder.serialize(reminders));
        object.put("interval", this.intervallInMs);
        object.put("created_at", this.createdAt);
        object.put("network_type", this.networkType);
        object.put("network_pinning",
                WlanItem.serialize(this.networkPinning));

        if (this.interval != null) {
            object.put("recurrence", this.interval.toString());
        }

        object.put("generic_configuration",
                this.genericConfiguration);
        object.put("export_configuration",
                this.exportConfiguration.toBits());
        object.put("name", this.name);

        return object;
    }

    /**
     * Gives reminders only as a count, which requires a non-null list; sync and creation times are
     * shown as Date values.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Schedule [id=");
        builder.append(id);
        builder.append(", calendarId=");
        builder.append(calendarId);
        builder.append(", adapter=");
        builder.append(adapter);
        builder.append(", ");
        builder.append(configuration);
        builder.append(", ");
        builder.append(exportConfiguration);
        builder.append(", type=");
        builder.append(type);
        builder.append(", reminders=");
        builder.append(reminders.size());
        builder.append(", lastSync=");
        builder.append(new Date(lastSync));
        builder.append(", createdAt=");
        builder.append(new Date(createdAt));
        builder.append("]");
        return builder.toString();
    }

}
