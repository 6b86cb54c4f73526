/*
 * Stores and restores the app's settings in shared preferences on top of the generated base class,
 * and converts them between typed values and text. Examples are reminder lists, intervals,
 * favorite calendar IDs, schedule types, time zone mappings and encrypted input adapter lists.
 * init runs version-upgrade migrations once per version change and finishes by recording the new
 * version code. Adapter lists and last-used adapters are encrypted through EncryptionManager with
 * applicationContext, so init must have run before they are read or written. A marker file in the
 * cache directory works alongside the about flag to decide whether the about dialog shows.
 */
package tk.beldavio.ical.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import app.notifications.NotificationHelper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.KeyboardUtils;

import crypto.EncryptionManager;
import keys.KeyProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.ImportConfiguration;

@SuppressWarnings("unused")
public class Preferences extends PreferencesGen
{

	private static final Logger LOGGER = LoggerFactory.getLogger(Preferences.class.getName());
	private static final String DEFAULT_REMINDERS = "defaultReminders";
	private static final String DISCLAIMER_FILE = "disclaimerAccepted";
	private static final String KEY_CALDAV_DEFAULT_INTERVAL = "caldavInterval";
	private static final String KEY_DEFAULT_IMPORT_SETTINGS = "defaultimportsettings";
	private static final String KEY_DEFAULT_IMPORT_ENCODING = "defaultimportencoding";
	private static final String KEY_PLAN_DEFAULT_INTERVAL_NEW = "planIntervalNew";
	private static final String KEY_PLAN_DEFAULT_INTERVAL = "planInterval";
	private static final String KEY_INPUT = "input";
	private static final String KEY_LAST_ARCHIVE = "lastarchive";
	private static final String KEY_LAST_INPUT = "lastinput";
	private static final String KEY_LAST_EXPORT = "lastexport";
	private static final String KEY_ONE_CLICK_DELETE = "oneclickDelete";
	private static final String KEY_ONE_CLICK_ENCODING = "oneclickencoding";
	private static final String KEY_ONE_CLICK_SETTINGS = "oneclicksettings";
	private static final String KEY_ONE_CLICK_CALENDAR = "oneclickCalendar";
	private static final String KEY_SHOW_BUY = "buy";
	private static final String ONE_CLICK_REMINDERS = "oneClickReminders";
	private static boolean aboutAccepted;
	private static boolean accountMigrated;
	private static String aesivvector;
	private static boolean animateFragmentTransitions;
	private static boolean autofilename;
	private static long calendarid;
	private static int connectTimeout;
	private static int defaultExportSettings;
	private static long defaultReminder;
	private static boolean enableQuiteFailedLogging;
	private static String encryptiontestvalue;
	private static boolean errornotifications;
	private static boolean errornotifications_export;
	private static boolean errornotifications_transfer;
	private static String favoriteCalendars;
	private static boolean firstopen2;
	private static boolean genericIsUnlocked;
	private static String goldenLicenseKey;
	private static boolean ignore404;
	private static int lastArchiveExportSettings;
	private static long lastArchiveTime;
	private static long lastBoot;
	private static String lastCheck;
	private static long lastLicenseNotification;
	private static int lastTransferExportSettings;
	private static int lastTransferImportSettings;
	private static long lastUpdateCheck;
	private static int lastVC;
	private static String lastserverlicense;
	private static int licenseResetted;
	private static boolean localCalendarsMigrated;
	private static boolean localCalendarsSyncEventMigrated;
	private static boolean logBody;
	private static boolean logEvents;
	private static boolean logHeaders;
	private static boolean logParticipants;
	private static boolean logReminders;
	private static boolean notificationPostPermissionAsked;
	private static boolean notifications;
	private static boolean notifications_export;
	private static boolean notifications_transfer;
	private static boolean oneClickAutoClose;
	private static boolean oneclickImport;
	private static long oneclickReminder;
	private static int plannerOrImport;
	private static boolean rating;
	private static int readTimeout;
	private static boolean showPullToRefreshCalDAVInfo;
	private static boolean showPullToRefreshPlannerExportInfo;
	private static boolean showPullToRefreshPlannerImportInfo;
	private static boolean showPullToRefreshPlannerTransferInfo;
	private static boolean showVendorSpecificDialog;
	private static boolean skipInsertCheck;
	private static String startAll;
	private static boolean storeOverviewCalDAV;
	private static boolean storeOverviewPlannedExport;
	private static boolean storeOverviewPlannedImport;
	private static boolean storeOverviewPlannedTransfer;
	private static String storedWLANs;
	private static boolean supportDeprecatedCiphers;
	private static boolean tagsMirgrated;
	private static String timezonemappings;
	private static boolean updateCheckEnabled;
	private static String userAgent;
	private static int writeTimeout;
	/**
	 * Separates whole adapter entries in the stored input list, while parseAdapter splits a single
	 * entry into fields on ">;<".
	 */
	private String ADAPTER_DELIMITER = "<;>";
	/**
	 * Assigned only in init and passed to every EncryptionManager.getInstance call in this class.
	 */
	private Context applicationContext;
	/**
	 * Holds the application context taken in the constructor, used for the cache directory and
	 * SettingsProvider calls.
	 */
	private Context context;

