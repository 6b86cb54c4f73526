/*
 * Shows one import, export or transfer schedule: its past jobs, edit, delete and notification
 * buttons, and pull-to-refresh, which runs the schedule immediately. onViewCreated fixes
 * scheduleType and scheduleId from either argument form. loadJobs runs on resume and after
 * progress finishes, and loads the schedule and its jobs in the background. A refresh flows
 * through processOrConfirmNetwork, runByType and one of the start methods. Each start method
 * builds a task whose override wraps its listener with a broadcaster, runs the base work, then
 * calls finishProcessing to record a Job and broadcast the outcome. createProcessors hands the
 * same three task factories to the processing base class.
 */
package app.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.Serializable;
import java.util.List;

import lombok.SneakyThrows;

import net.fortuna.ical4j.model.Calendar;

import app.calendar.task.AbstractImportTask;
import app.calendar.task.DialogTask;
import app.calendar.task.ExportTask;
import app.calendar.task.TransferTask;
import app.fragments.BaseCalendarFragment;
import app.fragments.ProcessingFragment;
import app.io.IoUtils;
import navigation.FragmentStackBuilder;
import app.signal.SignalBroadcaster;
import app.support.CalendarTools;
import app.support.CredentialIntentListener;
import app.support.DialogFactory;
import app.support.ViewClickGuard;
import app.ui.adapters.JobAdapter;
import app.ui.loading.LoadingErrorView;
import util.ListSorter;
import processing.detached.ServiceTransmitter;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.icalimportexport.generic.R;
import tk.beldavio.ical.exceptions.DeferredTaskNotReattachableException;
import tk.beldavio.ical.exceptions.InvalidAdapterException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.Schedule.TYPE;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.BroadcastingProcessListenerWrapper;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.services.RunningMuini;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.ical.views.progress.ProgressRefreshLayout;

