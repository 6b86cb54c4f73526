/*
 * Renders the results of a processing run. Results are StatusObjects grouped by ChildAwareAdapter
 * from a Multimap. Each row shows a background chosen by state, HTML content describing the
 * affected event or resource, count summaries of the alarm and attendee child statuses, and any
 * error text. findViews calls initPrinters, which sets resources and both printers once per
 * adapter. Binding relies on these, so initHolder must run before the first bind. For failed rows
 * with Long event and calendar ids, bindContent stores data in the delete and view buttons' tags,
 * and the shared listeners read those tags to confirm a delete or open the event. Child entries
 * found under the row's cached hash are added as changed instance dates.
 */
package app.ui.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;

import net.fortuna.ical4j.model.component.VEvent;

import intents.AppSettingsIntents;
import app.provider.proxy.AccountProvider;
import app.provider.proxy.BaseProvider;
import app.resources.ColorIds;
import app.res.ids.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.CalendarTools;
import app.support.CalendarUris;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.VEventTools;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.model.models.printers.CEventPrinter;
import tk.beldavio.ical.model.models.printers.PrettyPrinter;
import tk.beldavio.ical.model.models.printers.RawValuePrinter;
import tk.beldavio.ical.model.models.printers.VEventPrinter;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;

public class StatusAdapter extends ChildAwareAdapter {
	public class StatusViewHolder {
		protected TextView	contentView;

		protected View		deleteButton;

		protected TextView	errorView;

		protected TextView	primarySummary;

		protected TextView	secondarySummary;

		protected View		statusBackground;

		protected View		viewButton;
	}

	/**
	 * Created in initPrinters with maxLength. Renders VEvent content in bindContent.
	 */
	protected VEventPrinter vEventPrinter;

	/**
	 * Created in initPrinters. Renders event ContentValues in bindContent.
	 */
	protected CEventPrinter eventPrinter;

	protected Resources	resources;

	/**
	 * Passed to both printers. The constructor with a layout id leaves it at 50. A value of 0
	 * makes the content and error text selectable in findViews.
	 */
	private int			maxLength	= 50;

