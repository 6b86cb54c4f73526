/*
 * Runs the app's startup checks on a background task, then shows any startup dialogs and releases
 * the loading screen once they are all answered. start2 goes through checkPermissionsThenStart,
 * which either starts the task at once or shows a rationale and requests permissions;
 * handlePermissionResult later starts it with the saved intent. bootUp checks calendar providers,
 * license, master sync, the previous crash record and the launching URI, storing each result in a
 * field and advancing bootState. showDialogsAfterBoot reads those fields and counts open dialogs
 * in pendingDialogs, and proceedToNextStep resets the loader when the count reaches zero and
 * canProceed agrees.
 */
package app.calendar.task;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.io.IoUtils;

import app.resources.ResourceIds;

import app.settings.SettingsMigrator;

import app.support.DialogFactory;
import app.support.LogReportListener;

import app.tags.WorkaroundTagHandler;

import app.ui.loading.LoadingErrorView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.exceptions.NoCalendarPermission;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.LicenseController.LICENSE;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Attendee;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.BootTool;
import tk.beldavio.ical.tools.caldav.AccountHelper;

/**
 * Performing the boot process, checking if everything is ok.
 */
public abstract class BootUpTask extends DialogTask implements DialogInterface.OnDismissListener, DialogInterface.OnClickListener
{
	private static final Logger LOG6 = LoggerFactory.getLogger("tk.beldavio.ical.tasks.BootinUpTask");

	/**
	 * Chosen once per process by SDK level: 33 and up adds notification posting, 30 to 32 needs
	 * only the two calendar permissions, and below 30 adds external storage writing; on SDK 31,
	 * for example, the array has two entries.
	 */
	private static String[] REQUIRED_PERMISSIONS;

	static
	{
		if (Build.VERSION.SDK_INT >= 33)
		{
			REQUIRED_PERMISSIONS = new String[]{ Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS };
		}
		else if (Build.VERSION.SDK_INT >= 30)
		{
			REQUIRED_PERMISSIONS = new String[]{ Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR };
		}
		else
		{
			REQUIRED_PERMISSIONS = new String[]{ Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		}
	}

	private Exception initException;
	/**
	 * Stays null when the provider check throws; showDialogsAfterBoot tests initException first,
	 * so this Boolean is never unboxed while null.
	 */
	private Boolean   calendarsReady;

	private LICENSE license;

	private Exception               uriException;
	private CredentialInputAdapter inputAdapter;

	private boolean lightMode = false;
	private boolean debugMode = false;

	private Handler          handler2;
	private Preferences      preferences;
	private StartActivity    activity2;
	/**
	 * Crash record read from the cache directory during boot; when non-null, a crash dialog is
	 * shown after boot.
	 */
	private Exception        previousException;
	private boolean          masterSyncDisabled = false;
	/**
	 * Intent held while permissions are requested, so handlePermissionResult can start the boot
	 * with it.
	 */
	private Intent           pendingIntent;
	/**
	 * Number of post-boot dialogs shown whose click or dismiss callback has not yet arrived;
	 * proceedToNextStep waits for zero.
	 */
	private int              pendingDialogs     = 0;
	/**
	 * Progress marker set to 1 through 12 as bootUp advances and to 100 when it finishes; the
	 * support link and its log line use it to show where boot stopped.
	 */
	private int              bootState          = 0;

	public BootUpTask(StartActivity activity, LoadingErrorView loader, Preferences preferences)
	{
		super(activity, loader);
		this.activity2 = activity;
		this.preferences = preferences;
	}

	/**
	 * Any failure while opening or deserializing yields null, and the file is deleted in the
	 * finally block either way, so a stored exception is returned at most once.
	 */
	private Exception readPreviousException()
	{
		Exception e = null;
		File file = new File(this.activity2.getCacheDir(), "exception.bak");
		if (file.exists())
		{
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				e = (Exception) ois.readObject();
			}
			catch (Exception e1)
			{
				// can't read it properly.
			}
			finally
			{
				IoUtils.closeQuietly(ois);
				IoUtils.closeQuietly(fis);

				file.delete();
			}
		}
		return e;
	}

