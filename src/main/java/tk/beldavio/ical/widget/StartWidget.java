/*
 * Shows sync status on home-screen widgets, each bound to either an account or a single schedule,
 * and starts a forced sync when a widget is tapped. Broadcasts whose action begins with
 * "tk.beldavio" are handled in onReceive, and all others go to the framework, which calls onUpdate
 * and onDeleted. onUpdate shows a loading text and then asks JobService for a status update.
 * updateWidgets, startSync and handleBroadcastUpdate each settle on a SIGNAL and an optional Job
 * per widget and pass them to updateWidgetView, which builds an HTML status line and pushes it
 * through WidgetViewBuilder. Each widget's configuration comes from interprocess preferences
 * through WidgetInfo.
 */
package tk.beldavio.ical.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;

import tk.beldavio.icalimportexport.generic.R;
import app.signal.MatcherFactory;
import app.signal.SignalBroadcaster;
import app.signal.SignalIntentReader;
import app.signal.SignalMatcher;
import app.support.HtmlUtils;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tools.BootTool;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import app.ui.WidgetViewBuilder;
import app.ui2.AppConstants;

/**
 * Implementation of App Widget functionality.
 */
public class StartWidget extends AppWidgetProvider {
  private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.widget.StartWidget");

  /**
   * Reset to false at the start of every onReceive call. Set to true when onDeleted removes a
   * configured widget, when onUpdate requests a boot, or when handling one of our own actions
   * throws. onDeleted and onUpdate run inside super.onReceive, so their setting is still visible
   * at the end of onReceive, where it decides whether the log writer is closed.
   */
  private boolean receiverDeleting = false;

  /**
   * Provides a string that colors the passed text (usually an error message)
   * according to the colorId
   *
   * @param stringId The string resource id of the text to color
   * @param colorId  The color resource id
   * @return The newly created string
   */
  private static String coloredMessage(final Context c, final int stringId, final int colorId) {
    // The color int includes alpha, so a fully opaque color gives eight hex digits: "ff" followed
    // by the RGB part. The result always starts with the four characters "<br>", which the
    // FAILED_NON_EXISTANT case strips off.
    return "<br><b><font color='#" + Integer.toHexString(ContextCompat.getColor(c, colorId)) + "'>" + c.getString(stringId) + "</font></b>";
  }

  /**
   * Format the job finished date for this widget
   *
   * @param lastJob The last job that was registered
   * @return The resulting string
   */
  private static String formatJobDate(final Job lastJob) {
    Date date;

    // With no job there is no finish time, so the current time is shown instead.
    if (lastJob != null) {
      date = new Date(lastJob.getFinishedAt());
    } else {
      date = new Date();
    }

    return "<b>" + AppConstants.shortDateTimeFormat.format(date);
  }

  /**
   * Searches only accounts of this app's account type and compares names exactly. Returns null
   * when no account has that name, which callers treat as a deleted account.
   */
  private static Account findAccountByName(final Context c, final String accountName) {
    final AccountManager am = AccountManager.get(c);

    final Account[] accounts = am.getAccountsByType("tk.beldavio.icalimportexport");

    for (final Account act : accounts) {
      if (TextUtils.equals(act.name, accountName)) {
        return act;
      }
    }

    return null;
  }