public class ScheduleDetailFragment extends ProcessingFragment implements ProgressRefreshLayout.ProgressFinishedListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private final static org.slf4j.Logger LOG2 = org.slf4j.LoggerFactory.getLogger(ScheduleDetailFragment.class);

	private View editButton;
	private ListView listView;
	/**
	 * Created once. Each completed load replaces its items.
	 */
	private JobAdapter jobAdapter = new JobAdapter();
	private View deleteButton;
	private ProgressRefreshLayout progressLayout;

	/**
	 * Either deserialized from the arguments in onViewCreated or loaded by id inside loadJobs.
	 * Null after loading means no schedule exists for scheduleId.
	 */
	private Schedule schedule;

	/**
	 * Both fields are set in onViewCreated before any use. scheduleType selects the title, edit
	 * screen, task and back stack.
	 */
	private TYPE scheduleType;
	private long     scheduleId;
	private View     notifyButton;

	/**
	 * Fails when the source calendar could not be resolved, or when a transfer has no destination
	 * calendar. It shows a message and returns false so the caller can stop the refresh spinner.
	 */
	private boolean checkSchedule(final Schedule schedule) {
		if (schedule.getCalendar() == null || (schedule.getType() == TYPE.TRANSFER && schedule.getDestinationCalendar() == null)) {
			DialogFactory.showMessage(getContext(), getString(R.string.schedule_calendar_missing));
			return false;
		}

		return true;
	}

	/**
	 * The type is stored as its enum ordinal, and onViewCreated maps it back with TYPE.values(),
	 * so reordering the TYPE constants would change what saved arguments mean. The id is put as a
	 * boxed Long and read back with getLong.
	 */
	public static Bundle argsWithScheduleId(AndroidCalendar rootCalendar, long scheduleId, TYPE type) {
		Bundle bundle = new Bundle();
		bundle.putAll(BaseCalendarFragment.createArgs(rootCalendar, true));
		bundle.putSerializable("scheduleId", scheduleId);
		bundle.putInt("scheduleType", type.ordinal());

		return bundle;
	}

	/**
	 * Carries the whole schedule. onViewCreated takes the type and id from it, and loadJobs then
	 * skips the database lookup.
	 */
	public static Bundle argsWithSchedule(AndroidCalendar rootCalendar, Schedule schedule) {
		Bundle bundle = new Bundle();
		bundle.putAll(BaseCalendarFragment.createArgs(rootCalendar, true));
		bundle.putSerializable("schedule", schedule);

		return bundle;
	}

	/**
	 * Back stack for a processing run: the settings list matching the type, then this detail
	 * screen again with a copy of its arguments. Any type other than import or transfer maps to
	 * the export options list.
	 */
	private FragmentStackBuilder createTaskListener() {
		Class schedule = null;
		if (scheduleType == TYPE.IMPORT) {
			schedule = ImportSettingsFragment.class;
		} else if (scheduleType == TYPE.TRANSFER) {
			schedule = TransferSettingsFragment.class;
		} else {
			schedule = ExportOptionsFragment.class;
		}

		return new FragmentStackBuilder()
				.addFragment(schedule)
				.addFragmentWithArgs(ScheduleDetailFragment.class, new Bundle(this.getArguments()));
	}

	/**
	 * Does nothing unless the credential adapter is of the email type.
	 */
	private void runEmailAuth(final MainActivity activity, final CredentialInputAdapter credentialInputAdapter) {
		if (credentialInputAdapter.getType() == CredentialInputAdapter.TYPE.EMAIL) {
			CredentialIntentListener listener = new CredentialIntentListener(activity, credentialInputAdapter);
			listener.onClick(null, 0); // Trigger the listener without a dialog
		}
	}

	/**
	 * Pull-to-refresh entry point. The task runs at once only if the network status is OK. Any
	 * exception from the check counts as unreachable and leads to a continue/cancel dialog. Cancel
	 * and a failed checkSchedule turn the spinner off here; on the paths that start a task, the
	 * task's onFinishing turns it off.
	 */
	private void processOrConfirmNetwork(final Schedule schedule) {
		if (checkSchedule(schedule)) {
			boolean reachable = false;
			try {
				reachable = NetworkUtils.checkStatus(getContext(), schedule.getNetworkType(), schedule.getNetworkPinning()) == NetworkUtils.STATUS.OK;
			} catch (Exception ignored) {
			}

			if (reachable) {
				runByType(schedule);
			} else {
				DialogFactory.createCustomDialog(getContext(), getResources().getString(R.string.network_warning_title), getResources()
								.getString(R.string.network_warning_message), getResources().getString(R.string.button_continue), getResources().getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								runByType(schedule);
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								progressLayout.setRefreshing(false);
							}
						});
			}
		} else {
			progressLayout.setRefreshing(false);
		}
	}

	/**
	 * Called on the worker after every import, export or transfer. Deferred-not-reattachable and
	 * cancelled exceptions only signal failure and record no job. Any other outcome, failed or
	 * not, is saved as a Job built with the exception, optionally persisted as a result overview,
	 * and broadcast.
	 */
	private void finishProcessing(final Context context, final Schedule schedule, final CountingProcessListener finishTask, final Exception exception,
			final SignalBroadcaster broadcaster) {
		if (exception == null || !(exception instanceof DeferredTaskNotReattachableException || exception instanceof ProcessingCancelledException)) {

			if (exception == null) {
				// Only a successful run asks JobService to reschedule from the schedule's next
				// sync time.
				JobService.requestRetrigger("OneSched", context,
						JobService.createWhoFromSchedule(schedule).setNextSync(schedule.getNextSync()));
			}

			final Job job = RunningMuini.createJob(context, finishTask, schedule, exception);
			Database.getInstance(context).saveJob(job);

			if (schedule.isSaveResultOverViewEnabled()) {
				finishTask.persistQuietly(context, job);
			}

			broadcaster.sendJobResult(job);
		} else {
			broadcaster.fail();
		}
	}

	/**
	 * Used when loading finds no schedule for scheduleId. Shows a short toast and closes this
	 * screen.
	 */
	private void showErrorAndClose() {
		Toast.makeText(getContext(), R.string.schedule_not_found, Toast.LENGTH_SHORT).show();
		cancelFragment();
	}

	/**
	 * Settings here belong to the schedule and are stored in its generic configuration. Import
	 * uses a four-box layout with the ignore-404 option; transfer and export share the three-box
	 * layout.
	 */
	private void showNotificationSettings(final Database database) {
		switch (schedule.getType()) {
			case IMPORT:
				DialogFactory.showCheckboxListSimple(getContext(), R.layout.dialog_notification_settings_import, new DialogFactory.CheckableListCallback() {
					@Override
					public void onLoad(final List<View> checkBoxes) {
						((Checkable) checkBoxes.get(0)).setChecked(schedule.areAllNotificationsEnabled());
						// The error box is disabled while all notifications are on. onItemChanged
						// keeps this rule after loading.
						checkBoxes.get(1).setEnabled(!((Checkable) checkBoxes.get(0)).isChecked());
						((Checkable) checkBoxes.get(1)).setChecked(schedule.areErrorNotificationsEnabled());
						((Checkable) checkBoxes.get(2)).setChecked(schedule.isIgnore404Enabled());
						((Checkable) checkBoxes.get(3)).setChecked(schedule.isSaveResultOverViewEnabled());
					}

					@Override
					public void onChecked(final boolean[] checked) {
						// The in-memory schedule is changed before the database write. If the
						// write throws, the error is logged and the setters still hold their new
						// values.
						try {
							schedule.setAllNotificationsEnabled(checked[0]);
							schedule.setErrorNotificationsEnabled(checked[1]);
							schedule.setIgnore404Enabled(checked[2]);
							schedule.saveResultOverview(checked[3]);

							// Persists only the generic configuration, keyed by the schedule id.
							database.updateScheduleGenericConfiguration(schedule.getId(), schedule.getGenericConfiguration());
						} catch (final Exception e) {
							LOG2.error("Could not save notification settings.", e);
						}
					}

					@Override
					public void onItemChanged(final int index, final List<View> checkBoxes, final boolean isChecked) {
						if (index == 0) {
							checkBoxes.get(1).setEnabled(!isChecked);
						}
					}
				});
				break;
			case TRANSFER:
			case EXPORT:
				DialogFactory.showCheckboxListSimple(getContext(), R.layout.dialog_notification_settings, new DialogFactory.CheckableListCallback() {
					@Override
					public void onLoad(final List<View> checkBoxes) {
						((Checkable) checkBoxes.get(0)).setChecked(schedule.areAllNotificationsEnabled());
						checkBoxes.get(1).setEnabled(!((Checkable) checkBoxes.get(0)).isChecked());
						((Checkable) checkBoxes.get(1)).setChecked(schedule.areErrorNotificationsEnabled());
						((Checkable) checkBoxes.get(2)).setChecked(schedule.isSaveResultOverViewEnabled());
					}

					@Override
					public void onChecked(final boolean[] checked) {
						try {
							schedule.setAllNotificationsEnabled(checked[0]);
							schedule.setErrorNotificationsEnabled(checked[1]);
							// Index 2 is the overview box here, because this layout has no
							// ignore-404 entry.
							schedule.saveResultOverview(checked[2]);

							database.updateScheduleGenericConfiguration(schedule.getId(), schedule.getGenericConfiguration());
						} catch (final Exception e) {
							LOG2.error("Could not save notification settings.", e);
						}
					}

					@Override
					public void onItemChanged(final int index, final List<View> checkBoxes, final boolean isChecked) {
						if (index == 0) {
							checkBoxes.get(1).setEnabled(!isChecked);
						}
					}
				});

				break;
		}
	}

	/**
	 * Dispatches on the scheduleType field set in onViewCreated, not on the type of the passed
	 * schedule.
	 */
	private void runByType(final Schedule schedule) {
		if (scheduleType == TYPE.IMPORT) {
			startImport(schedule);
		} else if (scheduleType == TYPE.EXPORT) {
			startExport(schedule);
		} else if (scheduleType == TYPE.TRANSFER) {
			startTransfer(schedule);
		}
	}

	/**
	 * Skipped entirely when unlicensed. While hasProcessor() is true, a newly created
	 * LoadingErrorView is used instead of the content view.
	 */
	private void loadJobs() {
		if (isUnlicensed()) {
			return;
		}

		final LoadingErrorView loadingErrorView = hasProcessor() ? LoadingErrorView.create(getContext()) : getContentView();
		new DialogTask(this, loadingErrorView) {

			protected List<Job> loadJobsInBackground(final Long id) throws Exception {
				// Looks the schedule up by id only when none came in the arguments. The result is
				// assigned to the fragment field from the background thread.
				if (schedule == null) {
					schedule = Database.getInstance(getContext2()).getSchedule(id);
				}

				// A null return makes onJobsLoaded show the not-found toast and close.
				if (schedule == null) {
					return null;
				}

				// Matches the schedule against all device calendars so that checkSchedule can find
				// a resolved calendar.
				if (schedule.getCalendar() == null) {
					List<? extends AndroidCalendar> calendars = CalendarTools.loadAllCalendars(getContext2());
					Schedule.attachCalendars(ListSorter.listOf(schedule), calendars);

				}

				// Queried by the scheduleId field. That field and the schedule both come from the
				// same arguments in onViewCreated.
				final List<Job> jobs = Database.getInstance(getActivity()).getJobs(scheduleId);

				if (jobs != null && !jobs.isEmpty()) {
					for (Job job : jobs) {
						// Marks which jobs have stored results; onItemClick opens only those.
						job.setHasProcessResults(CountingProcessListener.hasResults(getContext2(), job));
					}
				}

				return jobs;
			}

			protected void onJobsLoaded(final List<Job> jobs) {
				// Base success handling runs first, even when the schedule turns out to be
				// missing.
				super.onSuccess(jobs);
				if (schedule == null) {
					showErrorAndClose();
					return;
				} else {
					jobAdapter.setItems(jobs);

					listView.setAdapter(jobAdapter);
				}
			}

			@Override
			protected Object doInBackground(final Object id) throws Exception {
				// DialogTask works with untyped values, so the id and the job list are cast here
				// and in onSuccess.
				return loadJobsInBackground((Long) id);
			}

			@Override
			protected void onSuccess(final Object jobs) {
				onJobsLoaded((List<Job>) jobs);
			}

		}.start(scheduleId);
	}

	@Override
	public void onDestroyView() {
		// Undoes attachToJob from onViewCreated before the view goes away.
		progressLayout.detach();

		super.onDestroyView();
	}

	@Override
	protected ServiceTransmitter.TransmitterTask[] createProcessors() {
		// One factory per task class, each returning the same subclass that this screen starts
		// itself.
		return new ServiceTransmitter.TransmitterTask[] {
				new ServiceTransmitter.TransmitterTask(AbstractImportTask.class) {
					@Override
					public Object createTask() {
						return createImportTask();
					}
				},
				new ServiceTransmitter.TransmitterTask(ExportTask.class) {
					@Override
					public Object createTask() {
						return createExportTask();
					}
				},
				new ServiceTransmitter.TransmitterTask(TransferTask.class) {
					@Override
					public Object createTask() {
						return createTransferTask();
					}
				},
		};
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every resume, so the list reflects jobs recorded while the screen was hidden.
		loadJobs();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		notifyButton = view.findViewById(R.id.schedule_detail_notifications);
		editButton = view.findViewById(R.id.schedule_detail_edit);
		deleteButton = view.findViewById(R.id.schedule_detail_delete);
		notifyButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		listView = (ListView) view.findViewById(R.id.schedule_detail_list);

		listView.setEmptyView(view.findViewById(R.id.schedule_detail_empty));

		// The spacer is added as a non-selectable footer, so it never reaches onItemClick.
		listView.addFooterView(LayoutInflater.from(getContext()).inflate(R.layout.list_item_schedule_spacer, listView, false), null, false);
		listView.setOnItemClickListener(this);

		// A serialized schedule takes precedence. For example, argsWithScheduleId(cal, 7,
		// TRANSFER) leaves schedule null, gives TRANSFER from the stored ordinal and scheduleId 7,
		// and loadJobs fetches the schedule later.
		schedule = (Schedule) getArguments().getSerializable("schedule");
		if (schedule == null) {
			scheduleType = TYPE.values()[getArguments().getInt("scheduleType")];
			scheduleId = getArguments().getLong("scheduleId");
		} else {
			scheduleType = schedule.getType();
			scheduleId = schedule.getId();
		}

		progressLayout = (ProgressRefreshLayout) view.findViewById(R.id.schedule_detail_refresh);
		progressLayout.setOnProgressFinishedListener(this);
		progressLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Reads the field at refresh time, so it sees a schedule that loadJobs has filled
				// in.
				processOrConfirmNetwork(ScheduleDetailFragment.this.schedule);
			}

		});

		final Preferences preferences = PreferencesGen.getInstance(getContext());
		// At most one hint is shown, chosen by type. Its action clears that type's flag, so the
		// hint does not appear again.
		if (scheduleType == TYPE.EXPORT && preferences.isShowPullToRefreshPlannerExportInfo()) {
			DialogFactory.showSnackbar(progressLayout, R.string.pull_to_refresh_export_info, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					preferences.setShowPullToRefreshPlannerExportInfo(false);
				}
			});
		} else if (scheduleType == TYPE.IMPORT && preferences.isShowPullToRefreshPlannerImportInfo()) {
			DialogFactory.showSnackbar(progressLayout, R.string.pull_to_refresh_import_info, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					preferences.setShowPullToRefreshPlannerImportInfo(false);
				}
			});
		} else if (scheduleType == TYPE.TRANSFER && preferences.isShowPullToRefreshPlannerTransferInfo()) {
			// Transfer reuses the import hint text but clears its own flag.
			DialogFactory.showSnackbar(progressLayout, R.string.pull_to_refresh_import_info, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					preferences.setShowPullToRefreshPlannerTransferInfo(false);
				}
			});
		}

		// scheduleId is set at this point from either argument form.
		progressLayout.attachToJob(scheduleId);
	}

	@Override
	protected String getTitle() {
		if (scheduleType == TYPE.IMPORT) {
			return getString(R.string.title_import_schedule);
		} else if (scheduleType == TYPE.TRANSFER) {
			return getString(R.string.title_transfer_schedule);
		}

		return getString(R.string.title_export_schedule);
	}

	@Override
	public void onClick(final View v) {
		// Debounces the click before any branch runs.
		ViewClickGuard.debounceClick(v);

		if (v == editButton) {
			if (scheduleType == TYPE.IMPORT) {
				Bundle args = ImportScheduleFragment.createScheduleArguments(getTopCalendar(), schedule);
				getMainActivity().startFragmentNow(ImportScheduleFragment.class, args, 0, true);
			} else if (scheduleType == TYPE.EXPORT) {
				Bundle args = ExportFragment.editArguments(getTopCalendar(), schedule);
				getMainActivity().startFragmentNow(ExportFragment.class, args, 0, true);
			} else if (scheduleType == TYPE.TRANSFER) {
				Bundle args = TransferScheduleFragment.createArguments(schedule);
				getMainActivity().startFragmentNow(TransferScheduleFragment.class, args, 0, true);
			}
		} else if (v == deleteButton) {
			// On confirm, the schedule is removed from JobService first, then deleted from the
			// database, and the screen closes.
			DialogFactory.showConfirmDialog(getActivity(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					JobService.requestRemoval("OneSched", getContext(), JobService.createWhoFromSchedule(ScheduleDetailFragment.this.schedule));
					Database.getInstance(getActivity()).deleteSchedule(schedule.getId());
					ScheduleDetailFragment.this.cancelFragment();
				}
			});
		} else if (v == notifyButton) {
			final Database database2 = Database.getInstance(getContext());
			showNotificationSettings(database2);
		}
	}

	@Override
	protected String getSubtitle() {
		return getString(R.string.subtitle_schedule_jobs);
	}

	@Override
	public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
		// Clicks on jobs without stored results are ignored.
		final Job job = (Job) jobAdapter.getItem(position);
		if (job.hasProcessResults()) {
			getMainActivity().startFragmentNow(EventDisplayFragment.class, EventDisplayFragment.createArguments(job), 0, true);
		}
	}

	private void startExport(final Schedule schedule) {
		startProcessing(createExportTask(), ExportTask.packArguments(schedule.getAdapter(), getTopCalendar(),
				schedule.getExportConfiguration(), schedule), createTaskListener());

	}

	/**
	 * startImport, startExport and startTransfer all pass the schedule as the last packing
	 * parameter; the task overrides read it back from the end of the array.
	 */
	private static Schedule getScheduleArg(final Serializable[] args) {
		return (Schedule) args[args.length - 1];
	}

	private AbstractImportTask createImportTask() {
		// The override installs a broadcasting listener and runs the base import. It then calls
		// finishProcessing with any caught exception and rethrows that exception; SneakyThrows
		// lets checked ones escape. The finally block closes the broadcaster in every case.
		final AbstractImportTask importTask = new AbstractImportTask(this, getContentView()) {

			@Override
			@SneakyThrows
			public Serializable processCalendar(final Context context, final CountingProcessListener finishTask,
												  final Serializable[] importArguments) {
				final Schedule schedule = getScheduleArg(importArguments);
				Exception exception = null;
				Serializable result = null;
				final SignalBroadcaster broadcaster = SignalBroadcaster.forLongId(context, schedule.getId());
				try {
					broadcaster.markStarted();
					final BroadcastingProcessListenerWrapper wrapperListener =
							new BroadcastingProcessListenerWrapper<>(broadcaster,
									getListener());

					setListener(wrapperListener);
					broadcaster.markStarted();
					try {
						result = super.processCalendar(context, wrapperListener, importArguments);
					} catch (final Exception e) {
						exception = e;
					}

					// Runs for both success and failure, so a job record is written before an
					// exception propagates.
					finishProcessing(context, schedule, wrapperListener, exception, broadcaster);

					if (exception != null) {
						throw exception;
					}
				} finally {
					IoUtils.closeQuietly(broadcaster);
				}

				return result;
			}

			@Override
			protected void onFinishing() {
				// Stops the refresh spinner that processOrConfirmNetwork left running.
				progressLayout.setRefreshing(false);
			}
		};
		return importTask;
	}

	private ExportTask createExportTask() {
		return new ExportTask(this, getContentView()) {
			@Override
			@SneakyThrows
			public Calendar exportCalendar(final Context context, final CountingProcessListener finishTask, final Serializable[] exportArguments) {
				final Schedule schedule = getScheduleArg(exportArguments);
				// A missing adapter fails before any broadcast or job record is made.
				if (schedule.getAdapter() == null) {
					throw new InvalidAdapterException();
				}
				Exception exception = null;
				Calendar result = null;
				final SignalBroadcaster broadcaster = SignalBroadcaster.forLongId(context, schedule.getId());
				try {
					broadcaster.markStarted();
					final BroadcastingProcessListenerWrapper wrapperListener =
							new BroadcastingProcessListenerWrapper<>(broadcaster, getListener());

					setListener(wrapperListener);
					try {
						result = super.exportCalendar(context, wrapperListener, exportArguments);
					} catch (final Exception e) {
						exception = e;
					}

					// Same order as in import: record and broadcast first, then rethrow.
					finishProcessing(context, schedule, wrapperListener, exception, broadcaster);

					if (exception != null) {
						throw exception;
					}
				} finally {
					IoUtils.closeQuietly(broadcaster);
				}

				return result;
			}

			@Override
			protected void onExportAccepted(MainActivity mainActivity, CredentialInputAdapter credentialInputAdapter) {
				// Runs email authentication when the export is accepted with an email-type
				// credential adapter.
				runEmailAuth(mainActivity, credentialInputAdapter);
			}


			@Override
			protected void onFinishing() {
				progressLayout.setRefreshing(false);
			}
		};
	}

	private TransferTask createTransferTask() {
		return new TransferTask(this, getContentView()) {
			@Override
			@SneakyThrows
			public Serializable runTransfer(final Context context, final CountingProcessListener finishTask, final Serializable[] importArguments) {
				final Schedule schedule = getScheduleArg(importArguments);
				// Calendars are attached again on the worker before every transfer, whatever the
				// deserialized schedule already holds.
				List<? extends AndroidCalendar> calendars = CalendarTools.loadAllCalendars(context);
				Schedule.attachCalendars(ListSorter.listOf(schedule), calendars);

				Exception exception = null;
				Serializable result = null;
				final SignalBroadcaster broadcaster = SignalBroadcaster.forLongId(context, schedule.getId());
				try {
					broadcaster.markStarted();
					final BroadcastingProcessListenerWrapper wrapperListener =
							new BroadcastingProcessListenerWrapper<>(broadcaster, getListener());

					setListener(wrapperListener);
					try {
						result = super.runTransfer(context, wrapperListener, importArguments);
					} catch (final Exception e) {
						exception = e;
					}

					// Same order as in import: record and broadcast first, then rethrow.
					finishProcessing(context, schedule, wrapperListener, exception, broadcaster);

					if (exception != null) {
						throw exception;
					}
				} finally {
					IoUtils.closeQuietly(broadcaster);
				}

				return result;
			}

			@Override
			protected void onFinishing() {
				progressLayout.setRefreshing(false);
			}
		};
	}

	private void startImport(final Schedule schedule) {
		// The false argument and the schedule's reminders and import configuration go to the
		// import task alongside the adapter and top calendar.
		startProcessing(createImportTask(), AbstractImportTask.buildParams(schedule.getAdapter(), getTopCalendar(),
				schedule.getReminders(), schedule.getImportConfiguration(), false, schedule),
				createTaskListener());

	}

	private void startTransfer(final Schedule schedule) {
		// A transfer takes both calendars and both configurations from the schedule rather than
		// the top calendar.
		startProcessing(createTransferTask(), TransferTask.packArguments(schedule.getCalendar(),
				schedule.getDestinationCalendar(), schedule.getReminders(), schedule.getImportConfiguration(),
				schedule.getExportConfiguration(), schedule), createTaskListener());

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_schedule_detail2, container, false);
	}

	@Override
	public void onProgressFinished(final boolean success, final boolean cancelled) {
		loadJobs();
	}
}