	private Uri getUriFromIntent(Intent intent)
	{
		// The intent's data URI wins; otherwise an "ics" extra becomes the URI intent:ics, whose
		// scheme-specific part "ics" later names the extra read in loadAttachmentIcs; with
		// neither, null means nothing to import.
		return intent.getData() != null ? intent.getData() : intent.hasExtra("ics") ? Uri.fromParts("intent", "ics", null) : null;
	}

	/**
	 * Returns null rather than an empty array when every permission is granted, and callers test
	 * for null.
	 */
	public static String[] getMissingPermissions(Context context)
	{
		List<String> missingUris = new ArrayList<String>();
		for (String uri : REQUIRED_PERMISSIONS)
		{
			if (ContextCompat.checkSelfPermission(context, uri) == PackageManager.PERMISSION_DENIED)
			{
				missingUris.add(uri);
			}
		}

		if (missingUris.size() > 0)
		{
			String[] missingUrisArray = missingUris.toArray(new String[0]);
			return missingUrisArray;
		}
		return null;
	}

	private ContentProviderClient acquireCalendarProvider(Uri uri)
	{
		ContentProviderClient contentProvider = this.activity2.getContentResolver().acquireContentProviderClient(uri);
		if (contentProvider == null)
		{
			LOG6.error("Essential contentprovider: {} is missing.", uri);
		}

		return contentProvider;
	}

	/**
	 * The client is released right away; only the provider's presence is tested.
	 */
	private boolean hasCalendarProvider(Uri uri)
	{
		ContentProviderClient client = this.acquireCalendarProvider(uri);
		if (client == null)
		{
			return false;
		}
		client.release();
		return true;
	}

	/**
	 * On API 30 and up the result is isExternalStorageManager; below 30 isStorageAccessGranted is
	 * true, so the result is the WRITE_EXTERNAL_STORAGE grant.
	 */
	public static boolean hasStorageAccess(Context context)
	{
		boolean accessGranted = BootUpTask.isStorageAccessGranted();
		if (accessGranted)
		{
			if (android.os.Build.VERSION.SDK_INT < 30)
			{
				return BootUpTask.hasWriteExternalStorage(context);
			}
		}

		return accessGranted;
	}

	public static boolean isStorageAccessGranted()
	{
		if (android.os.Build.VERSION.SDK_INT < 30)
		{
			return true;
		}
		return Environment.isExternalStorageManager();
	}

	public static boolean hasWriteExternalStorage(Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private void onSupportClick(View ignore)
	{
		LOG6.error("Current booting up state: {}", this.bootState);
		LogReportListener logger = new LogReportListener(getActivity(), "support");
		logger.onClick(null, 0);
	}

	/**
	 * Runs ten seconds after bootUp starts; the support link appears only if boot has not reached
	 * 100 and the task is still running, and loader failures are ignored.
	 */
	private void showSupportHintIfStalled()
	{
		if (this.bootState != 100 && this.isRunning())
		{
			try
			{
				this.getLoader().showLinkText(ResourceIds.contactSupport, v -> onSupportClick(v));
			}
			catch (Exception ignore)
			{
			}
		}
	}

	/**
	 * Both branches overwrite attachment.ics in the cache directory on every call. For an
	 * intent:ics URI, getSchemeSpecificPart returns "ics", so the text of the "ics" extra is
	 * written.
	 */
	private CredentialInputAdapter loadAttachmentIcs(Intent intent, Uri uri) throws IOException
	{
		File icsFile = new File(this.getContext2().getCacheDir(), "attachment.ics");
		LOG6.debug("Loading file: {}", uri);
		if (uri.getScheme().equals("content"))
		{
			// retrieve resource
			InputStream is = null;
			OutputStream out = null;
			try
			{
				is = this.getContext2().getContentResolver().openInputStream(uri);
				out = new FileOutputStream(icsFile);
				IoUtils.copy(is, out, 1024, false);
			}
			finally
			{
				IoUtils.closeQuietly(is);
				IoUtils.closeQuietly(out);
			}
		}
		else
		{

			// write the ics text from the intent extra
			BufferedWriter out = null;
			try
			{
				out = new BufferedWriter(new FileWriter(icsFile));
				out.write(intent.getStringExtra(uri.getSchemeSpecificPart()));
			}
			finally
			{
				IoUtils.closeQuietly(out);
			}
		}
		// From API 30 the import screen offers no FILE type: the cached file is read as a document.
		return Build.VERSION.SDK_INT >= 30 ? new CredentialInputAdapter(new Resource(Uri.fromFile(icsFile)), null, null, CredentialInputAdapter.TYPE.DOCUMENT) : new CredentialInputAdapter(new Resource(icsFile.toURI().toURL()), null, null, null);
	}

	/**
	 * Called after every dialog callback and once after the dialogs are shown; the loader resets
	 * only when nothing is pending and the subclass's canProceed returns true.
	 */
	private void proceedToNextStep()
	{
		if (this.pendingDialogs == 0)
		{
			if (this.canProceed(this.license, this.inputAdapter))
			{
				this.getLoader().reset();
			}
		}
	}

	/**
	 * A launch from recent tasks returns null, so no input adapter is set. Scheme decides the
	 * rest: file, then content on KitKat and up read as a document, then content below KitKat or
	 * intent copied to the cache, then anything else via fromUri; for example, a content URI on
	 * API 21 takes the document branch.
	 */
	private CredentialInputAdapter parseUri(Uri uri, Intent intent) throws IOException
	{
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0)
		{
			LOG6.debug("Launched from history with uri\u2026");
			return null;
		}

		LOG6.debug("Parsing uri: {}", uri);
		if (uri.getScheme().equals("file"))
		{
			// From API 30 the import screen offers no FILE type, so the content resolver opens the file: uri as a document.
			return Build.VERSION.SDK_INT >= 30 ? new CredentialInputAdapter(new Resource(uri), null, null, CredentialInputAdapter.TYPE.DOCUMENT) : CredentialInputAdapter.fromUri(uri);
		}
		else if (uri.getScheme().equals("content") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			return new CredentialInputAdapter(new Resource(uri), null, null, CredentialInputAdapter.TYPE.DOCUMENT);
		}
		else if (uri.getScheme().equals("content") || uri.getScheme().equals("intent"))
		{
			return loadAttachmentIcs(intent, uri);
		}
		else
		{
			return CredentialInputAdapter.fromUri(uri);
		}
	}