	public Preferences(Context context)
	{
		super(context);
		this.context = context.getApplicationContext();
	}

	/**
	 * Failures are swallowed, so a missing marker only means showAbout may still return true;
	 * createNewFile leaves an existing file unchanged.
	 */
	private void createDisclaimerAcceptedFile()
	{
		try
		{
			//noinspection ResultOfMethodCallIgnored
			new File(context.getCacheDir(), DISCLAIMER_FILE).createNewFile();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * When the key was never written, a list is built from the single legacy default reminder, or
	 * an empty list if that is 0. Once any serialized value exists, even an empty list, it
	 * replaces the legacy fallback.
	 */
	private ArrayList<Reminder> getReminders(final String defaultReminders)
	{
		final String stringSerialized = shared.getString(defaultReminders, null);
		if(stringSerialized == null)
		{
			ArrayList<Reminder> result = new ArrayList<Reminder>();
			final long defaultReminder = getDefaultReminder();
			if(defaultReminder != 0)
			{
				result.add(new Reminder(defaultReminder, Reminder.METHOD_ALERT));
			}
			return result;
		}
		return Reminder.deserialize(stringSerialized);
	}

	/**
	 * An entry with one field becomes a URL-only adapter. Otherwise fields 1 and 2 are always
	 * read, and fields 3 to 7 are optional in order. Any parse, index or URL error is logged and
	 * yields null, so callers simply skip the entry.
	 */
	public static CredentialInputAdapter parseAdapter(final String value)
	{
		if(TextUtils.isEmpty(value))
		{
			return null;
		}
		// For each field except the first, trim drops the first and last character. A two-field
		// value fails on split[2] and ends in the catch as null.
		final String[] split = value.split(">;<");
		LOGGER.debug("input with {} fields", split.length);
		try
		{
			if(split.length == 1)
			{
				// java.net.URL rejects a malformed address with an exception, caught below. The
				// multi-field path uses Uri.parse instead.
				return new CredentialInputAdapter(new Resource(new URL(split[0])), null, null, null);
			}

			CredentialInputAdapter.TYPE outputType = null;
			String calendarId = null;
			String outputUrlString = null;
			String uploadProfileUUID = null;
			boolean useHttpCompression = false;
			if(split.length >= 4)
			{
				final int outputTypeInt = Integer.parseInt(trim(split[3]));
				// The number is an ordinal into TYPE, so "2" selects values()[2]. Any index past
				// the end throws and makes the whole entry null.
				outputType = CredentialInputAdapter.TYPE.values()[outputTypeInt];
				if (split.length >= 5)
				{
					outputUrlString = trim(split[4]);

					if (split.length >= 6)
					{
						int useCompressionInt = Integer.parseInt(trim(split[5]));
						// Only the value 1 enables compression, so "0" or "2" both leave it off.
						useHttpCompression = useCompressionInt == 1;

						if (split.length > 6)
						{
							uploadProfileUUID = trim(split[6]);
						}

						if (split.length > 7)
						{
							calendarId = trim(split[7]);
						}
					}
				}
			}

			return new CredentialInputAdapter(new Resource(Uri.parse(split[0])), trim(split[1]), trim(split[2]), outputType, outputUrlString,
					useHttpCompression, uploadProfileUUID, calendarId);
		}
		catch (Exception e)
		{
			LOGGER.error("Failed on adapter loading.", e);
			return null;
		}
	}

	public Interval getDefaultCalDAVInterval()
	{
		if(shared.contains(KEY_CALDAV_DEFAULT_INTERVAL))
		{
			return Interval.parse(shared.getString(KEY_CALDAV_DEFAULT_INTERVAL, null));
		}
		else
		{
			// Falls back to two hours, which is 2 * 60 * 60 * 1000 = 7,200,000 ms.
			return Interval.fromMilliseconds(2L * 60L * 60L * 1000L);
		}
	}

	public ImportConfiguration getDefaultImportSettings()
	{
		int setting = shared.getInt(KEY_DEFAULT_IMPORT_SETTINGS, 0);
		String value = shared.getString(KEY_DEFAULT_IMPORT_ENCODING, null);

		return new ImportConfiguration(setting, value);
	}

	/**
	 * Prefers the string-encoded interval and falls back to the legacy millisecond key when it is
	 * absent or unparsable. With neither key present, the interval is 0 ms.
	 */
	public Interval getDefaultPlanInterval()
	{
		if(shared.contains(KEY_PLAN_DEFAULT_INTERVAL_NEW))
		{
			try
			{
				return Interval.parse(shared.getString(KEY_PLAN_DEFAULT_INTERVAL_NEW, null));
			}
			catch(Exception e)
			{
				return Interval.fromMilliseconds(shared.getLong(KEY_PLAN_DEFAULT_INTERVAL, 0));
			}
		}
		else
		{
			return Interval.fromMilliseconds(shared.getLong(KEY_PLAN_DEFAULT_INTERVAL, 0));
		}
	}

	public ArrayList<Reminder> getDefaultReminders()
	{
		return getReminders(DEFAULT_REMINDERS);
	}

	/**
	 * Parses a comma-separated ID list such as "5,12" into [5, 12]. Lists.transform is a lazy
	 * view, so parsing happens while copying into the ArrayList inside the try, and one bad entry
	 * such as "5,x" returns an empty list.
	 */
	public List<Long> getFavoriteCalendarIds()
	{
		try
		{
			final String favoriteCalendars = getFavoriteCalendars();
			if(TextUtils.isEmpty(favoriteCalendars))
			{
				return new ArrayList<>();
			}
			final java.util.List<String> longs = Arrays.asList(favoriteCalendars.split(","));
			final java.util.List<Long> longIterable = Lists.transform(longs, new
					Function<String, Long>()
			{
				@Override
				public Long apply(String id)
				{
					return Long.parseLong(id);
				}
			});
			return new ArrayList<>(longIterable);
		}
		catch(Exception e)
		{
			return new ArrayList<>();
		}
	}

	/**
	 * An empty stored value splits into a single empty string, which parseAdapter turns into null,
	 * so the result is an empty list. Entries that fail to parse are dropped without aborting the
	 * rest.
	 */
	public List<CredentialInputAdapter> getInputAdapters()
	{
		String property = shared.getString(KEY_INPUT, "");
		if(!TextUtils.isEmpty(property))
		{
			property = EncryptionManager.getInstance(applicationContext).decrypt(property);
		}
		List<CredentialInputAdapter> result = new ArrayList<CredentialInputAdapter>();
		final Splitter splitter = Splitter.on(ADAPTER_DELIMITER);
		for (String str : splitter.split(property))
		{
			final CredentialInputAdapter credentialInputAdapter = parseAdapter(str);
			if(credentialInputAdapter != null)
			{
				result.add(credentialInputAdapter);
			}
		}
		LOGGER.debug("Loaded: {} adapters.", result.size());
		return result;
	}

	public String getInterprocessString(String key, String defaultValue)
	{
		String result = defaultValue;
		// SettingsProvider is queried with the "String" type tag, and a null answer keeps
		// defaultValue.
		Object value = SettingsProvider.get(context, key, "String", defaultValue);
		if(value != null)
		{
			result = (String) value;
		}
		return result != null ? result : null;
	}

	/**
	 * When the archive value parses to null, the last export adapter is returned instead.
	 * parseAdapter catches its own errors, so the catch is reached only when getInstance or
	 * decrypt throws, and that path returns null with no fallback.
	 */
	public CredentialInputAdapter getLastArchiveAdapter()
	{
		CredentialInputAdapter result = null;
		try
		{
			String lastActionAdapter = shared.getString(KEY_LAST_ARCHIVE, null);
			result = parseAdapter(EncryptionManager.getInstance(applicationContext).decrypt(lastActionAdapter));
			if(result != null)
			{
				return result;
			}
		}
		catch (Exception e)
		{
			return result;
		}
		// Return last export adapter instead:
		result = getLastExportAdapter();
		return result;
	}

	public ArrayList<Reminder> getOneClickReminders()
	{
		return getReminders(ONE_CLICK_REMINDERS);
	}

	public ImportConfiguration getOneClickSettings()
	{
		int setting = 0;
		// Without the newer integer key, the legacy boolean delete flag maps to setting 1 and
		// false maps to 0.
		if (!shared.contains(KEY_ONE_CLICK_SETTINGS))
		{
			if (shared.getBoolean(KEY_ONE_CLICK_DELETE, false))
			{
				setting = 1;
			}
		}
		else
		{
			setting = shared.getInt(KEY_ONE_CLICK_SETTINGS, 0);
		}

		String value = shared
				.getString(KEY_ONE_CLICK_ENCODING, null);
		return new ImportConfiguration(setting, value);
	}

	/**
	 * Reads semicolon-separated TYPE ordinals, so "0;2" gives values()[0] and values()[2]. A
	 * non-numeric or out-of-range entry throws to the caller.
	 */
	public List<Schedule.TYPE> getStartAllTypes()
	{
		String value = getStartAll();
		List<Schedule.TYPE> result = new ArrayList<Schedule.TYPE>();
		if(!TextUtils.isEmpty(value))
		{
			final String[] split = value.split(";");
			for (String s : split)
			{
				int index = Integer.valueOf(s);
				result.add(Schedule.TYPE.values()[index]);
			}
		}
		return result;
	}

	/**
	 * Reads entries joined by ">:<" with "|" between key and value, for example "A|B>:<C|D". If
	 * Guava's map splitter rejects the text, for instance an entry without "|" or a repeated key,
	 * the stored mappings are cleared and an empty map is returned. It is synchronized on this
	 * instance together with saveTimeZoneMappings.
	 */
	public synchronized Map<String, String> getTimeZoneMappings()
	{
		String timeZoneMappings = getTimezonemappings();
		if (!TextUtils.isEmpty(timeZoneMappings))
		{
			try
			{
				return new HashMap<String, String>(Splitter.on(">:<").withKeyValueSeparator("|")
				                                              .split(timeZoneMappings));
			}
			catch (Exception e)
			{
				LOGGER.warn("Timezone mappings could not be retrieved.", e);
				clearTimeZoneMappings();
			}
		}
		return new HashMap<String, String>();
	}

	/**
	 * Cycles the counter through 1, 2, 3, 1. An absent key reads as 0 and becomes 1. showBuyDialog
	 * is true only at 3, so after a reset the dialog is suppressed for two increments.
	 */
	public void incrementBuyDialog()
	{
		int count = shared.getInt(KEY_SHOW_BUY, 0);
		int maxCount = 3;
		if (count < maxCount)
		{
			count++;
		}
		else
		{
			count = 1;
		}
		commit(shared.edit().putInt(KEY_SHOW_BUY, count));
	}

	/**
	 * Each step compares the stored version code with 285, and setLastVC(285) comes last so the
	 * block runs once per upgrade. Most migrations sit in their own try, so a failure in one does
	 * not stop the others or the final version write.
	 */
	@Override
	protected void init(Context context)
	{
		applicationContext = context;
		int lastvc = getLastVC();
		// Log files are reset only when upgrading from a code below 220.
		if (lastvc < 220)
		{
			try
			{
				AndroidLogger.resetLogFile();
				LOGGER.info("Log files cleared\u2026");
			}
			catch (Exception e)
			{
			}
		}
		if (285 != lastvc)
		{
			LOGGER.info("Version update: {} -> {} -> {}", lastvc, 285, KeyboardUtils.getVersionName(context));
			clearChangeLogShown();
			if (lastvc == 63)
			{
				commit(shared.edit().remove(KEY_LAST_EXPORT));
			}
			if (lastvc == 193)
			{
				NotificationHelper.update(context, KeyProvider.get());
			}
			// Stores that predate code 158 keep these IDs as ints, so each is rewritten as a long.
			// If the value is already a long, getInt throws and the swallowed exception leaves it
			// untouched.
			if (lastvc < 158)
			{
				try
				{
					int integer = shared.getInt("calendarid", 0);
					commit(shared.edit().remove("calendarid")
					             .putLong("calendarid", integer));
				}
				catch (Exception e)
				{
				}
				try
				{
					int integer = shared.getInt(KEY_ONE_CLICK_CALENDAR, 0);
					commit(shared.edit().remove(KEY_ONE_CLICK_CALENDAR)
					             .putLong(KEY_ONE_CLICK_CALENDAR, integer));
				}
				catch (Exception e1)
				{
				}
				try
				{
					// Copies the legacy notification, 404 and overview flags into each schedule
					// type's generic configuration. CalDAV carries only the overview flag.
					Database database = Database.getInstance(context);
					database.updateSchedulesGenericConfiguration(Schedule.TYPE.IMPORT,
							new Schedule(useNotifications(), useErrorNotifications(), ignore404(),
									isStoreOverviewPlannedImport()).getGenericConfiguration());
					database.updateSchedulesGenericConfiguration(Schedule.TYPE.EXPORT,
							new Schedule(useNotificationsExport(), useErrorNotificationsExport(),
									false, isStoreOverviewPlannedExport()).getGenericConfiguration());
					database.updateSchedulesGenericConfiguration(Schedule.TYPE.TRANSFER,
							new Schedule(useNotificationsTransfer(), useErrorNotificationsTransfer(),
									false, isStoreOverviewPlannedTransfer()).getGenericConfiguration());
					database.updateSchedulesGenericConfiguration(Schedule.TYPE.CALDAV,
							new Schedule(false, false, false, isStoreOverviewCalDAV()).getGenericConfiguration());
				}
				catch (Exception e)
				{
				}
			}
			// Users upgrading from 166 or earlier who have already dismissed the about screen get
			// the marker file, so later checks agree.
			if (lastvc <= 166 && !showAbout())
			{
				createDisclaimerAcceptedFile();
			}
			setLastVC(285);
		}
	}

	/**
	 * Each adapter is serialized through InputSerializer and joined with ADAPTER_DELIMITER. A null
	 * or empty list passes null to encrypt, and the result is stored either way.
	 */
	public void saveInputAdapters(List<CredentialInputAdapter> inputAdapters) throws
			EncryptionMasterPasswordException
	{
		String result = null;
		final int size = inputAdapters != null ? inputAdapters.size() : 0;
		if(size > 0)
		{
			Joiner set = Joiner.on(ADAPTER_DELIMITER);
			final Iterable<String> basicInputAdapters = Lists.transform(inputAdapters,
 new InputSerializer());
			result = set.join(basicInputAdapters);
		}
		commit(shared.edit().putString(KEY_INPUT, EncryptionManager.getInstance(applicationContext).encrypt(result)));
	}

	/**
	 * If the adapter is null or encryption fails, null is written, overwriting any earlier archive
	 * adapter.
	 */
	public void saveLastArchiveAdapter(BasicInputAdapter adapter)
	{
		String urlStringEnc = null;
		try
		{
			urlStringEnc = EncryptionManager.getInstance(applicationContext).encrypt(adapter.getUrlString());
		}
		catch (Exception e)
		{
		}
		commit(shared
				.edit().putString(KEY_LAST_ARCHIVE, urlStringEnc));
	}

	public void saveLastExportAdapter(BasicInputAdapter adapter)
	{
		String urlStringEnc = null;
		try
		{
			urlStringEnc = EncryptionManager.getInstance(applicationContext).encrypt(adapter.getUrlString());
		}
		catch (Exception e)
		{
		}
		commit(shared
				.edit().putString(KEY_LAST_EXPORT, urlStringEnc));
	}

	public void saveLastInputAdapter(BasicInputAdapter adapter)
	{
		String urlStringEnc = null;
		try
		{
			urlStringEnc = EncryptionManager.getInstance(applicationContext).encrypt(adapter.getUrlString());
		}
		catch (Exception e)
		{
		}
		commit(shared
				.edit().putString(KEY_LAST_INPUT, urlStringEnc));
	}

	/**
	 * Read, put and write run under the same lock as getTimeZoneMappings. A repeated oldOne
	 * replaces its earlier target, and entry order follows the HashMap, not the order of
	 * insertion.
	 */
	public synchronized void saveTimeZoneMappings(String oldOne, String newOne)
	{
		Map<String, String> mappings = getTimeZoneMappings();
		mappings.put(oldOne, newOne);
		setTimezonemappings(Joiner.on(">:<").withKeyValueSeparator("|").join(mappings));
	}

	/**
	 * Besides the base flag, a marker file is written that showAbout checks.
	 */
	@Override
	public void setAboutAccepted()
	{
		super.setAboutAccepted();
		createDisclaimerAcceptedFile();
	}

	public void setDefaultImportSettings(final ImportConfiguration importConfiguration)
	{
		// Two separate commits. The first holds the ImportConfiguration bits, which
		// getDefaultImportSettings reads back with 0 as the default.
		commit(shared.edit().putInt(KEY_DEFAULT_IMPORT_SETTINGS, importConfiguration.toBits()));
		commit(shared.edit().putString(KEY_DEFAULT_IMPORT_ENCODING, importConfiguration
				.getEncoding()));
	}

	/**
	 * A null or empty list removes the key instead of storing an empty string. [5, 12] is stored
	 * as "5,12".
	 */
	public void setFavoriteCalendarIds(List<Long> calendarIds)
	{
		if(calendarIds == null || calendarIds.isEmpty())
		{
			removeFavoriteCalendars();
		}
		else
		{
			final String string = Joiner.on(",").join(calendarIds);

			setFavoriteCalendars(string);
		}
	}

	public void setOneClickSettings(final ImportConfiguration importConfiguration)
	{
		commit(shared.edit().putInt(KEY_ONE_CLICK_SETTINGS, importConfiguration.toBits()));
		commit(shared.edit().putString(KEY_ONE_CLICK_ENCODING, importConfiguration.getEncoding()));
	}

	/**
	 * Writes ordinals such as "0;2", the format getStartAllTypes reads. An empty list stores "",
	 * which reads back as an empty list.
	 */
	public void setStartAllTypes(List<Schedule.TYPE> value)
	{
		final StringBuilder builder = new StringBuilder();
		for (Schedule.TYPE v : value)
		{
			if(builder.length() > 0)
			{
				builder.append(";");
			}
			final int ordinal = v.ordinal();
			builder.append(ordinal);
		}
		setStartAll(builder.toString());
	}

	/**
	 * The marker file is consulted only while the base flag still asks to show. Its presence
	 * suppresses the dialog, and a cache directory cleared by the system makes the base flag
	 * decisive again.
	 */
	@Override
	public boolean showAbout()
	{
		if (super.showAbout())
		{
			try
			{
				File disclaimerFile = new File(context.getCacheDir(), DISCLAIMER_FILE);
				if (disclaimerFile.exists())
				{
					return false;
				}
			}
			catch (Exception e)
			{
				LOGGER.warn("What the fuck\u2026", e);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean showBuyDialog()
	{
		// An absent key defaults to 3, so the dialog shows before incrementBuyDialog has ever run.
		int count = shared.getInt(KEY_SHOW_BUY, 3);
		LOGGER.info("Current buy count: {}", count);
		return count == 3;
	}

	/**
	 * Drops the first and last character, so "[x]" becomes "x". Values shorter than two characters
	 * throw StringIndexOutOfBoundsException.
	 */
	public static String trim(String value)
	{
		return value.substring(1, value.length() - 1);
	}

	public void deleteInterprocess(String key)
	{
		SettingsProvider.delete(context, key);
	}

	/**
	 * Any failure in getInstance or decrypt is swallowed and yields null.
	 */
	public CredentialInputAdapter getLastExportAdapter()
	{
		CredentialInputAdapter result = null;
		try
		{
			String lastActionAdapter = shared.getString(KEY_LAST_EXPORT, null);
			result = parseAdapter(EncryptionManager.getInstance(applicationContext).decrypt(lastActionAdapter));
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public CredentialInputAdapter getLastInputAdapter()
	{
		CredentialInputAdapter result = null;
		try
		{
			String lastActionAdapter;
			lastActionAdapter = shared.getString(KEY_LAST_INPUT, null);
			result = parseAdapter(EncryptionManager.getInstance(applicationContext).decrypt(lastActionAdapter));
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public long getOneClickCalendar()
	{
		return shared.getLong(KEY_ONE_CLICK_CALENDAR, 0);
	}

	public SharedPreferences getShared()
	{
		return shared;
	}

	public boolean hasTimeZoneMappings()
	{
		return !TextUtils.isEmpty(getTimezonemappings());
	}

	public void putInterprocess(String key, String value)
	{
		SettingsProvider.insert(context, key, "String", value);
	}

	/**
	 * Stored as the interval's text form, which getDefaultCalDAVInterval reads back with
	 * Interval.parse.
	 */
	public void setDefaultCalDAVInterval(Interval value)
	{
		commit(shared.edit().putString(KEY_CALDAV_DEFAULT_INTERVAL, value.toString()));
	}

	/**
	 * Writes only the newer key. The legacy millisecond key stays as the fallback in
	 * getDefaultPlanInterval.
	 */
	public void setDefaultPlanInterval(Interval defaultPlannerInterval)
	{
		commit(shared.edit().putString(KEY_PLAN_DEFAULT_INTERVAL_NEW,
				defaultPlannerInterval.toString()));
	}

	public void setDefaultReminders(List<Reminder> defaultRemindersNew)
	{
		commit(shared.edit().putString(DEFAULT_REMINDERS, Reminder.serialize(defaultRemindersNew)));
	}

	/**
	 * Stores the calendar ID as a long. getOneClickCalendar returns 0 while nothing is stored.
	 */
	public void setOneClickCalendar(AndroidCalendar calendarItem)
	{
		commit(shared.edit().putLong(KEY_ONE_CLICK_CALENDAR, calendarItem.getId()));
	}

	public void setOneClickReminders(List<Reminder> defaultRemindersNew)
	{
		commit(shared.edit().putString(ONE_CLICK_REMINDERS, Reminder.serialize(defaultRemindersNew)));
	}

	/**
	 * Maps an adapter to its URL string for saveInputAdapters. getInputAdapters hands each stored
	 * piece to parseAdapter.
	 */
	private class InputSerializer implements Function<BasicInputAdapter, String>
	{
		@Override
		public String apply(BasicInputAdapter basicInputAdapter)
		{
			return basicInputAdapter.getUrlString();
		}
	}


}