	/**
	 * One listener is shared by every row, and the row's ContentValues reach it through the view
	 * tag.
	 */
	private final View.OnClickListener	deleteListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onDeleteClick(v);
		}
	};

	/**
	 * Shared across rows like deleteListener. The event id arrives through the view tag.
	 */
	private final View.OnClickListener	viewListener	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onViewClick(v);
		}
	};

	public StatusAdapter(Multimap statusObjects) {
		super(statusObjects, LayoutIds.item_status, true);
		this.maxLength = 50;
	}

	public StatusAdapter(Multimap statusObjects, int maxLength) {
		super(statusObjects, LayoutIds.item_status, true);
		this.maxLength = maxLength;
	}

	public StatusAdapter(Multimap statusObjects, int layoutId, boolean groupByParent) {
		super(statusObjects, layoutId, groupByParent);
	}

	/**
	 * Parts appear in a fixed order: failed, deleted, inserted, skipped, updated, saved. Zero
	 * counts are dropped. For example, failed=2 and inserted=3 gives "2 <failed text>, 3 <inserted
	 * text>", and all zeros give an empty string.
	 */
	private String formatCounts(int failed, int deleted, int inserted, int skipped, int updated, int saved) {
		List<String> summaries = new ArrayList<String>();
		if (failed != 0)
			summaries.add(failed + " " + resources.getString(StringIds.count_failed));
		if (deleted != 0)
			summaries.add(deleted + " " + resources.getString(StringIds.count_deleted));
		if (inserted != 0)
			summaries.add(inserted + " " + resources.getString(StringIds.count_inserted));
		if (skipped != 0)
			summaries.add(skipped + " " + resources.getString(StringIds.count_skipped));
		if (updated != 0)
			summaries.add(updated + " " + resources.getString(StringIds.count_updated));
		if (saved != 0)
			summaries.add(saved + " " + resources.getString(StringIds.count_saved));

		return (summaries.size() == 0) ? "" : Joiner.on(", ").join(summaries);
	}

	/**
	 * State comes before operation. FAILED and QUITE_FAILED count as failed, and SKIPPED counts as
	 * skipped whatever the operation. Only the remaining objects are sorted by operation, and an
	 * operation outside the four listed adds nothing. Each object adds its getCount, not 1.
	 */
	private String summarize(List<StatusObject>  alarms) {
		int deleted = 0, saved = 0, inserted = 0, updated = 0, skipped = 0, failed = 0;
		for (StatusObject alarm : alarms) {
			if (alarm.getState() == ProcessListener.STATE.FAILED || alarm.getState() == ProcessListener.STATE.QUITE_FAILED) {
				failed += alarm.getCount();
			} else if (alarm.getState() == ProcessListener.STATE.SKIPPED) {
				skipped += alarm.getCount();
			} else if (alarm.getOperation() == ProcessListener.OPERATION.INSERT) {
				inserted += alarm.getCount();
			} else if (alarm.getOperation() == ProcessListener.OPERATION.UPDATE) {
				updated += alarm.getCount();
			} else if (alarm.getOperation() == ProcessListener.OPERATION.DELETE) {
				deleted += alarm.getCount();
			} else if (alarm.getOperation() == ProcessListener.OPERATION.SAVE) {
				saved += alarm.getCount();
			}
		}
		return formatCounts(failed, deleted, inserted, skipped, updated, saved);
	}

	private boolean hasAnyFailure(Iterable<StatusObject> iterable) {
		if (iterable == null)
			return false;

		for (StatusObject status : iterable) {
			if (isFailedState(status.getState())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any state other than SKIPPED or SUCCESS counts as failed, including a null state.
	 */
	private boolean isFailedState(ProcessListener.STATE state) {
		return state != ProcessListener.STATE.SKIPPED && state != ProcessListener.STATE.SUCCESS;
	}

	/**
	 * Returns early once eventPrinter exists, so resources and both printers are set once and
	 * together, on the first holder.
	 */
	private void initPrinters(Context context) {
		if (eventPrinter != null) {
			return;
		}
		resources = context.getResources();
		eventPrinter = new CEventPrinter(maxLength, context.getResources());
		vEventPrinter = new VEventPrinter(maxLength, context.getResources());
	}

	/**
	 * Alarms with a count of 0 or less are dropped before summarizing. If none are left, the view
	 * stays visible with empty text. Null alarms hide it.
	 */
	private void bindPrimarySummary(StatusObject item, StatusViewHolder viewHolder) {
		if (item.getAlarms() != null) {
			List<StatusObject> filtered = new ArrayList<StatusObject>(item.getAlarms().size());
			for (StatusObject dateStatus : (List<StatusObject>) item.getAlarms()) {
				if (dateStatus.getCount() > 0) {
					filtered.add(dateStatus);
				}
			}
			viewHolder.primarySummary.setText(summarize(filtered));
			viewHolder.primarySummary.setVisibility(View.VISIBLE);
		} else {
			viewHolder.primarySummary.setVisibility(View.GONE);
		}
	}

	/**
	 * Same as bindPrimarySummary but for attendee statuses, written into the secondary summary
	 * view.
	 */
	private void bindSecondarySummary(StatusObject item, StatusViewHolder viewHolder) {
		if (item.getAttendees() != null) {
			List<StatusObject> filtered = new ArrayList<StatusObject>(item.getAttendees().size());
			for (StatusObject attendeeStatus : (List<StatusObject>) item.getAttendees()) {
				if (attendeeStatus.getCount() > 0) {
					filtered.add(attendeeStatus);
				}
			}
			viewHolder.secondarySummary.setText(summarize(filtered));
			viewHolder.secondarySummary.setVisibility(View.VISIBLE);
		} else {
			viewHolder.secondarySummary.setVisibility(View.GONE);
		}
	}

	/**
	 * The heading comes from the state's string for SKIPPED rows, otherwise from the operation. A
	 * resource id of 0 means no heading.
	 */
	private void bindContent(int position, StatusObject item, StatusViewHolder viewHolder) {
		StringBuilder builder = new StringBuilder();
		int beginningLength;
		int failedResourceId = 0;
		if (item.getState() == ProcessListener.STATE.SKIPPED) {
			failedResourceId = item.getState().getStringRes(item.getDirection());
		} else if (item.getOperation() != null) {
			failedResourceId = item.getOperation().getStringRes(item.getDirection());
		}
		if (failedResourceId != 0) {
			builder.append("<u><b>" + resources.getString(failedResourceId) + "</b></u><br>");
		}
		// Records the length after the heading, so the later check can tell whether any body text
		// was added.
		beginningLength = builder.length();
		final StatusContent content = item.getContent();
		ContentValues values = content.getValues();
		// Hidden first because holders are reused. They are shown again only for a failed row
		// whose ids pass the checks below.
		if (viewHolder.deleteButton != null) {
			viewHolder.deleteButton.setVisibility(View.GONE);
			viewHolder.viewButton.setVisibility(View.GONE);
		}
		// Only one content source is printed, checked in this order: values, event, href,
		// exception.
		if (values != null) {
			eventPrinter.append(builder, values);
			// Buttons appear only for FAILED or QUITE_FAILED rows whose _ID and CALENDAR_ID are
			// both Long. Any exception leaves them hidden.
			if (viewHolder.deleteButton != null && (item.getState() == ProcessListener.STATE.QUITE_FAILED || item.getState() == ProcessListener.STATE.FAILED))
				try {
					Object id = values.get(Event._ID);
					Object calendarId = values.get(Event.CALENDAR_ID);

					if ((id instanceof Long) && (calendarId instanceof Long)) {
						viewHolder.deleteButton.setVisibility(View.VISIBLE);
						viewHolder.deleteButton.setTag(values);
						viewHolder.viewButton.setVisibility(View.VISIBLE);
						viewHolder.viewButton.setTag(id);
					}
				} catch (Exception e) {
				}
		} else if (content.getEvent() != null) {
			vEventPrinter.append(builder, (VEvent) content.getEvent());
		} else if (content.getHref() != null) {
			RawValuePrinter.append(builder, content);
		} else if (content.getException() != null) {
			builder.append(ExceptionToString.getErrorMessage(content.getException(), viewHolder.contentView.getContext()));
		}
		// Dates of the item's child entries, if there are any
		int childKey = getCachedHash(position, item);
		if (hasItems(childKey)) {
			appendDates(getItems(childKey), builder);
		}
		// With no body and no exception, the count becomes the body. For example, a heading
		// followed by "5".
		if (beginningLength == builder.length() && item.getException() == null) {
			builder.append(item.getCount());
		}
		if (builder.length() == 0) {
			viewHolder.contentView.setVisibility(View.GONE);
		} else {
			viewHolder.contentView.setText(HtmlUtils.fromHtml(builder.toString()));
			viewHolder.contentView.setVisibility(View.VISIBLE);
		}
		// Rows with an href open it when tapped. Other rows clear the listener so a reused view
		// does not keep one, and stay clickable only if their text is selectable.
		if (content.getHref() != null) {
			final StatusViewHolder holder = viewHolder;
			viewHolder.contentView.requestFocus();
			viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRawDetails(holder, content, v);
				}
			});
		} else {
			viewHolder.contentView.setOnClickListener(null);
			viewHolder.contentView.setClickable(viewHolder.contentView.isTextSelectable());
		}
	}

	/**
	 * Wraps the exception message in the error_message format, adds a detail line from
	 * RawValuePrinter, and renders the result as HTML.
	 */
	private void bindError(StatusObject item, StatusViewHolder viewHolder) {
		if (item.getException() != null) {
			viewHolder.errorView.setVisibility(View.VISIBLE);
			Context context = viewHolder.errorView.getContext();
			StringBuilder exceptionMessage = new StringBuilder(context.getString(StringIds.error_message,
					ExceptionToString.getErrorMessage(item.getException(), context)));
			RawValuePrinter.appendExceptionLine(exceptionMessage, item.getContent(), item.getException());
			viewHolder.errorView.setText(HtmlUtils.fromHtml(exceptionMessage.toString()));
		} else {
			viewHolder.errorView.setVisibility(View.GONE);
		}
	}

	private boolean hasAnyFailedItem(Iterable<StatusObject> iterable) {
		if (iterable == null)
			return false;

		for (StatusObject statusObject : iterable) {
			if (isFailedState(statusObject.getState())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The row's own failure wins. Otherwise any failed alarm or attendee child marks it as partly
	 * failed, and only a row with no failures at all gets the success colour.
	 */
	private void bindBackground(StatusObject item, StatusViewHolder viewHolder) {
		int gradient = 0;
		if (isFailedState(item.getState())) {
			gradient = ColorIds.status_failed;
		} else if (hasAnyFailedItem(item.getAlarms()) || hasAnyFailure(item.getAttendees())) {
			gradient = ColorIds.status_partly_failed;
		} else {
			gradient = ColorIds.status_success;
		}
		viewHolder.statusBackground.setBackgroundResource(gradient);
	}

	/**
	 * Deletes the single event URI built from the id and reports how many rows the provider
	 * removed.
	 */
	private static void deleteEvent(final AndroidCalendar calendar, final Context context, final long id, final View v, DialogInterface dialog, int which) {
		// Local calendars are accessed through the account-bound provider
		int deleted = (calendar.isLocalCalendar() ? new AccountProvider(BaseProvider.forResolver(context), calendar)
				: BaseProvider.forResolver(context)).delete(CalendarUris.appendId(Event.CONTENT_URI, id), null, null);
		DialogFactory.showInfoText(context.getString(StringIds.events_deleted, Integer.valueOf(deleted)), v.getContext());
	}

	/**
	 * The tag holds ContentValues only when bindContent found Long ids on a failed row. If the
	 * calendar is no longer found, nothing happens. The confirm message is the event title, or
	 * empty if there is none, and deleteEvent runs from the dialog's listener.
	 */
	private static void onDeleteClick(final View v) {
		if (!(v.getTag() instanceof ContentValues)) {
			return;
		}
		final Context context = v.getContext();
		final ContentValues values = (ContentValues) v.getTag();
		final AndroidCalendar calendar = CalendarTools.findCalendarById(context, values.getAsLong(Event.CALENDAR_ID));
		if (calendar == null)
			return;

		final long id = values.getAsLong(Event._ID);
		Object summary = values.get(Event.TITLE);
		DialogFactory.showConfirmWithMessage(context, (summary != null) ? summary.toString() : "", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteEvent(calendar, context, id, v, dialog, which);
			}
		}, null);
	}

	/**
	 * The tag is the Long event id set in bindContent next to the delete tag.
	 */
	private static void onViewClick(final View v) {
		if (!(v.getTag() instanceof Long)) {
			return;
		}
		final Context context = v.getContext();
		CalendarUris.openEvent(context, (Long) v.getTag());
	}

	private static void showRawDetails(StatusViewHolder viewHolder, StatusContent content, View v) {
		AppSettingsIntents.openUrl(viewHolder.contentView.getContext(), content.getHref());
	}

	/**
	 * Writes a bold header, then comma-separated entries of the form original-time→start, with
	 * -end added when an end exists. Dates come from the VEvent's recurrence id and start and end,
	 * or else from the ORIGINAL_INSTANCE_TIME, DTSTART and DTEND values.
	 */
	private void appendDates(Collection<StatusObject> dateStatusItems, StringBuilder builder) {
		builder.append("<br><b>");
		builder.append(resources.getString(StringIds.changed_instances));
		builder.append("</b> ");
		boolean displayed = false;
		for (StatusObject dateItem : dateStatusItems) {
			try {
				if (displayed) {
					builder.append(", ");
				}
				StatusContent content = dateItem.getContent();
				// Date errors are swallowed here, so a partly written entry stays and still counts
				// as displayed for the next separator.
				try {
					if (content.getEvent() != null) {
						builder.append(PrettyPrinter.printDateToLocalTime(VEventTools.getDateMillis(((VEvent) content.getEvent()).getRecurrenceId())));
						builder.append("&#8594;");
						builder.append(PrettyPrinter.printDateToLocalTime(VEventTools.getDateMillis(((VEvent) content.getEvent()).getStartDate())));
						if (((VEvent) content.getEvent()).getEndDate() != null) {
							builder.append("-");
							builder.append(PrettyPrinter.printDateToLocalTime(VEventTools.getDateMillis(((VEvent) content.getEvent()).getEndDate())));
						}
					} else if (content.getValues() != null) {
						builder.append(PrettyPrinter.printDateToLocalTime(content.getValues().getAsLong(Event.ORIGINAL_INSTANCE_TIME)));
						builder.append("&#8594;");
						builder.append(PrettyPrinter.printDateToLocalTime(content.getValues().getAsLong(Event.DTSTART)));
						if (content.getValues().containsKey(Event.DTEND)) {
							builder.append("-");
							builder.append(PrettyPrinter.printDateToLocalTime(content.getValues().getAsLong(Event.DTEND)));
						}
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
				// Skips an item whose content lookup threw, leaving displayed unchanged.
				continue;
			}
			displayed = true;
		}
	}

	/**
	 * Each step sets the visibility of its own views, so a reused holder is fully reset for the
	 * new item.
	 */
	public void bindItem(StatusObject item, int position, StatusViewHolder viewHolder, boolean appendQuery) {
		bindBackground(item, viewHolder);
		bindContent(position, item, viewHolder);
		bindSecondarySummary(item, viewHolder);
		bindPrimarySummary(item, viewHolder);
		bindError(item, viewHolder);
	}

	@Override
	public StatusViewHolder createHolder() {
		return new StatusViewHolder();
	}

	/**
	 * initPrinters runs here because this is the first point with a Context. The view button's
	 * listener is attached only when the delete button exists, so the two are treated as present
	 * together.
	 */
	public void findViews(View view, StatusViewHolder holder) {
		initPrinters(view.getContext());
		holder.contentView = (TextView) view.findViewById(ViewIds.status_content);
		holder.primarySummary = (TextView) view.findViewById(ViewIds.status_primary_summary);
		holder.secondarySummary = (TextView) view.findViewById(ViewIds.status_secondary_summary);
		holder.errorView = (TextView) view.findViewById(ViewIds.status_error);
		holder.statusBackground = view.findViewById(ViewIds.status_background);
		holder.deleteButton = view.findViewById(ViewIds.status_delete);
		holder.viewButton = view.findViewById(ViewIds.status_view);
		if (holder.deleteButton != null) {
			holder.deleteButton.setOnClickListener(deleteListener);
			holder.viewButton.setOnClickListener(viewListener);
		}

		if (maxLength == 0) {
			holder.contentView.setTextIsSelectable(true);
			holder.errorView.setTextIsSelectable(true);
		}
	}

	@Override
	public void initHolder(View view, Object object) {
		findViews(view, (StatusViewHolder) object);
	}

	@Override
	public void bindSectionItem(Object item, int position, Object viewHolder, boolean appendQuery) {
		bindItem((StatusObject) item, position, (StatusViewHolder) viewHolder, appendQuery);
	}

	/**
	 * The key under which child items are looked up in bindContent. It comes from itemKey, which
	 * subclasses can override.
	 */
	@Override
	protected int computeHash(Object item) {
		return itemKey((StatusObject) item);
	}

	protected int itemKey(StatusObject item) {
		return item.hashCode();
	}
}
