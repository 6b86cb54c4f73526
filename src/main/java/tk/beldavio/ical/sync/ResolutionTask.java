/*
 * Carries out one fix the user picked for a sync problem, as a background dialog task. The input
 * is a Pair of an OPERATION and, for event-level fixes, the StatusObject of the failing event.
 * doInBackground passes the pair to resolve, which dispatches on the operation to CalDAV requests,
 * local provider deletes, settings or schedule updates, an event parse check or a location
 * permission request, and then returns the same pair. onSuccess hands it to onResolved, which
 * shows a message and calls the subclass hook onOperationDone. Account-bound state exists only
 * when the constructor gets an account; schedule fixes use the schedule instead.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.net.Uri;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import app.calendar.task.CalendarLoader;
import app.calendar.task.DialogTask;
import app.location.permission.LocationPermissionHelper;
import provider.BaseProviderHelper;
import app.provider.proxy.AccountProvider;
import app.provider.proxy.BaseProvider;
import app.resources.ResourceIds;
import app.support.CalendarTools;
import app.support.DialogFactory;
import app.timezone.TimeZoneResolver;
import app.ui.loading.LoadingErrorView;
import calendar.manager.CalendarManager;
import query.QueryBuilder;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.SardineException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.SyncAccountSettings;
import tk.beldavio.ical.model.converter.VEventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.caldav.AccountHelper;

public abstract class ResolutionTask extends DialogTask {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.sync.ResolutionTask");
    private final Schedule schedule;
    private final AndroidCalendar calendar;
    /**
     * Provider handle scoped to the account, used for local deletes and calendar updates; null
     * when no account was given.
     */
    private BaseProvider authHandle;
    private Account account;

    private CalDavSardineImpl sardine;

    /**
     * Settings and helper of the account; both stay null without an account, so every operation
     * that reads or writes settings needs one.
     */
    private SyncAccountSettings settings;
    private AccountHelper accountHelper;

    private final LocationPermissionHelper uiHelper;

    /**
     * Each operation carries a resource id, read through getButtonRes. What an operation does is
     * decided in resolve, and one without a case there, such as BUY_PRO, does no work but still
     * gets the success message in onResolved.
     */
    public enum OPERATION {
        DELETE_LOCALLY(ResourceIds.resolution_delete_locally),
        DELETE_LOCALLY_UPDATE_PENDING(ResourceIds.resolution_delete_locally_update_pending),
        DELETE_REMOTELY(ResourceIds.resolution_delete_remotely),
        CHECK(ResourceIds.resolution_check),
        DELETE_REMOTELY_FORCE(ResourceIds.resolution_delete_remotely_force),
        UPDATE_REMOTELY_FORCED(ResourceIds.resolution_update_remotely_forced),
        IGNORE_EMPTY_EVENT_BODY(ResourceIds.resolution_ignore_empty_event_body),
        CERTIFICATE_REFRESH(ResourceIds.resolution_certificate_refresh),
        GRANT_COARSE_LOCATION_ACCESS_AND_ACTIVATE_POSITION(ResourceIds.resolution_grant_coarse_location),
        REMOVE_WLAN_RESTRICTION(ResourceIds.resolution_remove_wlan_restriction),
        BUY_PRO(ResourceIds.buy_pro);

        private final int buttonRes;

        OPERATION(int buttonRes) {


            this.buttonRes = buttonRes;
        }

        public int getButtonRes() {
            return buttonRes;
        }
    }


    /**
     * account and schedule may each be null. With an account, this builds its settings, a CalDAV
     * client from the stored username and password, and an account-scoped provider handle; without
     * one those stay null. calendar must be set for DELETE_LOCALLY, whose ctag reset targets it.
     */
    public ResolutionTask(Fragment base, LoadingErrorView loadingErrorView, Account account, AndroidCalendar calendar, Schedule schedule) {
        super(base, loadingErrorView);

        if (account != null) {
            this.accountHelper = new AccountHelper(getContext());
            this.settings = accountHelper.getSettings(account);
            this.sardine = ConnectionFactory.createCalDavClient(this.getContext(), settings.getUsername(), accountHelper.getPassword(account));
            this.account = account;

            this.authHandle = new AccountProvider(BaseProvider.forResolver(base.requireContext()), account);
        }

        this.uiHelper = new LocationPermissionHelper(base);

        this.calendar = calendar;
        this.schedule = schedule;
    }

    @Override
    protected Object doInBackground(Object input) throws IOException, ParserException {
        // The input must be a Pair whose first element is an OPERATION; resolve returns that same
        // pair object, which onSuccess then receives.
        return resolve((Pair) input);
    }

    @Override
    protected void onSuccess(Object input) {
        onResolved((Pair) input);
    }

    /**
     * Runs as the permission helper's callback, so the location operation shows its success
     * message and calls onOperationDone only here, not in onResolved.
     */
    private void onLocationAccessGranted(Pair input) {
        DialogFactory.showInfoResource(ResourceIds.resolution_successful, getContext());
        onOperationDone(input);
    }

    /**
     * With a schedule, calendars are attached to it first because the connection handle is looked
     * up for schedule.getCalendar(), then that handle refreshes certificates. Without a schedule,
     * a listing request is sent to the account's base URI; a SardineException is swallowed so a
     * server error response still counts as done, while other exceptions reach the caller.
     */
    private void refreshCertificate(Schedule schedule) throws IOException {
        if (schedule != null) {
            Schedule.attachCalendars(Collections.singletonList(schedule), CalendarTools.loadAllCalendars(getContext()));
            schedule.getAdapter().getConnectionHandle(getContext(), schedule.getCalendar()).refreshCertificates(getContext());
        } else {
            try {
                sardine.list(settings.getBaseUri());
            } catch (SardineException e) {
                // Server errors during the refresh are ignored
            }
        }
    }

    /**
     * The event body comes from the stored raw value when there is one; otherwise it is downloaded
     * from the event URL with the account's credentials, so that path needs an account.
     */
    private void checkEvent(StatusObject statusObject) throws IOException, ParserException {
        Calendar calendar;
        if (statusObject.getContent().getRawValue() != null)
            calendar = new TimeZoneAwareCalendarBuilder().parseCalendar(statusObject.getContent().getRawValue());
        else {
            CredentialInputAdapter adapter = new CredentialInputAdapter(new Resource(Uri.parse(statusObject.getContent().getUrl())), settings.getUsername(), accountHelper.getPassword(account), CredentialInputAdapter.TYPE.WEB);
            calendar = CalendarLoader.loadCalendarDefault(getContext(), adapter);
        }

        // Every VEVENT goes through one converter with an empty AndroidCalendar. The converted
        // results are not kept, so the check passes when parsing and conversion finish, and any
        // exception they throw fails the task.
        VEventConverter converter = new VEventConverter(new ImportConfiguration(0), new AndroidCalendar(), new TimeZoneResolver(TimeZoneRegistryFactory.getInstance().createRegistry(), getContext()), null);
        for (Object object : calendar.getComponents("VEVENT")) {
            // Components that are not VEvent instances are skipped.
            if (object instanceof VEvent)
                converter.convert((VEvent) object);
        }
    }

    private void deleteLocally(StatusObject statusObject) {

        // One query deletes the event row and every row whose ORIGINAL_ID equals its id. A zero
        // count is logged as an error but not thrown.
        int deleted = new QueryBuilder(Event.CONTENT_URI).whereEquals(Event._ID, statusObject.getEventId()).orEquals(Event.ORIGINAL_ID, statusObject.getEventId()).delete(authHandle);

        if (deleted > 0) {
            log.info("Removing event from local calendar: {}, delete count: {}", statusObject.getEventId(), deleted);
        } else {
            log.error("Removing event from local calendar: {}, failed.", statusObject.getEventId());
        }

        CalendarManager.notifyChanged(getContext());

        // Blanks the calendar's stored CTAG and SYNC_TOKEN. The outcome is only logged, so a
        // failed update does not fail the operation.
        int updated = new QueryBuilder(AndroidCalendar.CONTENT_URI, calendar.getId())
                .putString(AndroidCalendar.CTAG, "")
                .putString(AndroidCalendar.SYNC_TOKEN, "")
                .build()
                .update(authHandle);

        if (updated > 0)
            log.info("Updating ctag and sync token of: {} succeeded", calendar.getDisplayName());
        else
            log.info("Updating ctag and sync token of: {} failed", calendar.getDisplayName());
    }

    private void deleteRemotely(StatusObject statusObject) throws IOException {
        log.info("Removing event from server: {}", statusObject.getContent().getUrl());

        // The URL is normalized before the request, and "*" is passed as the match value, the same
        // one the forced update starts with.
        java.net.URI uri = BaseProviderHelper.normalizeUrl(statusObject.getContent().getUrl());

        sardine.deleteEvent(uri, "*");
    }

    private void removeWlanRestriction() throws EncryptionMasterPasswordException {

        // For a schedule, a fresh copy is read from the database by id, its pinning list is
        // cleared in place, and the copy is saved; if the schedule no longer exists, nothing is
        // written. Without a schedule, the account settings get a new empty list instead.
        if (schedule != null) {
            Schedule schedule = Database.getInstance(getContext()).getSchedule(this.schedule.getId());
            if (schedule != null) {
                if (schedule.getNetworkPinning() != null) {
                    schedule.getNetworkPinning().clear();
                }

                Database.getInstance(getContext()).saveSchedule(schedule);
            }
        } else {
            settings.setNetworkPinning(new ArrayList<>());
            accountHelper.setSettings(account, settings);
        }
    }

    /**
     * The first upload is conditional. Only a 412 response triggers an unconditional retry with
     * the same URL and body. Any other SardineException is passed on to the caller.
     */
    private void forceUpdateRemotely(StatusObject statusObject) throws IOException {
        log.info("Forcing event update on server: {}", statusObject.getContent().getUrl());
        try {
            // The body is the event's calendar serialized with toString, sent to the URL
            // normalized the same way as for deletes.
            sardine.updateEvent(BaseProviderHelper.normalizeUrl(statusObject.getContent().getUrl()), statusObject.getContent().getCalendar().toString(), "*");
        } catch (SardineException e) {
            // 412: precondition failed, upload without the match condition
            if (e.getStatusCode() == 412) {
                sardine.createEvent(BaseProviderHelper.normalizeUrl(statusObject.getContent().getUrl()), statusObject.getContent().getCalendar().toString());
            } else {
                throw e;
            }
        }
    }

    /**
     * Subclass hook called after a successful operation, either from onResolved or, for the
     * location operation, from the permission callback; it is not called for CHECK.
     */
    protected abstract void onOperationDone(Pair pair);

    /**
     * Sends the same request as DELETE_REMOTELY.
     */
    private void deleteRemotelyForce(StatusObject statusObject) throws IOException {
        deleteRemotely(statusObject);
    }

    /**
     * Runs on the background path. Event-level cases cast input.second to StatusObject, so those
     * operations need one there. DELETE_LOCALLY_UPDATE_PENDING shares the DELETE_LOCALLY branch.
     */
    protected Pair resolve(Pair input) throws IOException, ParserException {
        switch ((OPERATION) input.first) {
            case DELETE_REMOTELY:
                deleteRemotely((StatusObject) input.second);
                break;
            case DELETE_REMOTELY_FORCE:
                deleteRemotelyForce((StatusObject) input.second);
                break;
            case DELETE_LOCALLY:
            case DELETE_LOCALLY_UPDATE_PENDING:
                deleteLocally((StatusObject) input.second);
                break;
            case CHECK:
                checkEvent((StatusObject) input.second);
                break;
            case UPDATE_REMOTELY_FORCED:
                forceUpdateRemotely((StatusObject) input.second);
                break;
            case IGNORE_EMPTY_EVENT_BODY:
                // The flag is set on the in-memory settings and then written back through the
                // helper; both need an account.
                settings.setIgnoreEmptyBodies(true);
                accountHelper.setSettings(account, settings);
                break;
            case CERTIFICATE_REFRESH:
                refreshCertificate(schedule);
                break;
            case GRANT_COARSE_LOCATION_ACCESS_AND_ACTIVATE_POSITION:
                grantLocationAccess(input);
                break;
            case REMOVE_WLAN_RESTRICTION:
                removeWlanRestriction();
                break;
            default:
                break;
        }

        // The input is returned unchanged so onResolved can branch on the same operation.
        return input;
    }

    /**
     * super.onSuccess runs first for the base dialog handling. CHECK only shows its own message.
     * The location operation is skipped because its callback reports the result. Every other
     * operation shows the success message and calls onOperationDone; for example, DELETE_REMOTELY
     * shows resolution_successful and then calls onOperationDone(input).
     */
    protected final void onResolved(Pair input) {
        super.onSuccess(input);

        Object operation = input.first;

        if (operation == OPERATION.CHECK)
            DialogFactory.showInfoResource(ResourceIds.check_successful, getContext());
        else if (operation != OPERATION.GRANT_COARSE_LOCATION_ACCESS_AND_ACTIVATE_POSITION) {
            DialogFactory.showInfoResource(ResourceIds.resolution_successful, getContext());
            onOperationDone(input);
        }
    }

    /**
     * Forwards activity results to the same permission helper that grantLocationAccess uses.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        uiHelper.handleActivityResult(requestCode, resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        uiHelper.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Hands the pair to the permission helper; onLocationAccessGranted runs with that same pair
     * when the helper invokes its callback.
     */
    void grantLocationAccess(Pair input) {
        uiHelper.runWithPermissions(() -> onLocationAccessGranted(input));
    }
}