	/**
	 * Request code 200; nothing is requested while the activity is finishing.
	 */
	private void requestPermissions(String[] uris)
	{
		if (!this.activity2.isFinishing())
		{
			ActivityCompat.requestPermissions(this.activity2, uris, 200);
		}
	}

	/**
	 * Every path returns null; results travel to showDialogsAfterBoot through fields. handler2
	 * must already exist, since loading texts and the stall check are posted to it.
	 */
	protected Void bootUp(Intent intent)
	{
		LOG6.debug("Bootin up started\u2026");
		this.handler2.postDelayed(() -> BootUpTask.this.showSupportHintIfStalled(), 10000);
		this.postLoadingText(ResourceIds.checkingCalendars);
		this.bootState = 1;
		try
		{
			// All four providers must be present; the && chain stops at the first missing one.
			this.calendarsReady = (this.hasCalendarProvider(AndroidCalendar.CONTENT_URI) && this.hasCalendarProvider(Event.CONTENT_URI) && this.hasCalendarProvider(
					Reminder.CONTENT_URI) && this.hasCalendarProvider(Attendee.CONTENT_URI));
		}
		catch (Exception e)
		{
			this.initException = e;
			LOG6.error("Initialization checking failed.", e);
			return null;
		}

		// With a provider missing, boot stops here and the remaining fields keep their defaults;
		// showDialogsAfterBoot then shows the no-calendar-support dialog.
		if (!this.calendarsReady)
		{
			return null;
		}
		this.bootState = 2;

		this.postLoadingText(ResourceIds.checkingLicense);
		this.license = LicenseController.getInstance(this.activity2).checkLicenseSync();

		this.bootState = 3;
		this.postLoadingText(ResourceIds.preparingFiles);
		FileContentProvider.prepare(this.activity2);

		this.bootState = 4;
		// Check masterSync
		AccountHelper helper = new AccountHelper(this.activity2);
		// Flagged only when global auto-sync is off while at least one account from
		// getICalAccounts still has auto-sync on for the calendar authority.
		if (!ContentResolver.getMasterSyncAutomatically())
		{
			for (Account account : helper.getICalAccounts())
			{
				if (ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY))
				{
					this.masterSyncDisabled = true;
					break;
				}
			}
		}
		this.bootState = 5;

