/*
 * Lets the user pick which CalDAV calendars to sync for one server URI and username. Calendars
 * arrive through the arguments and are merged with those of a stored account when getAccount finds
 * one. They are then sorted and shown in a checkable list, and the adapter's checked set is read
 * by confirmation, state saving and syncing. Confirming either moves on, opens
 * CalDavCreateFragment2 with the checked set, or runs CalendarSyncTask, whose background step
 * creates or updates the account and whose summary dialog leads to the next screen.
 */
package app.calendar.create;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.ui.adapters.CalDavCalendarAdapter;
import app.fragments.BaseCalendarFragment;
import app.ui.loading.LoadingErrorView;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import util.ListSorter;
import app.support.DialogFactory;
import app.support.ViewClickGuard;
import app.calendar.task.DialogTask;

import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.ConnectionWrapper;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tools.caldav.AccountHelper;

public class CalDavCreateFragment extends BaseCalendarFragment implements View.OnClickListener {

	private SectionListView calendarList;
	private AccountHelper accountHelper;
	private CalDavCalendarAdapter adapter;
	
	private CalendarSyncTask syncTask;
	private List connections;
	private String username;
	private String password;
	private String calendarUri;
	private Account account;

	public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.CalDavCreateActivity");

	/**
	 * The keys written here must match the keys read back in onViewCreated, and the connections
	 * are copied into a new ArrayList so the Bundle can hold them as Serializable.
	 */
	public static Bundle newArguments(String calendarUri, List connections, String username, String password) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("calendars", Lists.newArrayList(connections));
		bundle.putString("username", username);
		bundle.putString("password", password);
		bundle.putString("calendaruri", calendarUri);
		return bundle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(StringIds.fragmentCalDavCreate, container, false);
	}

	/**
	 * Each element must be a CalendarInfo or the cast throws ClassCastException; names are
	 * appended in iteration order.
	 */
	private void addDisplayNames(List displayNames, List connections) {
		for(Object connectionInfo : connections) {
			CalendarInfo ci = (CalendarInfo)connectionInfo;
			displayNames.add(ci.getDisplayName());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the checked set is saved; the items themselves are rebuilt from the arguments, and
		// initAdapter adds this set back afterwards.
		outState.putSerializable("checkedCalendars", Lists.newArrayList(this.adapter.getCheckedConnections()));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.accountHelper = new AccountHelper(this.getActivity());

		this.calendarList = (SectionListView) view.findViewById(ViewIds.calendarList);
		View pinnedHeader = LayoutInflater.from(this.getActivity()).inflate(StringIds.sectionHeader, this.calendarList, false);
		this.calendarList.setPinnedHeaderView(pinnedHeader);
		View footerView = LayoutInflater.from(this.getContext()).inflate(StringIds.listFooter, this.calendarList, false);
		this.calendarList.addFooterView(footerView, null, false);

		view.findViewById(ViewIds.confirmButton).setOnClickListener(this);

		// The elements of the resulting list are later cast to ConnectionWrapper by
		// onConfirmClicked and syncCalendars.
		this.connections = ConnectionWrapper.fromConnectionInfo((List) this.getArguments().getSerializable("calendars"));
		this.username = this.getArguments().getString("username");
		this.password = this.getArguments().getString("password");
		this.calendarUri = this.getArguments().getString("calendaruri");

		this.syncTask = new CalendarSyncTask(this.getActivity(), this.getContentView());
		LOG.trace("Calendars got with intent: {}", this.connections);
		// When an account is returned, its stored calendars are merged with the passed ones and
		// replace this.connections. A null account makes syncCalendars create a new account
		// instead of updating one.
		Account existingAccount = this.accountHelper.getAccount(this.calendarUri, this.username);
		this.account = existingAccount;
		if (this.account != null) {
			List existingCalendarInfos = this.accountHelper.getCalendarInfos(this.account);
			List connections = ConnectionWrapper.fromConnectionInfo(existingCalendarInfos);
			this.connections = ConnectionWrapper.mergeCalendarInfos(connections, this.connections, true);
		}
		this.initAdapter(savedInstanceState);
	}

	private void initAdapter(Bundle savedInstanceState) {
		this.adapter = new CalDavCalendarAdapter(this.username, this.getResources());
		// this.connections is sorted before it is handed to the adapter, so the shown rows and the
		// walk in onConfirmClicked follow one order.
		ListSorter.sort(this.connections);

		this.adapter.setItems(this.connections);
		// After recreation the saved wrappers are fresh objects, so later contains checks on the
		// checked set depend on ConnectionWrapper equality.
		if (savedInstanceState != null) {
			List checkedConnections = (List) savedInstanceState.getSerializable("checkedCalendars");
			this.adapter.getCheckedConnections().addAll(checkedConnections);
		}

		this.calendarList.setAdapter(this.adapter);
	}

	@Override
	public void onClick(View view) {
		ViewClickGuard.debounceClick(view);
		this.onConfirmClicked();
	}

	/**
	 * Asks for confirmation, then either syncs the account or opens the next step.
	 */
	private void onConfirmClicked() {
		// Collects the display names of connected connections that are not checked; the inner
		// do-while skips connections that are not connected.
		final List selectedConnections = new LinkedList();
		final Set migratedConnections = this.adapter.getCheckedConnections();

		Iterator iterator = this.connections.iterator();

		while (true) {
			ConnectionWrapper connection;
			do {
				if (!iterator.hasNext()) {
					// There are three outcomes. If nothing connected is unchecked and nothing is
					// checked, an OK/Cancel dialog offers to continue without syncing. If every
					// connected item is checked, the next step opens directly. Otherwise the
					// unchecked names are listed for confirmation.
					if (selectedConnections.size() == 0) {
						if (migratedConnections.size() == 0) { 
							DialogFactory.showOkCancelDialogById(this.getContext(), ResourceIds.noSelectionTitle, ResourceIds.noSelectionMessage, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { CalDavCreateFragment.this.startNextActivity(); } }, null);
						} else {
							this.openCalendarList();
						}
					} else {
						DialogFactory.showConfirmListDialog(this.getActivity(), selectedConnections, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								// Example: with A and B connected and only B checked, A is listed;
								// confirming opens CalDavCreateFragment2 with {B}.
								// CalendarSyncTask runs only when the checked set is empty.
								if (migratedConnections.size() == 0) {
									CalDavCreateFragment.this.syncTask.execute();
								} else {
									CalDavCreateFragment.this.openCalendarList();
								}

							}
						});
					}

					return;
				}

				connection = (ConnectionWrapper) iterator.next();
			} while (!connection.isConnected());

			if (!migratedConnections.contains(connection)) {
				selectedConnections.add(connection.getCalendarInfo().getDisplayName());
			}
		}
	}

	private void openCalendarList() {
		// Passes the full connection list together with a copy of the checked set and the
		// credentials.
		Bundle bundle = CalDavCreateFragment2.createArguments(this.calendarUri, this.connections, Lists.newArrayList(this.adapter.getCheckedConnections()), this.username, this.password);
		this.startFragment(CalDavCreateFragment2.class, bundle, 0, true);
	}

	private void startNextActivity() {
		this.navigateBackTo(this.getNextActivityClass());
	}

	public Class getNextActivityClass() {
		return CalDavScheduleFragment.class;
	}

	@Override
	protected String getTitle() {
		return this.getString(ResourceIds.createTitle);
	}

	@Override
	protected String getSubtitle() {
		return this.getString(ResourceIds.createSubtitle);
	}

	/**
	 * Creates or updates the account from the checked calendars and returns display names:
	 * created or updated ones, connected but unchecked ones, and checked ones that were not updated.
	 */
	private List[] syncCalendars() throws Exception {
		// Starts with every connected calendar; removing the checked ones below leaves only those
		// that are connected but unchecked.
		List retainAll = new ArrayList<CalendarInfo>();
		for(Object connectionWrapper : this.connections) {
			ConnectionWrapper simpleItem = (ConnectionWrapper) connectionWrapper;
			if (simpleItem.isConnected()) {
				retainAll.add(simpleItem.getCalendarInfo());
			}
		}

		List selected2 = new ArrayList<CalendarInfo>();
		for(Object connectionWrapper : this.adapter.getCheckedConnections()) {
			ConnectionWrapper simpleItem = (ConnectionWrapper) connectionWrapper;
			// List.remove(Object) drops one equal CalendarInfo; a checked calendar that is not
			// connected is still added to selected2.
			retainAll.remove(simpleItem.getCalendarInfo());
			selected2.add(simpleItem.getCalendarInfo());
		}

		LinkedList addedList = new LinkedList();
		LinkedList uncheckedNames = new LinkedList();
		LinkedList deletedList = new LinkedList();

		addDisplayNames(uncheckedNames, retainAll);
		// Example: with A, B and C connected, B checked and no account yet, createAccount gets
		// [B], which gives added [B], unchecked [A, C] and an empty third list. When nothing is
		// checked, no account is created.
		if (this.account == null) {
			if (selected2.size() > 0) {
				this.account = this.accountHelper.createAccount(this.calendarUri, this.username, this.password, selected2);
				addDisplayNames(addedList, selected2);
			}
		} else {
			// Example: if B and C are checked and updateCalendarInfos returns [B], then added is
			// [B] and the third list is [C].
			List result = this.accountHelper.updateCalendarInfos(this.account, selected2);
			for (Object resultObj : result) {
				selected2.remove(resultObj);
			}

			addDisplayNames(addedList, result);
			addDisplayNames(deletedList, selected2);
		}

		// onSyncResult passes these lists to showSyncSummary by position as result[0], result[1]
		// and result[2].
		return new List[] {addedList, uncheckedNames, deletedList};
	}

	private class CalendarSyncTask extends DialogTask {

		private CalendarSyncTask(Activity activity, LoadingErrorView loadingErrorView) {
			super(activity, loadingErrorView);
		}

		protected List[] syncInBackground(Void arg0) throws Exception {
			return CalDavCreateFragment.this.syncCalendars();
		}

		protected void onSyncResult(List[] result) {
			// Calls the superclass onSuccess directly, because this class's own onSuccess override
			// calls back into this method.
			super.onSuccess(result);
			LOG.info("Account was deleted.");
			// The account is still null only when none existed and nothing was checked.
			if (CalDavCreateFragment.this.account != null) {
				JobService.requestRemoval("CaldavCreate", this.getContext2(), new Who(Schedule.TYPE.CALDAV, 0L, CalDavCreateFragment.this.account.name, 0L, null, 0, null, null));
			}
			DialogFactory.showSyncSummary(CalDavCreateFragment.this.account, this.getActivity(), result[0], result[1], result[2], false, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					CalDavCreateFragment.this.startNextActivity();
				}
			});
		}

		@Override
		protected Object runInBackground(Object params) throws Exception {
			// Bridges DialogTask's untyped hooks to the typed methods; the cast in onSuccess holds
			// because syncInBackground returns List[].
			return this.syncInBackground((Void) params);
		}

		@Override
		protected void onSuccess(Object result) {
			this.onSyncResult((List[]) result);
		}
	}

}
