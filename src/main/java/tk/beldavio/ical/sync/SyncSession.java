/*
 * Builds one CalDAV client from the account's username and the given password, and shares that
 * client and the settings with an export helper and an import helper. initUtils must be called
 * before the helpers are fetched or shutdown is called; until then both helper fields are null.
 * fetchRemoteCalendars turns the stored calendar infos into calendar resources and asks
 * CalDavClient to fetch them through the same client.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.content.Context;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;

import app.signal.SignalBroadcaster;

import app.provider.proxy.BaseProvider;

import provider.BaseProviderHelper;

import app.caldav.CalDavClient;

public class SyncSession {

  private final CalDavSardineImpl sardine;
  private final SyncAccountSettings settings;
  private ExportSyncUtils exportUtils;
  private ImportSyncUtils importUtils;

  public SyncSession(Context context, Account account, SyncAccountSettings syncAccountSettings,
                     String password) {
    settings = syncAccountSettings;
    sardine = ConnectionFactory.createCalDavClient(context, syncAccountSettings.getUsername(), password);
  }

  /**
   * Both helpers receive the same client and settings instance, so they share one connection
   * setup.
   */
  public void initUtils(SignalBroadcaster callbacks, Context context, BaseProvider proxy) {
    exportUtils = new ExportSyncUtils(callbacks, context, proxy, sardine, settings);
    importUtils = new ImportSyncUtils(callbacks, context, proxy, sardine, settings);
  }

  public List<CalDavCalendarWrapper> fetchRemoteCalendars(List<CalendarInfo> list) throws IOException {
    List<CalDavCalendar> resources = new ArrayList<>();

    // Each info yields one resource built from its calendar-home URI, with the full URL set on it.
    for (CalendarInfo calendarInfo : list) {
      CalDavCalendar calendarResource = new CalDavCalendar(BaseProviderHelper.toUri(calendarInfo.getCalendarHome()));
      calendarResource.setFullUrl(calendarInfo.getFullUri());
      resources.add(calendarResource);
    }


    List<CalDavCalendarWrapper> result = CalDavClient.fetchCalendars(settings.getUsername(),
        settings.getBaseUri(),
        sardine,
        resources);
    return result;
  }

  /**
   * Calls startActiveListener on both helpers; throws NullPointerException if initUtils has not
   * run.
   */
  public void shutdown() {
    exportUtils.startActiveListener();
    importUtils.startActiveListener();
  }

  /**
   * Picks the wrapper whose URI matches the info's full URI.
   */
  public static CalDavCalendarWrapper findCalendarWrapper(List<CalDavCalendarWrapper> wrapperList, CalendarInfo ci) {
    return CalDavClient.findByUri(wrapperList, ci.getFullUri());
  }

  public CalDavSardineImpl getSardine() {
    return sardine;
  }

  public ExportSyncUtils getExportUtils() {
    return exportUtils;
  }

  public ImportSyncUtils getImportUtils() {
    return importUtils;
  }
}