		try
		{
			// A cleanup failure is swallowed so boot continues.
			WorkaroundTagHandler.cleanupTagCalendars(this.getContext2());
		}
		catch (Exception e)
		{
			// ignore.
		}

		this.bootState = 6;

		BootTool.TYPE boole = BootTool.checkBootTypeDefault(this.getContext2());
		// Any boot type other than BOOT_CALLED requests a boot job, tagged with that type.
		if (boole != BootTool.TYPE.BOOT_CALLED)
		{
			LOG6.info("Boot was not called {}\u2026", boole);
			JobService.requestBoot(this.getContext2(), "BootinUp-" + boole);
		}
		this.bootState = 7;
		SettingsMigrator.migrate(this.getContext2(), this.preferences);
		this.bootState = 8;
		this.lightMode = BootUpTask.isLightModeEnabled(this.getContext2());
		this.bootState = 9;
		this.debugMode = BootUpTask.isDebugModeEnabled(this.getContext2());

		this.bootState = 10;
		this.postLoadingText(ResourceIds.checkingAccounts);
		AccountHelper.legacyAccountCreator(this.activity2);

		this.bootState = 11;
		// Check previous crash or not.
		this.postLoadingText(ResourceIds.checkingPreviousCrash);
		this.previousException = this.readPreviousException();

		// Check if uri contains ics-File.
		this.bootState = 12;
		// A parse failure is kept in uriException and boot still reaches state 100.
		try
		{
			Uri uri = this.getUriFromIntent(intent);
			if (uri != null)
			{
				this.postLoadingText(ResourceIds.parsingUri);
				this.inputAdapter = this.parseUri(uri, intent);
			}
		}
		catch (Exception e)
		{
			this.uriException = e;
			LOG6.error("Parsing of uri failed.", e);
		}

