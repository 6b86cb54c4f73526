/*
 * Shows CalDAV sync schedules in sections titled by each schedule's summary (account, server and
 * autosync interval). It marks schedules whose calendar is selected and forwards edit and delete
 * taps to a ScheduleActionListener. Selections live in a map from account name to a set of ids.
 * addSelection and removeSelection maintain that map, and bindChild compares it against the id
 * SignalBroadcaster builds from the calendar's full URI. findViews attaches the shared listeners
 * once per row, and bindChild tags the buttons and header with the schedule so those listeners
 * know which schedule was tapped.
 */
package app.ui.adapters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ui.adapters.SectionIndexAdapter;
import app.ui2.AppConstants;
import app.resources.ViewIds;
import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.signal.SignalBroadcaster;
import app.support.HtmlUtils;
import app.support.ViewClickGuard;
import tk.beldavio.ical.model.caldav.CaldavScheduleInfo;
import tk.beldavio.ical.model.caldav.CalendarInfo;

public class CaldavScheduleAdapter extends SectionIndexAdapter {

  private ScheduleActionListener actionListener;

  /**
   * Raw map from account name to a Set of selected ids. An account can be present with an empty
   * set.
   */
  private Map                    selectedByAccount = new HashMap();

  private Resources              resources;

  public CaldavScheduleAdapter(final ScheduleActionListener actionListener, final Resources resources) {
    super(LayoutIds.caldav_schedule_item);

    this.actionListener = actionListener;
    this.resources = resources;

  }

  /**
   * With a null calendarId this only registers the account, and it refreshes only if the account
   * is new. With an id it refreshes only when the id was not already in the set, so repeated adds
   * cause no redraw.
   */
  public void addSelection(final String accountName, final String calendarId) {
    Set selection = (Set) selectedByAccount.get(accountName);

    if (selection == null) {
      selection = new HashSet();
      selectedByAccount.put(accountName, selection);

      if (calendarId == null) {
        notifyDataSetChanged();
      }
    }

    if (calendarId != null) {
      if (selection.add(calendarId)) {
        notifyDataSetChanged();
      }
    }
  }

  public void bindChild(final CaldavScheduleInfo caldavScheduleInfo, final int childPosition,
                        final ScheduleViewHolder viewHolder, final boolean showSection) {

    // All three tags point at this schedule. The section header shares editClickListener, so
    // tapping the header edits the schedule of the row that shows it.
    viewHolder.getEditButton().setTag(caldavScheduleInfo);
    viewHolder.getDeleteButton().setTag(caldavScheduleInfo);
    viewHolder.getSectionHeader().setTag(caldavScheduleInfo);

    if (showSection) {
      viewHolder.getSectionHeader().setVisibility(View.VISIBLE);

      // The header title is the section's name, which is the buildSubtitle text rendered as HTML.
      int section = getSectionForPosition(childPosition);

      viewHolder.getSectionTitle().setText(HtmlUtils.fromHtml(getSections()[section].toString()));
    } else {
      viewHolder.getSectionHeader().setVisibility(View.GONE);
    }

    CalendarInfo calendarInfo = caldavScheduleInfo.getCalendarInfo();
    // The title combines the calendar's display name with the read-write or read-only label from
    // its access mode.
    String beschreibung = resources.getString(ResourceIds.schedule_calendar, calendarInfo.getDisplayName(),
        resources.getString(calendarInfo.getAccessMode().isCanWrite() ? ResourceIds.access_read_write
            : ResourceIds.access_read_only));

    viewHolder.getTitleText().setText(HtmlUtils.fromHtml(beschreibung));

    // Without a job, the last-run text stays "-" and the status badge is hidden. With a job, it
    // shows the start time in the app's date format, and the badge takes the job's status color as
    // a background resource.
    String statusText = "-";

    if (caldavScheduleInfo.getJob() != null) {
      long startedAt = caldavScheduleInfo.getJob().getStartedAt();
      statusText = AppConstants.dateTimeFormat.format(new Date(startedAt));
      viewHolder.getStatusBadge().setBackgroundResource(caldavScheduleInfo.getJob().getStatusColor());
      viewHolder.getStatusBadge().setVisibility(View.VISIBLE);
    } else {
      viewHolder.getStatusBadge().setVisibility(View.GONE);
    }

    viewHolder.getDetailText().setText(HtmlUtils.fromHtml(resources.getString(ResourceIds.schedule_last_run, statusText)));
    // Only ids equal to SignalBroadcaster.buildChapterId of the calendar's full URI light the
    // marker, so a selection must be added in that form to show.
    Set selection = (Set) selectedByAccount.get(caldavScheduleInfo.getAccountName());

    if ((selection != null)
        && (selection.contains(SignalBroadcaster.buildChapterId(caldavScheduleInfo.getCalendarInfo()
                                                                                  .getFullUri())))) {
      viewHolder.getSelectedMarker().setVisibility(View.VISIBLE);
    } else {
      viewHolder.getSelectedMarker().setVisibility(View.GONE);
    }

  }

