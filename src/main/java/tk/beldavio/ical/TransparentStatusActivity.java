/*
 * Shows the jobs of the app widget whose id arrives in the launching intent, loading them off the
 * main thread and then listing them either flat or grouped by calendar. JobLoadTask reads the
 * widget's settings and, when it names an account, gathers every calendar's jobs together with one
 * representative job and a display name per schedule; otherwise it takes the jobs of a single
 * schedule. showJobs picks the sectioned list only when calendar names exist and hands the adapter
 * both the rows to show and the full pool. Tapping a section title or the pinned header expands or
 * collapses that schedule, and tapping a job with process results opens the event display, whose
 * cancellation also closes this activity.
 */
package tk.beldavio.ical;

import android.accounts.Account;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.HtmlUtils;
import app.calendar.task.DialogTask;
import app.ui.loading.LoadingErrorView;
import app.ui.adapters.JobAdapter;
import ui.adapters.SectionIndexAdapter;
import app.caldav.CalDavClient;

import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.widget.WidgetInfo;

public class TransparentStatusActivity extends AppCompatActivity
		implements OnItemClickListener {
	/**
	 * allJobs is the full pool and representativeJobs the rows shown first: one per calendar in
	 * account mode, every job otherwise; calendarNames stays empty outside account mode, which is
	 * what selects the flat layout.
	 */
	private class JobLoadResult {
		private List<Job> representativeJobs = new ArrayList<Job>();
		private List<Job> allJobs = new ArrayList<Job>();
		private Map<Long, String> calendarNames = new HashMap<Long, String>();
	}

	private class JobListAdapter extends SectionIndexAdapter implements
			OnClickListener {
		class RowHolder {
			private JobAdapter.JobViewHolder rowState;
			private TextView titleView;
		}

		private JobAdapter layoutHelper = new JobAdapter();
		private List<Job> displayedJobs;
		private Map<Long, String> calendarNames;
		/**
		 * Rows currently shown per schedule id, rebuilt by every updateJobs in sectioned mode; a
		 * count of 1 marks a collapsed schedule for getSectionName and toggleSchedule.
		 */
		private Map<Long, Integer> scheduleCounts = new HashMap<Long, Integer>();
		private String singleEventLabel;
		private String multipleEventsLabel;

		/**
		 * Flat mode: calendarNames stays null, so updateJobs skips counting and getSectionName
		 * returns null.
		 */
		public JobListAdapter() {
			super(StringIds.jobListItem, true);
		}

		public JobListAdapter(Map<Long, String> calendarNames) {
			super(StringIds.jobListItem, false);
			this.calendarNames = calendarNames;
		}

		/**
		 * Collapses every schedule to its first job, keeping pool order, e.g. A1,A2,B1,B2 gives
		 * A1,B1.
		 */
		private List<Job> firstJobPerSchedule() {
			List<Job> jobs = new ArrayList<Job>();
			Set<Long> ids = new HashSet<Long>();
			for (Job j : displayedJobs) {
				if (!ids.contains(j.getScheduleId())) {
					jobs.add(j);
					ids.add(j.getScheduleId());
				}
			}
			return jobs;
		}

		/**
		 * Expands the given job's schedule and collapses all others, e.g. pool A1,A2,B1,B2 with A1
		 * gives A1,A2,B1.
		 */
		private List<Job> scheduleJobsWith(Job job) {
			List<Job> jobs = new ArrayList<Job>();
			Set<Long> ids = new HashSet<Long>();
			long scheduleId = job.getScheduleId();
			for (Job j : displayedJobs) {
				if (j.getScheduleId() == scheduleId) {
					jobs.add(j);
				} else if (!ids.contains(j.getScheduleId())) {
					jobs.add(j);
					ids.add(j.getScheduleId());
				}
			}
			return jobs;
		}

		/**
		 * items become the visible rows while displayed is the pool the toggle methods pick from;
		 * toggles pass displayedJobs back so the pool never shrinks.
		 */
		private void updateJobs(List<Job> items, List<Job> displayed) {
			displayedJobs = displayed;
			if (calendarNames != null) {
				scheduleCounts.clear();
				for (Job job : items) {
					Integer count = scheduleCounts.get(job.getScheduleId());
					if (count != null) {
						// Incrementing the boxed Integer only changes the local, so the put below
						// is what stores the new count.
						count++;
					} else {
						count = 1;
					}
					scheduleCounts.put(job.getScheduleId(), count);
				}

				singleEventLabel = getString(ResourceIds.singleEventLabel);
				multipleEventsLabel = getString(ResourceIds.multipleEventsLabel);
			}
			setItems(items);
		}

		@Override
		public void initHolder(View view, Object rowHolder) {
			RowHolder holder = (RowHolder) rowHolder;
			layoutHelper.initHolder(view, holder.rowState);
			holder.titleView = (TextView) view.findViewById(ViewIds.sectionTitle);
			holder.titleView.setOnClickListener(this);
		}

		@Override
		public void bindSectionItem(Object item, int pos, Object rowHolder, boolean first) {
			Job job = (Job) item;
			RowHolder holder = (RowHolder) rowHolder;
			layoutHelper.bindJob(job, pos, holder.rowState);

			// Only the first row of a section shows its title; the tag lets onClick find the
			// schedule to toggle.
			holder.titleView.setVisibility(first ? View.VISIBLE : View.GONE);
			if (first) {
				String title = getSections()[getSectionForPosition(pos)]
						.toString();
				holder.titleView.setText(HtmlUtils.fromHtml(title));
				holder.titleView.setTag(job);
			}
		}

		@Override
		public void updateSectionHeader(View header, int section, int position) {
			((TextView) header).setText(HtmlUtils.fromHtml(getSections()[section].toString()));
		}

		@Override
		public RowHolder createHolder() {
			RowHolder holder = new RowHolder();
			holder.rowState = layoutHelper.createHolder();
			return holder;
		}

		@Override
		protected CharSequence getSectionName(Object object) {
			Job item = (Job) object;
			if (calendarNames == null)
				return null;

			StringBuilder builder = new StringBuilder();
			builder.append(calendarNames.get(item.getScheduleId()));
			builder.append("<br><small><u>");
			// With one visible row the schedule is collapsed and gets the single label, otherwise
			// the multiple label.
			int scheduleCount = scheduleCounts.get(item.getScheduleId());
			if (scheduleCount <= 1) {
				builder.append(singleEventLabel);
			} else {
				builder.append(multipleEventsLabel);
			}
			builder.append("</small></u>");
			return builder.toString();
		}

		@Override
		public void onClick(View v) {
			Job tag = (Job) v.getTag();
			toggleSchedule(tag);
		}

		/**
		 * A collapsed schedule is expanded (collapsing the rest); an expanded one collapses
		 * everything back to one row per schedule.
		 */
		public void toggleSchedule(Job j) {
			int scheduleCount = scheduleCounts.get(j.getScheduleId());
			if (scheduleCount <= 1) {
				updateJobs(scheduleJobsWith(j), displayedJobs);
			} else {
				updateJobs(firstJobPerSchedule(), displayedJobs);
			}
		}
	}

	private class JobLoadTask extends DialogTask<Void, JobLoadResult> {
		private JobLoadTask(Activity activity, LoadingErrorView errorView) {
			super(activity, errorView);
		}

		@Override
		protected void onSuccess(JobLoadResult result) {
			super.onSuccess(result);
			// An empty pool counts as failure: a toast is shown and the activity closes.
			if (!result.allJobs.isEmpty()) {
				showJobs(result);
			} else {
				showErrorAndFinish();
			}
		}

		@Override
		protected void onError(Exception e) {
			showErrorAndFinish();
		}

		@Override
		protected JobLoadResult doInBackground(Void params) {
			// The widget id comes from the launching intent, falling back to INVALID_APPWIDGET_ID
			// when absent.
			WidgetInfo info = WidgetInfo.loadByWidgetId(PreferencesGen.getInstance(getContext2()),
					getIntent().getIntExtra(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID));

			JobLoadResult result = new JobLoadResult();
			Database database = Database.getInstance(getContext2());
			if (info.hasAccountName()) {
				AccountHelper helper = new AccountHelper(getContext2());
				Account account = helper.getAccountByName(info.getAccountName());
				Preferences p = PreferencesGen.getInstance(getContext2());
				for (CalendarInfo calendarInfo : helper.getCalendarInfos(account)) {
					// Each calendar maps to one schedule through CalDavClient.getSchedule;
					// calendars with no jobs add nothing, so they get no section.
					List<Job> jobs = database.getJobs(CalDavClient.getSchedule(p,
							database, helper.getSettings(account).getUsername(),
							calendarInfo).getId());
					if (jobs != null && !jobs.isEmpty()) {
						result.allJobs.addAll(jobs);
						result.representativeJobs.add(jobs.get(0));

						// Keyed by the first job's schedule id, the key getSectionName and
						// scheduleCounts use.
						result.calendarNames.put(jobs.get(0).getScheduleId(),
								calendarInfo.getDisplayName());
					}
				}
			} else {
				result.representativeJobs.addAll(database.getJobs(info
						.getScheduleId()));
				result.allJobs.addAll(result.representativeJobs);
			}

			// The process-results flag is computed here, off the main thread, because onItemClick
			// only reads it.
			for (Job job : result.allJobs) {
				job.setHasProcessResults(CountingProcessListener
						.hasResults(getContext2(), job));
			}

			return result;
		}
	}

	private void showErrorAndFinish() {
		Toast.makeText(this, ResourceIds.jobsUnavailable, Toast.LENGTH_SHORT).show();
		finish();
	}

	private void showJobs(JobLoadResult result) {
		final SectionListView sectionList = (SectionListView) findViewById(ViewIds.sectionList);
		ListView jobList = (ListView) findViewById(ViewIds.jobList);

		final JobListAdapter adapter;
		// Calendar names exist only in account mode, which uses the sectioned list with a
		// clickable pinned header.
		if (!result.calendarNames.isEmpty()) {
			adapter = new JobListAdapter(result.calendarNames);
			final Rect rect = new Rect();
			final View headerView = LayoutInflater.from(this).inflate(StringIds.sectionHeader, sectionList, false);
			final JobListAdapter listAdapter = adapter;
			headerView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// The pinned header shows the section of the first visible row, so that row's
					// job identifies the schedule to toggle.
					Job job = (Job) listAdapter.getItem(sectionList
							.getFirstVisiblePosition());
					adapter.toggleSchedule(job);
				}
			});

			// The pinned header is only drawn, so taps on it are forwarded here.
			sectionList.setOnTouchListener(new OnTouchListener() {
				private boolean pressed = false;

				public boolean onTouch(View v, MotionEvent event) {
					// A press starting inside the header is consumed and remembered; moves during
					// it are swallowed; release inside clicks the header. Every other event clears
					// the flag and falls through to the list.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						headerView.getGlobalVisibleRect(rect);
						if (rect.contains((int) event.getX(),
								(int) event.getY())) {
							pressed = true;
							return true;
						}
					} else if (event.getAction() == MotionEvent.ACTION_MOVE
							&& pressed) {
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP
							&& pressed) {
						headerView.getGlobalVisibleRect(rect);
						if (rect.contains((int) event.getX(),
								(int) event.getY())) {
							headerView.performClick();
							pressed = false;
							return true;
						}
					}

					pressed = false;
					return false;
				}
			});
			sectionList.setPinnedHeaderView(headerView);
			sectionList.setAdapter(adapter);

			sectionList.setOnItemClickListener(this);
			jobList.setVisibility(View.GONE);
		} else {
			adapter = new JobListAdapter();
			jobList.setAdapter(adapter);
			jobList.setOnItemClickListener(this);
			sectionList.setVisibility(View.GONE);
		}

		// Representative jobs are the initial rows and all jobs the pool for later toggling.
		adapter.updateJobs(result.representativeJobs, result.allJobs);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the request code used in onItemClick; when the event display is cancelled this
		// activity closes too.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(StringIds.activityTransparentStatus);
		final Rect rect = new Rect();
		final View panel = findViewById(ViewIds.contentPanel);
		// Close the activity when touching outside the content panel.
		getWindow().getDecorView().setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Each touch outside the panel's on-screen bounds finishes the activity; returning
				// false lets the event reach the views underneath.
				panel.getGlobalVisibleRect(rect);
				if (!rect.contains((int) event.getX(), (int) event.getY())) {
					finish();
				}
				return false;
			}
		});
		findViewById(ViewIds.closeButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Started after setContentView, since the task's error view and showJobs look up views
		// from that layout.
		new JobLoadTask(this, (LoadingErrorView) findViewById(ViewIds.loadingErrorView))
				.execute();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		Job job = (Job) parent.getAdapter().getItem(position);
		// Jobs without process results ignore taps.
		if (job.hasProcessResults()) {
			Intent intent = new Intent(this,
					TransparentEventDisplayActivity.class);
			intent.putExtras(EventDisplayFragment.createArguments(job));
			startActivityForResult(intent, 100);
		}
	}
}