		this.bootState = 100;
		return null;
	}

	/**
	 * Boot cannot be cancelled.
	 */
	@Override
	protected boolean isCancelable()
	{
		return false;
	}

	@Override
	protected Object doInBackground(Object Object)
	{
		return this.bootUp((Intent) Object);
	}

	/**
	 * A rationale is shown when a calendar permission is missing, or when notification permission
	 * is missing and has never been asked; the asked flag is set, so that second case prompts
	 * once. Otherwise boot starts anyway: on SDK 33 with only notifications missing and already
	 * asked, start2 runs directly.
	 */
	public void checkPermissionsThenStart(Intent intent)
	{
		// Created before any path reaches super.start2, because bootUp posts to this handler from
		// the background.
		this.handler2 = new Handler();

		String[] unmetPermissions = BootUpTask.getMissingPermissions(this.activity2);
		if (unmetPermissions == null)
		{
			super.start2(intent);
		}
		else
		{
			this.onStart2();

			boolean shouldShowDialog = false;
			this.pendingIntent = intent;

			for (String permission : unmetPermissions)
			{
				if (TextUtils.equals(android.Manifest.permission.READ_CALENDAR, permission) || TextUtils.equals(android.Manifest.permission.WRITE_CALENDAR, permission))
				{
					shouldShowDialog = true;
				}
				else if (TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission))
				{
					if (!this.preferences.isNotificationPostPermissionAsked())
					{
						this.preferences.setNotificationPostPermissionAsked(true);
						shouldShowDialog = true;
					}
				}
			}

			if (shouldShowDialog)
			{
				// Confirming the rationale requests every unmet permission, not just the ones that
				// triggered it.
				DialogFactory.showPermissionRationale(this.getContext2(), unmetPermissions, di -> BootUpTask.this.requestPermissionsFromDialog(unmetPermissions, di));
			}
			else
			{
				// GO
				super.start2(intent);
			}
		}
	}

	private void requestPermissionsFromDialog(String[] uris, DialogInterface di)
	{
		this.requestPermissions(uris);
	}

	/**
	 * Subclasses decide from the license and the parsed import whether the loading screen may be
	 * reset.
	 */
	protected abstract boolean canProceed(LICENSE license, CredentialInputAdapter inputAdapter);

	@Override
	protected void onSuccess(Object Void)
	{
		this.showDialogsAfterBoot((Void) Void);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Both click and dismiss callbacks decrement the counter, and each then retries
		// proceedToNextStep.
		this.pendingDialogs--;
		this.proceedToNextStep();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		this.pendingDialogs--;
		this.proceedToNextStep();
	}

	/**
	 * Only a denied calendar permission stops boot and finishes the activity through the error
	 * dialog; denied notification or storage permissions still start the boot with pendingIntent.
	 * The request code is not checked.
	 */
	public void handlePermissionResult(int code, String[] uris, int[] grants)
	{
		for (int i = 0; i < grants.length; i++)
		{
			if (Manifest.permission.WRITE_CALENDAR.equals(uris[i]) || Manifest.permission.READ_CALENDAR.equals(uris[i]))
			{
				if (grants[i] == PackageManager.PERMISSION_DENIED)
				{
					DialogFactory.showStartupErrorDialog(this.activity2, new NoCalendarPermission(), di -> this.onNoCalendarPermission(di));
					return;
				}
			}
		}
		// start boot up, all relevant permissions are granted.
		super.start2(this.pendingIntent);
	}

	private void onNoCalendarPermission(DialogInterface di)
	{
		this.activity2.finishWithoutRating();
	}

	private void onInitErrorDismiss(DialogInterface di)
	{
		this.activity2.finishWithoutRating();
	}

	private void onInitDialogDismiss(DialogInterface dialog, int which)
	{
		this.activity2.finishWithoutRating();
	}

	private void onAboutDismiss(DialogInterface dialog, int which)
	{
		this.activity2.finishWithoutRating();
	}

	/**
	 * Routes every start through the permission check before the background task runs.
	 */
	@Override
	public void start2(Object Object)
	{
		this.checkPermissionsThenStart((Intent) Object);
	}

	/**
	 * Counter is reset first. An init error or missing calendar support shows a dialog that
	 * finishes the activity and returns early; otherwise each applicable dialog adds one to
	 * pendingDialogs, with this class as its listener.
	 */
	protected void showDialogsAfterBoot(Void Void)
	{
		this.pendingDialogs = 0;

		if (this.initException != null)
		{
			DialogFactory.showStartupErrorDialog(this.activity2, this.initException, di -> this.onInitErrorDismiss(di));
			return;
		}
		else if (!this.calendarsReady)
		{
			// No calendar support.
			DialogFactory.showNoCalendarSupport(this.activity2, (dialog, which) -> this.onInitDialogDismiss(dialog, which));
			return;
		}

		// Only these three license states show the license dialog; any other value passes
		// silently.
		if (this.license == LICENSE.PREMIUM_LICENSE_ERROR || this.license == LICENSE.PREMIUM_UNLICENSED || this.license == LICENSE.FREE_LICENSE_ERROR)
		{
			LOG6.error("License error: {}", this.license);
			DialogFactory.showLicenseDialog(this.activity2, this.license, this);
			this.pendingDialogs++;
		}

		if (this.previousException != null)
		{
			DialogFactory.showCrashDialog(this.activity2, this.previousException, this);
			this.pendingDialogs++;
		}

		if (this.masterSyncDisabled)
		{
			DialogFactory.showMasterSyncDialog(this.activity2, this);
			this.pendingDialogs++;
		}

		// Counted only when the factory returns a dialog, that is, when one was actually shown.
		if (DialogFactory.showVendorAutostartDialog(this.activity2, true, this) != null)
		{
			this.pendingDialogs++;
		}

		if (this.preferences.showAbout())
		{
			// Its button handler finishes the activity, while this class receives the dismiss and
			// updates the counter.
			DialogFactory.showAboutDialog(this.activity2, (dialog, which) -> this.onAboutDismiss(dialog, which), this);
			this.pendingDialogs++;
		}

		// With no dialogs shown the counter is zero, so the loader can reset immediately.
		this.proceedToNextStep();
	}

	/**
	 * Always false, so bootUp sets lightMode to false.
	 */
	public static boolean isLightModeEnabled(Context context)
	{
		return false;
	}

	/**
	 * Always false, so bootUp sets debugMode to false.
	 */
	public static boolean isDebugModeEnabled(Context context)
	{
		return false;
	}

	private void setLoadingTextRes(int textRes)
	{
		this.getLoader().setLoadingText(textRes);
	}

	/**
	 * Posts to handler2 so bootUp, running in the background, updates the loader on the handler's
	 * thread.
	 */
	private void postLoadingText(int textRes)
	{
		this.handler2.post(() -> BootUpTask.this.setLoadingTextRes(textRes));
	}
}