  /**
   * Builds the summary that serves as the section name, from the account name, the shortened
   * server and the autosync text.
   */
  protected CharSequence buildSubtitle(final CaldavScheduleInfo caldavScheduleInfo) {

    CalendarInfo calendarInfo = caldavScheduleInfo.getCalendarInfo();
    String intervalString;
    if (caldavScheduleInfo.isAutosync()) {
      long interval = caldavScheduleInfo.getInterval();
      // A zero interval is read as the default of 2 hours, which is 7,200,000 ms.
      if (interval == 0) {
        interval = 2 * 60 * 60 * 1000;
      }

      interval = (interval / 1000);
      String readableInterval;

      // The interval is cut to whole seconds and shown in hours when it divides evenly by 3600,
      // otherwise in whole minutes. For example, 7,200,000 ms gives 7200 s and "2" hours, while
      // 5,400,000 ms gives 5400 s and "90" minutes.
      if ((interval % 3600) == 0) {
        readableInterval = resources.getString(ResourceIds.interval_hours, (int) interval / 3600);
      } else {
        readableInterval = resources.getString(ResourceIds.interval_minutes, (int) interval / 60);
      }

      intervalString = resources.getString(ResourceIds.autosync_interval, readableInterval);
    } else {
      intervalString = resources.getString(ResourceIds.autosync_off);
    }

    String server = calendarInfo.getBaseUri();

    if (calendarInfo.getBaseUri() == null) {
      server = "invaliduri";
    } else {
      server = server.replaceAll("http.*?//", "").replaceAll("/$", "");
    }

    // An empty schedule name falls back to the calendar's username.
    String accountName = TextUtils.isEmpty(caldavScheduleInfo.getName()) ? calendarInfo
        .getUsername() : caldavScheduleInfo.getName();

    return resources.getString(ResourceIds.schedule_summary, accountName, server, intervalString);
  }

  /**
   * Called once per inflated row. Both buttons and the section header get the shared listeners,
   * which find their schedule from the tags set in bindChild.
   */
  public void findViews(final View view, final ScheduleViewHolder unused) {

    unused.setSectionHeader(view.findViewById(ViewIds.schedule_section_header));
    unused.setSectionTitle((TextView) view.findViewById(ViewIds.schedule_section_title));

    unused.setEditButton(view.findViewById(ViewIds.schedule_edit));
    unused.setDeleteButton(view.findViewById(ViewIds.schedule_delete));

    unused.setTitleText((TextView) view.findViewById(ViewIds.schedule_title));
    unused.setDetailText((TextView) view.findViewById(ViewIds.schedule_detail));
    unused.setStatusBadge(view.findViewById(ViewIds.schedule_status_badge));
    unused.setSelectedMarker(view.findViewById(ViewIds.schedule_selected_marker));

    unused.getEditButton().setOnClickListener(editClickListener);
    unused.getDeleteButton().setOnClickListener(deleteClickListener);
    unused.getSectionHeader().setOnClickListener(editClickListener);

  }

  /**
   * Debounces the tapped view, then hands the schedule from its tag to onEdit.
   */
  private View.OnClickListener editClickListener = new View.OnClickListener() {

                                              @Override
                                              public void onClick(final View v) {
                                                ViewClickGuard.debounceClick(v);
                                                CaldavScheduleInfo schedule = (CaldavScheduleInfo) v.getTag();

                                                actionListener.onEdit(schedule);
                                              }
                                            };

  /**
   * Follows the same pattern for deletion, calling onDelete.
   */
  private View.OnClickListener deleteClickListener = new View.OnClickListener() {

                                                @Override
                                                public void onClick(final View v) {
                                                  ViewClickGuard.debounceClick(v);
                                                  CaldavScheduleInfo schedule = (CaldavScheduleInfo) v.getTag();

                                                  actionListener.onDelete(schedule);
                                                }
                                              };