  /**
   * For every instance of this provider, a status signal carried in the intent takes priority over
   * stored data. Only when the intent has none is the last job read from the database. The
   * database is opened at most once per call, and only if some widget needs it.
   */
  public static void updateWidgets(final Context c, final Intent intent, final AppWidgetManager wm) {
    final Preferences pref = PreferencesGen.getInstance(c);
    final AccountHelper acHelper = new AccountHelper(c);
    final SignalIntentReader broadcastInfo = MatcherFactory.matchAll();

    Database db = null;

    // Get all ids
    final ComponentName thisWidget = new ComponentName(c, StartWidget.class);
    final int[] allWidgetIds = wm.getAppWidgetIds(thisWidget);

    for (final int widgetId : allWidgetIds) {
      Job sJob = null;
      // FINISHED is the fallback, so a job found in the database is rendered by its own status. A
      // null job under FINISHED shows "never run".
      SIGNAL status = SIGNAL.FINISHED;

      // Load the according widgetInfo
      WidgetInfo widgetInfo = WidgetInfo.loadByWidgetId(pref, widgetId);

      if (widgetInfo != null) {
        if (!TextUtils.isEmpty(widgetInfo.getAccountName())) {
          // Manually get the signal from the intent
          final SIGNAL signal = broadcastInfo.getSignalExtra(intent, SignalBroadcaster.buildStringId(widgetInfo.getAccountName()));

          if (signal != null) {
            status = signal;
            log.debug("SIGNAL found in jobservice for: {}…", widgetInfo.getAccountName());
          } else {
            log.debug("Retrieving job info for {} from database…", widgetInfo.getAccountName());

            // Opened on first need only; widgets whose state came from the intent never touch the
            // database.
            if (db == null) {
              db = Database.getInstance(c);
            }

            final Account account = findAccountByName(c, widgetInfo.getAccountName());

            // An account that no longer exists on the device makes the widget show the
            // missing-configuration state.
            if (account != null) {
              sJob = findLastJob(account, acHelper, db);
            } else {
              status = SIGNAL.FAILED_NON_EXISTANT;
            }
          }
        } else {
          final SIGNAL signal = broadcastInfo.getSignalExtra(
              intent,
              SignalBroadcaster.buildLongId(widgetInfo.getScheduleId()));

          if (signal != null) {
            status = signal;
            log.debug("SIGNAL found in jobservice for: {}…", widgetInfo.getScheduleId());
          } else {
            log.debug("Retrieving job info for {} from database…", widgetInfo.getScheduleId());

            if (db == null) {
              db = Database.getInstance(c);
            }

            sJob = db.getLastJob(widgetInfo.getScheduleId());

            // No job can mean the schedule never ran, in which case the status stays FINISHED and
            // shows "never run", or that it was deleted. A lookup that throws is treated the same
            // as a missing schedule.
            if (sJob == null) {
              try {
                Schedule schedule = db.getSchedule(widgetInfo.getScheduleId(), false);

                if (schedule == null) {
                  status = SIGNAL.FAILED_NON_EXISTANT;
                }
              } catch (Exception ex) {
                status = SIGNAL.FAILED_NON_EXISTANT;
              }
            }
          }
        }
      } else {
        // A widget with no stored configuration still gets a view, built from a placeholder that
        // carries only its id, so it shows the modify prompt.
        widgetInfo = new WidgetInfo();
        widgetInfo.setWidgetId(widgetId);
        status = SIGNAL.FAILED_NON_EXISTANT;
      }

      log.debug("Updating: {}/{}/{}", widgetId, status, widgetInfo);

      updateWidgetView(c, widgetInfo, wm, status, sJob, null, null, false);
    }
  }

  /**
   * Find the last job of all schedules belonging to the given account
   */
  private static Job findLastJob(final Account account, final AccountHelper acHelper, final Database db) {
    // Each calendar of the account is matched to a schedule by the account's user name and the
    // calendar's full URI; calendars without a schedule are skipped. Example with last jobs
    // SUCCESS, SOME_ERRORS, SUCCESS: the first is taken because nothing is held yet, the second
    // replaces it, and the third is ignored, so SOME_ERRORS is returned. Returns null when no
    // schedule has a job.
    final String userName = acHelper.getSettings(account).getUsername();
    Job lastJob = null;

    for (final CalendarInfo calendarInfo : acHelper.getCalendarInfos(account)) {
      final Schedule sched = db.getScheduleByCalendarUri(userName, calendarInfo.getFullUri());

      if (sched == null) {
        continue;
      }

      final Job job = db.getLastJob(sched.getId());

      // Keep the most severe result: a failure always wins, errors beat a plain success
      if ((job != null) && ((lastJob == null) || (job.getStatus() == Job.STATUS.FAILED) ||
                                ((lastJob.getStatus() == Job.STATUS.SUCCESS) &&
                                     (job.getStatus() == Job.STATUS.SOME_ERRORS)))) {
        lastJob = job;
      }
    }

    return lastJob;
  }

  /**
   * Unknown widget ids show the missing-configuration view and start nothing.
   */
  public static void startSync(final Preferences pref, final Context context, final AppWidgetManager appWidgetManager, final int widgetId, final long initTimeStamp) {
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      return;
    }

