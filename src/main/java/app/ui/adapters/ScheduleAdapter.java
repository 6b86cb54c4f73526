/*
 * Shows sync schedules as rows. Each row is a stack of text lines built fresh on every bind, plus
 * a status bar coloured by the last job and a check mark for selected rows. The base class creates
 * a ScheduleViewHolder2 through createHolder, fills it through initHolder and findViews, and
 * routes each item through bindView and bindSchedule to fillDetails. Selection is kept as a set of
 * schedule ids, so the check marks survive view recycling. select and unselect redraw the list
 * only when that set actually changes.
 */
package app.ui.adapters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.ui2.AppConstants;
import app.resources.DimenIds;
import app.res.ids.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.HtmlUtils;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.ical.views.MultiTextView;
import ui.adapters.LayoutInflatingAdapter;

public class ScheduleAdapter extends LayoutInflatingAdapter {
	public class ScheduleViewHolder2 {
		private MultiTextView detailsView;

		private View checkMark;

		private View statusBar;
	}

	/**
	 * Ids of schedules that show a check mark. Keyed by id rather than position, so selection
	 * stays with the schedule.
	 */
	private Set<Long>	selectedIds	= new HashSet<Long>();

	/**
	 * When true, the hint line is left out of collapsed rows.
	 */
	private boolean compactMode;

	public ScheduleAdapter() {
		this(false);
	}

	public ScheduleAdapter(boolean compact) {
		super(LayoutIds.item_schedule);
		this.compactMode = compact;
	}

	private void addLine(MultiTextView view, CharSequence text) {
		view.addText(LayoutIds.item_text_line, text);
	}

	@Override
	public void bindView(Object item, int position, Object viewHolder) {
		bindSchedule((Schedule) item, position, (ScheduleViewHolder2) viewHolder);
	}

	@Override
	public ScheduleViewHolder2 createHolder() {
		return new ScheduleViewHolder2();
	}

	/**
	 * Clears detailsView first, because holders are reused and addText only appends, so lines from
	 * an earlier schedule would otherwise pile up.
	 */
	public void fillDetails(Schedule item, int position, ScheduleViewHolder2 holder, boolean expanded) {
		Resources resources = holder.detailsView.getResources();
		holder.detailsView.removeAllViews();
		if (item.getLastJob() != null) {
			holder.statusBar.setVisibility(View.VISIBLE);
			holder.statusBar.setBackgroundResource(item.getLastJob().getStatusColor());
		} else {
			holder.statusBar.setVisibility(View.GONE);
		}
		// A name that is only whitespace is skipped, so no empty bold line is added.
		if (!TextUtils.isEmpty(item.getName()) && !TextUtils.isEmpty(item.getName().trim())) {
			addLine(holder.detailsView, HtmlUtils.fromHtml("<b>" + item.getName() + "</b>"));
		}
		String calendarName;
		if (item.getCalendar() != null) {
			calendarName = item.getCalendar().getDisplayName();
		} else {
			calendarName = resources.getString(StringIds.no_calendar);
		}
		// Transfers show source and destination calendars. Every other type shows one calendar
		// line, and a missing calendar falls back to the no_calendar text.
		if (item.getType() == Schedule.TYPE.TRANSFER) {
			String destinationName;
			if (item.getDestinationCalendar() != null) {
				destinationName = item.getDestinationCalendar().getDisplayName();
			} else {
				destinationName = resources.getString(StringIds.no_calendar);
			}
			addLine(holder.detailsView, HtmlUtils.fromHtml(resources.getString(StringIds.schedule_source_calendar, calendarName)));
			addLine(holder.detailsView, HtmlUtils.fromHtml(resources.getString(StringIds.schedule_destination_calendar, destinationName)));
		} else {
			addLine(holder.detailsView, HtmlUtils.fromHtml(resources.getString(StringIds.schedule_calendar, calendarName)));
		}
		// Only import and export schedules get a direction line followed by rows for their
		// credential adapter.
		if (item.getType() == Schedule.TYPE.IMPORT || item.getType() == Schedule.TYPE.EXPORT) {
			if (item.getType() == Schedule.TYPE.IMPORT) {
				addLine(holder.detailsView, HtmlUtils.fromHtml(resources.getString(StringIds.schedule_import)));
			} else {
				addLine(holder.detailsView, HtmlUtils.fromHtml(resources.getString(StringIds.schedule_export)));
			}
			DataSourceView.addCredentialRows(holder.detailsView.getResources().getDimensionPixelSize(DimenIds.line_icon_size), holder.detailsView, item.getAdapter(),
					LayoutIds.item_text_line);
		}
		// Collapsed rows add last and next sync times. A time of 0 is shown as "-" instead of
		// being formatted as a date.
		if (!expanded) {
			addLine(holder.detailsView,
					HtmlUtils.fromHtml(resources.getString(StringIds.schedule_last_sync, item.getLastSync() != 0 ? AppConstants.dateTimeFormat.format(new Date(item.getLastSync()))
							: "-")));
			addLine(holder.detailsView,
					HtmlUtils.fromHtml(resources.getString(StringIds.schedule_next_sync, item.getNextSync() != 0 ? AppConstants.dateTimeFormat.format(new Date(item.getNextSync()))
									: "-")));
			if (!compactMode) {
				addLine(holder.detailsView, HtmlUtils.fromHtml(resources.getString(StringIds.schedule_hint)));
			}
		}
		// Set on every bind so a recycled row does not keep the check mark of the schedule it
		// showed before.
		holder.checkMark.setVisibility((selectedIds.contains(Long.valueOf(item.getId()))) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void initHolder(View v, Object object) {
		findViews(v, (ScheduleViewHolder2) object);
	}

	/**
	 * Always passes expanded as false, so this path always includes the sync lines.
	 */
	public void bindSchedule(Schedule item, int position, ScheduleViewHolder2 holder) {
		fillDetails(item, position, holder, false);
	}

	public void findViews(View view, ScheduleViewHolder2 holder) {
		holder.detailsView = (MultiTextView) view.findViewById(ViewIds.schedule_details);
		holder.statusBar = view.findViewById(ViewIds.schedule_status);
		holder.checkMark = view.findViewById(ViewIds.schedule_selected);
	}

	/**
	 * add returns false for an id that is already selected, which skips a needless redraw.
	 */
	public void select(long id) {
		if (selectedIds.add(id)) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Redraws only if the id was actually selected.
	 */
	public void unselect(long id) {
		if (selectedIds.remove(id)) {
			notifyDataSetChanged();
		}
	}
}