  /**
   * A null calendarName forgets the whole account. Otherwise one id is removed if the account has
   * a set. Unlike addSelection, this always refreshes, even when nothing changed.
   */
  public void removeSelection(final String accountName, final String calendarName) {
    Set selection = (Set) selectedByAccount.get(accountName);

    if (calendarName != null) {
      if (selection != null) {
        selection.remove(calendarName);
      }
    } else {
      selectedByAccount.remove(accountName);
    }

    notifyDataSetChanged();
  }

  @Override
  public void initHolder(final View view, final Object viewHolder) {
    findViews(view, (ScheduleViewHolder) viewHolder);
  }

  /**
   * Redraws a section header view with the section's name. Any exception, such as a missing title
   * view or an index outside getSections, is caught and nothing is drawn.
   */
  @Override
  public void updateSectionHeader(final View view, final int sectionIndex, final int position) {
    try {
      TextView sectionHeader = (TextView) view.findViewById(ViewIds.schedule_section_title);
      sectionHeader.setText(HtmlUtils.fromHtml(getSections()[sectionIndex].toString()));
    } catch (Exception e) {
    }
  }

  /**
   * Row view cache filled by findViews and read by bindChild.
   */
  class ScheduleViewHolder {

    private View     sectionHeader;
    private TextView sectionTitle;
    private View     editButton;
    private View     deleteButton;

    private TextView titleText;
    private TextView detailText;
    private View     statusBadge;
    private View     selectedMarker;

    public View getSectionHeader() {
      return sectionHeader;
    }

    /**
     * @param sectionHeader
     *          sets sectionHeader to sectionHeader
     */
    public void setSectionHeader(final View sectionHeader) {
      this.sectionHeader = sectionHeader;
    }

    public View getDeleteButton() {
      return deleteButton;
    }

    /**
     * @param deleteButton
     *          sets deleteButton to deleteButton
     */
    public void setDeleteButton(final View deleteButton) {
      this.deleteButton = deleteButton;
    }

    public View getEditButton() {
      return editButton;
    }

    /**
     * @param editButton
     *          sets editButton to editButton
     */
    public void setEditButton(final View editButton) {
      this.editButton = editButton;
    }

    public TextView getSectionTitle() {
      return sectionTitle;
    }

    /**
     * @param sectionTitle
     *          sets sectionTitle to sectionTitle
     */
    public void setSectionTitle(final TextView sectionTitle) {
      this.sectionTitle = sectionTitle;
    }

    public View getStatusBadge() {
      return statusBadge;
    }

    /**
     * @param statusBadge
     *          sets statusBadge to statusBadge
     */
    public void setStatusBadge(final View statusBadge) {
      this.statusBadge = statusBadge;
    }

    public TextView getDetailText() {
      return detailText;
    }

    /**
     * @param detailText
     *          sets detailText to detailText
     */
    public void setDetailText(final TextView detailText) {
      this.detailText = detailText;
    }

    public View getSelectedMarker() {
      return selectedMarker;
    }

    /**
     * @param selectedMarker
     *          sets selectedMarker to selectedMarker
     */
    public void setSelectedMarker(final View selectedMarker) {
      this.selectedMarker = selectedMarker;
    }

    public TextView getTitleText() {
      return titleText;
    }

    /**
     * @param titleText
     *          sets titleText to titleText
     */
    public void setTitleText(final TextView titleText) {
      this.titleText = titleText;
    }
  }

  @Override
  public void bindSectionItem(final Object item, final int absolutePosition, final Object unused,
                              final boolean isLastChild) {
    // The base class's isLastChild flag is passed on as showSection.
    bindChild((CaldavScheduleInfo) item, absolutePosition, (ScheduleViewHolder) unused, isLastChild);
  }

  /**
   * Schedules with identical summaries share one section.
   */
  @Override
  protected CharSequence getSectionName(final Object item) {
    return buildSubtitle((CaldavScheduleInfo) item);
  }

  @Override
  public ScheduleViewHolder createHolder() {
    return new ScheduleViewHolder();
  }

  /**
   * Receives the schedule tagged on the tapped edit button, section header or delete button.
   */
  public interface ScheduleActionListener {

    void onEdit(CaldavScheduleInfo caldavScheduleInfo);

    void onDelete(CaldavScheduleInfo caldavScheduleInfo);

  }

}