    WidgetInfo info = WidgetInfo.loadByWidgetId(pref, widgetId);

    if (info == null) {
      info = new WidgetInfo();
      info.setWidgetId(widgetId);

      updateWidgetView(context, info, appWidgetManager, SIGNAL.FAILED_NON_EXISTANT, null, null, null, false);

      return;
    }

    log.info("Starting sync for widget id: {}, real id: {}", info.getWidgetId(), widgetId);

    // A sync starts only when no timestamp was supplied (0) or it is more than 5000 ms old.
    // Example: a timestamp 3 s old ignores the tap, while one 6 s old starts the sync.
    final long currentTimeStamp = System.currentTimeMillis();

    // Check if this is a double tab
    if ((initTimeStamp == 0) || ((currentTimeStamp - initTimeStamp) > 5 * 1000)) {
      Who who;

      // Account widgets name the account and leave the schedule id 0. Schedule widgets pass their
      // type and schedule id and no account.
      if (info.hasAccountName()) {
        who = new Who(Schedule.TYPE.CALDAV, 0, info.getAccountName(), 0, null, 0, null, null);
      } else {
        who = new Who(info.getType(), info.getScheduleId(), null, 0, null, 0, null, null);
      }

      JobService.startForced("Widget", context, who, true);

      // Passing chainAnim as true keeps the running badge hidden and shows the "starting" text
      // instead of the STARTED text.
      updateWidgetView(context, info, appWidgetManager, SIGNAL.STARTED, null, null, null, true);
    }
  }

  /**
   * Update the status in the app widget, if one exists for the given signal key
   */
  public static void handleBroadcastUpdate(final Context c, final Intent intent, final WidgetInfo wi, final AppWidgetManager wm) {
    // Intents the matcher does not accept are ignored. Key "P" (schedule) and key "S" (account)
    // lead to the same view update and differ only in what is logged; any other key updates
    // nothing.
    SignalMatcher broadcastInfo = MatcherFactory.matchAll();

    if (!broadcastInfo.matchIntent(intent)) {
      return;
    }

    if (TextUtils.equals(broadcastInfo.getSignalKey(), "P")) {
      log.debug("Got update for schedule id: {}", broadcastInfo.getSignalValue());

      updateWidgetView(c, wi, wm, broadcastInfo.getSignalFromAction(intent), broadcastInfo.getJobResult(intent), broadcastInfo.getProgressMessage(intent), broadcastInfo.getProgress(
          intent),
          false);
    } else if (TextUtils.equals(broadcastInfo.getSignalKey(), "S")) {
      log.debug("Got update for account: {}", broadcastInfo.getSignalValue());

      updateWidgetView(c, wi, wm, broadcastInfo.getSignalFromAction(intent), broadcastInfo.getJobResult(intent), broadcastInfo.getProgressMessage(intent), broadcastInfo.getProgress(
          intent),
          false);
    }
  }

  /**
   * Update the view of a given {@link WidgetInfo}
   *
   * @param c                   Context to use
   * @param wi                  Widget info to update
   * @param wm                  App widget manager to use
   * @param eProgressOrFinished progress or finished message to use
   * @param job                 Job to use
   * @param formattedProgress   Optional formatted progress message
   */
  private static void updateWidgetView(final Context c, final WidgetInfo wi, final AppWidgetManager wm, final SIGNAL eProgressOrFinished, final Job job, final String formattedProgress,
      final Success progress, final boolean chainAnim) {
    // A null WidgetInfo means there is no widget to draw, so nothing is pushed.
    if (wi == null) {
      return;
    }

    log.debug("Updateing widget: {}", eProgressOrFinished);

    final WidgetViewBuilder widgetViewBuilder = new WidgetViewBuilder(c, wi, wm, chainAnim).setSubtitleText(wi.getTitle());

    // If we have a new signal that is running, show the sync running badge
    if (!chainAnim && (eProgressOrFinished != null) && eProgressOrFinished.isRunning()) {
      // chainAnim suppresses the running badge even for a running signal, so a freshly tapped
      // widget keeps its start control visible.
      widgetViewBuilder
          .setBadgeVisibility(View.VISIBLE)
          .setStartVisibility(View.INVISIBLE);
    }
    // No new signal, then just remove the sync running
    else {
      widgetViewBuilder
          .setBadgeVisibility(View.INVISIBLE)
          .setStartVisibility(View.VISIBLE);
    }

    // Collected as HTML and converted once at the end into the title text.
    final StringBuilder sb = new StringBuilder();

    if (eProgressOrFinished != null) {
      switch (eProgressOrFinished) {
        case PROGRESS:
          sb.append("<b>");
          sb.append(c.getString(eProgressOrFinished.getTextRes()));
          sb.append("</b>");

          // The line break is added only when a message or a count follows, so a bare PROGRESS
          // shows one bold line.
          if (formattedProgress != null || progress != null) {
            sb.append("<br>");
          }

          if (formattedProgress != null) {
            sb.append(formattedProgress);
          }

          if (progress != null) {
            if (formattedProgress != null) {
              sb.append(" ");
            }

            // Deleted events count as processed. Example: 40 processed, 5 deleted and 100 overall
            // give "45/100", and a formatted message "Importing" gives "Importing 45/100".
            sb.append(progress.overallEventsProcessed + progress.overallEventsProcessedDeleted);
            sb.append("/");
            sb.append(progress.overallCount);
          }
          break;

        case FINISHED:
          // A job status other than the three handled here appends nothing, which leaves the title
          // empty.
          if (job != null) {
            final Job.STATUS status = job.getStatus();

            if (status == Job.STATUS.FAILED) {
              sb.append(formatJobDate(job));
              sb.append(coloredMessage(c, R.string.lAppWidgetJobFailed, job.getStatusColor()));
            } else if (status == Job.STATUS.SOME_ERRORS) {
              sb.append(formatJobDate(job));
              sb.append(coloredMessage(c, R.string.lAppWidgetJobSucceededWithErrors, job.getStatusColor()));
            } else if (status == Job.STATUS.SUCCESS) {
              sb.append(formatJobDate(job));
              sb.append(coloredMessage(c, R.string.lAppWidgetJobSuccessfull, job.getStatusColor()));
            }
          } else {
            sb.append(formatJobDate(null));
            sb.append(coloredMessage(c, R.string.lAppWidgetJobFailedNeverRun, R.color.statusWarning));
          }
          break;

        case FAILED:
          // The job may be null here, and formatJobDate then shows the current time.
          sb.append(formatJobDate(job));
          sb.append(coloredMessage(c, eProgressOrFinished.getTextRes(), R.color.statusError));
          break;

        case FAILED_BACKOFF:
        case FAILED_WRONG_NETWORK:
          sb.append(formatJobDate(job));
          sb.append(coloredMessage(c, eProgressOrFinished.getTextRes(), R.color.statusWarning));
          break;

        case FAILED_NON_EXISTANT:
          // Nothing comes before this message, so the leading "<br>" added by coloredMessage is
          // cut off.
          sb.append(coloredMessage(c, R.string.lAppWidgetMissingAccountFailure, R.color.statusError).substring(4));
          break;

        // Any other signal, such as STARTED, shows its own text in bold, or the "starting" text
        // when called from a tap.
        default:
          sb.append("<b>");

          if (chainAnim) {
            sb.append(c.getString(R.string.lAppWidgetJobStarting));
          } else {
            sb.append(c.getString(eProgressOrFinished.getTextRes()));
          }

          sb.append("</b>");
          break;
      }
    }

    // Toggle the status of the modify intent
    if ((eProgressOrFinished != null) && (eProgressOrFinished != SIGNAL.FAILED_NON_EXISTANT)) {
      // Widget is valid, hide the modify view and show the header
      widgetViewBuilder
          .setModifyVisibility(View.GONE)
          .setHeaderVisibility(View.VISIBLE);
    } else {
      // Widget is invalid, show the modify view and hide the header
      widgetViewBuilder
          .setModifyVisibility(View.VISIBLE)
          .setHeaderVisibility(View.GONE);
    }

    // A null signal skips the switch above, so the title is empty and the modify view is shown.
    widgetViewBuilder.setTitleText(HtmlUtils.fromHtml(sb.toString()));

    try {
      log.debug("Updateing widgets view: {}", wi.getWidgetId());
      // A failure is only logged, so one broken widget does not abort a caller that loops over
      // many widgets.
      widgetViewBuilder.pushUpdate();
    }
    // Just for safety
    catch (final Exception ex) {
      log.error("Widget updating failed…", ex);
    }
  }

  /**
   * An option change, such as a resize, is handled as a normal update of that single widget.
   */
  @Override
  public void onAppWidgetOptionsChanged(final Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    onUpdate(context, appWidgetManager, new int[] {appWidgetId});
  }

  /**
   * Removes both preference keys of each configured widget. closeWriter runs after super so that
   * anything logged during deletion is included.
   */
  @Override
  public void onDeleted(final Context context, final int[] appWidgetIds) {
    final Preferences pref = PreferencesGen.getInstance(context);

    for (final int widgetId : appWidgetIds) {
      final WidgetInfo widgetInfo = WidgetInfo.loadByWidgetId(pref, widgetId);

      if (widgetInfo != null) {
        receiverDeleting = true;

        log.info("Deleted appwidget: {}", widgetInfo.getTitle());

        WidgetInfo.deletePrefs(pref, widgetInfo);
      }
    }

    super.onDeleted(context, appWidgetIds);

    AndroidLogger.closeWriter();
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Cleared on every broadcast so that a value from an earlier delivery cannot close the writer.
    receiverDeleting = false;

    // Only our own actions are handled here
    if ((intent != null) && (intent.getAction() != null) && intent.getAction().startsWith("tk.beldavio")) {
      // Actions starting with "tk.beldavio" are handled here and never reach super. Standard widget
      // broadcasts go to super, which dispatches onUpdate and onDeleted.
      try {
        final AppWidgetManager aWidgetManager = AppWidgetManager.getInstance(context);
        final Preferences pref = PreferencesGen.getInstance(context);

        log.debug("Got action: {}", intent.getAction());

        switch (intent.getAction()) {
          case "tk.beldavio.icalimportexport.WIDGET_START":

            // Start a sync for the widget id supplied with the intent
            startSync(pref, context, aWidgetManager, intent.getIntExtra("startWidgetwidgetId", AppWidgetManager.INVALID_APPWIDGET_ID),
                intent.getLongExtra("timeStamp", 0));

            break;

          default:
            break;
        }
      } catch (Exception ex) {
        // Forces the log writer to close below even when debug logging is off.
        receiverDeleting = true;

        log.error("Receiving broadcast for widget: {}", ex);
      }
    } else {
      super.onReceive(context, intent);
    }

    // The writer is closed after widget deletion, a boot request, a failure or any debug-enabled
    // run.
    if (receiverDeleting || log.isDebugEnabled()) {
      AndroidLogger.closeWriter();
    }
  }

  /**
   * If the boot has not been called yet, one is requested, tagged with the boot type. Every
   * configured widget then shows a loading text with no badge. Widgets without stored
   * configuration are left as they are.
   */
  @Override
  public void onUpdate(final Context c, final AppWidgetManager wm, final int[] allWidgetIds) {
    final Preferences pref = PreferencesGen.getInstance(c);

    final BootTool.TYPE bootType = BootTool.checkBootType(c, true, true);

    // Trigger a boot, when the boot was not called yet
    if (bootType != BootTool.TYPE.BOOT_CALLED) {
      JobService.requestBoot(c, "StartWidget-" + bootType);

      receiverDeleting = true;
    }

    for (final int widgetID : allWidgetIds) {
      // Load the according widgetInfo
      final WidgetInfo widgetInfo = WidgetInfo.loadByWidgetId(pref, widgetID);

      // Only do something when there is something
      if (widgetInfo == null) {
        continue;
      }

      try {
        new WidgetViewBuilder(c, widgetInfo, wm, false)
            .setSubtitleText(widgetInfo.getTitle())
            .setTitleText(c.getString(R.string.lAppWidgetLoading))
            .setBadgeVisibility(View.GONE)
            .pushUpdate();
      } catch (final Exception ex) {
        // Not relevant
      }
    }

    // Asks JobService to report, under the status-update action, which jobs are still left.
    JobService.requestWhoIsLeft("Widget", c, "tk.beldavio.icalimportexport.JOB_SERVICE_STATUS_UPDATE");
  }
}
