/*
 * Lists CalDAV calendar connections in sections named by their status (invalid, connected or
 * disconnected). It lets the user tick the connections to keep and change a calendar's access
 * mode. setItems seeds the checked set with every wrapper that reports connected, and it must run
 * before any row is bound or clicked, because that set is created there. findViews wires each new
 * row once, and bindItem fills it and stores the tags that the two click listeners read back: the
 * color bar carries its checkbox, and the checkbox carries the wrapper. Callers read the outcome
 * through getCheckedConnections.
 */
package app.ui.adapters;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ui.adapters.SectionIndexAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.resources.ViewIds;
import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.ConnectionWrapper;

public class CalDavCalendarAdapter extends SectionIndexAdapter implements View.OnClickListener {

  private static final Logger LOG = LoggerFactory
      .getLogger("tk.beldavio.ical.adapters.CalDavCalendarAdapter");
  private String              writeLabel;
  private String              readOnlyLabel;
  private String              sharedFormat;

  /** Connections whose checkbox is checked; initially the connected ones */
  private Set<ConnectionWrapper> checkedConnections;

  private String                 disconnectedText;
  private String                 invalidText;

  private String                 connectedText;

  /**
   * Shows the access-mode choice for the CalendarInfo that bindItem stored as the access text's
   * tag. bindItem attaches this listener only when the remote access level permits writing.
   */
  private View.OnClickListener accessModeClickListener = new View.OnClickListener() {

                                                     @Override
                                                     public void onClick(final View v) {
                                                       final CalendarInfo calendarInfo = (CalendarInfo) v
                                                           .getTag();

                                                       DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                                                         @Override
                                                         public void onClick(final DialogInterface dialog,
                                                             final int which) {

                                                           // Index 0 becomes READ_WRITE and any other index
                                                           // becomes READ_ONLY_FORCED. The same 0/1 convention
                                                           // picks the preselected entry when the dialog is
                                                           // opened below.
                                                           calendarInfo.setAccessMode(which == 0 ? CalendarInfo.ACCESS_MODE.READ_WRITE
                                                               : CalendarInfo.ACCESS_MODE.READ_ONLY_FORCED);
                                                           dialog.dismiss();
                                                           // The refresh makes bindItem redraw the label from
                                                           // the new access mode.
                                                           notifyDataSetChanged();
                                                         }
                                                       };

                                                       // Preselects entry 0 when the calendar can currently
                                                       // write, otherwise entry 1.
                                                       DialogFactory.showChoiceDialog(v.getContext(), onClickListener,
                                                           calendarInfo.getAccessMode().isCanWrite() ? 0 : 1);
                                                     }
                                                   };

  /**
   * Resolves all status and access labels once. sharedFormat already has the remote principal
   * filled in, so bindItem only shows it or appends to it.
   */
  public CalDavCalendarAdapter(final String remotePrincipal, final Resources resources) {

    super(LayoutIds.caldav_calendar_item);

    connectedText = resources.getString(ResourceIds.status_connected);
    disconnectedText = resources.getString(ResourceIds.status_disconnected);
    invalidText = resources.getString(ResourceIds.status_invalid);
    sharedFormat = resources.getString(ResourceIds.calendar_principal, remotePrincipal);
    readOnlyLabel = resources.getString(ResourceIds.access_read_only);
    writeLabel = resources.getString(ResourceIds.access_read_write);

  }

  @Override
  public void setItems(List items) {
    // A fresh set is made on every call, so earlier ticks are dropped whenever the list is
    // replaced. Only wrappers reporting connected start out checked.
    checkedConnections = new HashSet<>();

    // This is an unchecked cast: items must hold ConnectionWrapper elements, or the loop throws
    // ClassCastException.
    for (ConnectionWrapper connectionWrapper : (List<ConnectionWrapper>) items) {
      if (connectionWrapper.isConnected()) {
        this.checkedConnections.add(connectionWrapper);
      }
    }
    super.setItems(items);
  }

  @Override
  public void onClick(final View v) {

    // The click comes from a row's color bar. Its tag is that row's CheckBox (set in bindItem),
    // and the checkbox's tag is the wrapper, so the toggle reaches the connection currently bound
    // to the row.
    final CheckBox checkBox = (CheckBox) v.getTag();
    ConnectionWrapper w = (ConnectionWrapper) checkBox.getTag();

    // The checkbox is flipped by hand and the set is updated to match. bindItem later restores
    // each box from the set, which keeps recycled rows consistent.
    checkBox.setChecked(!checkBox.isChecked());

    if (checkBox.isChecked()) {
      checkedConnections.add(w);
    } else {
      checkedConnections.remove(w);
    }
  }

  /**
   * Fills one row. Errors while drawing the calendar part are logged and swallowed by the outer
   * try, so the status, section and checkbox binding further down still runs.
   */
  public void bindItem(final ConnectionWrapper connectionWrapper, final int childPosition,
                       final CalendarViewHolder viewHolder, final boolean showSection) {

    try {
      viewHolder.getTitleText().setText(connectionWrapper.getCalendarInfo().getDisplayName());

      // A calendar that is not shared shows only the principal line. A shared one appends the
      // sharer's mailto address, or "-" when that address is empty.
      if (!connectionWrapper.getCalendarInfo().isShared()) {
        viewHolder.getSharedByText().setText(HtmlUtils.fromHtml(sharedFormat));
      } else {

        String remotePrincipal = !TextUtils.isEmpty(connectionWrapper.getCalendarInfo().getMailTo())
            ? connectionWrapper.getCalendarInfo().getMailTo()
            : "-";
        String sharedHTML = sharedFormat + " "
            + viewHolder.getStatusRow().getResources().getString(ResourceIds.calendar_shared_by, remotePrincipal);
        viewHolder.getSharedByText().setText(HtmlUtils.fromHtml(sharedHTML));
      }

      // The label follows the calendar's own access mode. It is underlined and clickable only when
      // the remote access level allows writing; otherwise the listener is cleared, so a recycled
      // row does not keep a stale one.
      String accessText = connectionWrapper.getCalendarInfo().getAccessMode().isCanWrite() ? writeLabel
          : readOnlyLabel;

      if (connectionWrapper.getRemoteAccessLevel().isCanWrite()) {
        viewHolder.getAccessText().setOnClickListener(accessModeClickListener);
        accessText = "<u>" + accessText + "</u>";
      } else {
        viewHolder.getAccessText().setOnClickListener(null);
      }
      viewHolder.getAccessText().setText(HtmlUtils.fromHtml(accessText));

      // The access-mode listener reads this tag to know which calendar to change.
      viewHolder.getAccessText().setTag(connectionWrapper.getCalendarInfo());

      // A color string that Color.parseColor rejects hides the status row, just like a missing
      // color. INVISIBLE keeps the row's space in the layout.
      if (!TextUtils.isEmpty(connectionWrapper.getCalendarInfo().getColor())) {

        try {

          viewHolder.getStatusRow()
                    .setBackgroundColor(Color.parseColor(connectionWrapper.getCalendarInfo().getColor()));
          viewHolder.getStatusRow().setVisibility(View.VISIBLE);
        } catch (Exception e) {
          viewHolder.getStatusRow().setVisibility(View.INVISIBLE);
        }
      } else {
        viewHolder.getStatusRow().setVisibility(View.INVISIBLE);
      }
    } catch (Exception e) {
      LOG.error("Failed printing caldavadapter.", e);
    }

    // showSection switches the status text and the connection row together, so both appear only on
    // rows that start a section.
    viewHolder.getStatusText().setVisibility(showSection ? View.VISIBLE : View.GONE);
    viewHolder.getConnectionRow().setVisibility(!showSection ? View.GONE : View.VISIBLE);

    if (showSection) {
      viewHolder.getStatusText().setText(getStatusText(connectionWrapper));
    }
    // These two tags form the chain that onClick follows from color bar to checkbox to wrapper.
    // The checkbox is re-checked from checkedConnections because a recycled row may still show
    // another item's state.
    viewHolder.getColorBar().setTag(viewHolder.getCheckBox());
    viewHolder.getCheckBox().setTag(connectionWrapper);
    viewHolder.getCheckBox().setChecked(checkedConnections.contains(connectionWrapper));
  }

  /**
   * Invalid takes precedence over the connection flag, so an invalid wrapper never reports
   * connected or disconnected. This text also serves as the section name.
   */
  protected String getStatusText(final ConnectionWrapper connectionWrapper) {
    if (!connectionWrapper.isValid()) {
      return invalidText;
    }

    return connectionWrapper.isConnected() ? connectedText : disconnectedText;
  }

  /**
   * Called once per inflated row. Only the color bar is wired to onClick here, so tapping the bar
   * is what updates checkedConnections.
   */
  public void findViews(final View v, final CalendarViewHolder viewHolder) {
    viewHolder.setColorBar(v.findViewById(ViewIds.caldav_color_bar));
    viewHolder.setTitleText((TextView) v.findViewById(ViewIds.caldav_title));
    viewHolder.setSharedByText((TextView) v.findViewById(ViewIds.caldav_shared_by));
    viewHolder.setAccessText((TextView) v.findViewById(ViewIds.caldav_access));
    viewHolder.setStatusRow(v.findViewById(ViewIds.caldav_status_row));
    viewHolder.setStatusText((TextView) v.findViewById(ViewIds.caldav_status));
    viewHolder.setConnectionRow(v.findViewById(ViewIds.caldav_connection_row));
    viewHolder.setCheckBox((CheckBox) v.findViewById(ViewIds.caldav_checkbox));

    viewHolder.getColorBar().setOnClickListener(this);

  }

  /**
   * Sections reuse the status text, which groups rows into invalid, connected and disconnected.
   */
  @Override
  protected CharSequence getSectionName(final Object item) {
    return getStatusText((ConnectionWrapper) item);
  }

  /**
   * Returns the live set itself, so later clicks still change what the caller holds.
   */
  public Set<ConnectionWrapper> getCheckedConnections() {
    return checkedConnections;
  }

  /**
   * Per-row cache of views, so the findViewById lookups in findViews happen once per inflated row.
   */
  class CalendarViewHolder {

    private CheckBox checkBox;
    private View     colorBar;
    private TextView titleText;
    private TextView sharedByText;
    private TextView accessText;
    private View     statusRow;
    private TextView statusText;
    private View     connectionRow;

    /**
     * @param checkBox
     *          sets checkBox to checkBox
     */
    public void setCheckBox(final CheckBox checkBox) {
      this.checkBox = checkBox;
    }

    /**
     * @param titleText
     *          sets titleText to titleText
     */
    public void setTitleText(final TextView titleText) {
      this.titleText = titleText;
    }

    /**
     * @param statusText
     *          sets statusText to statusText
     */
    public void setStatusText(final TextView statusText) {
      this.statusText = statusText;
    }

    /**
     * @param connectionRow
     *          sets connectionRow to connectionRow
     */
    public void setConnectionRow(final View connectionRow) {
      this.connectionRow = connectionRow;
    }

    /**
     * @param colorBar
     *          sets colorBar to colorBar
     */
    public void setColorBar(final View colorBar) {
      this.colorBar = colorBar;
    }

    /**
     * @param sharedByText
     *          sets sharedByText to sharedByText
     */
    public void setSharedByText(final TextView sharedByText) {
      this.sharedByText = sharedByText;
    }

    /**
     * @param accessText
     *          sets accessText to accessText
     */
    public void setAccessText(final TextView accessText) {
      this.accessText = accessText;
    }

    /**
     * @param statusRow
     *          sets statusRow to statusRow
     */
    public void setStatusRow(final View statusRow) {
      this.statusRow = statusRow;
    }

    /**
     * @return the sharedByText
     */
    public TextView getSharedByText() {
      return sharedByText;
    }

    /**
     * @return the colorBar
     */
    public View getColorBar() {
      return colorBar;
    }

    /**
     * @return the accessText
     */
    public TextView getAccessText() {
      return accessText;
    }

    /**
     * @return the statusRow
     */
    public View getStatusRow() {
      return statusRow;
    }

    /**
     * @return the checkBox
     */
    public CheckBox getCheckBox() {
      return checkBox;
    }

    /**
     * @return the titleText
     */
    public TextView getTitleText() {
      return titleText;
    }

    /**
     * @return the statusText
     */
    public TextView getStatusText() {
      return statusText;
    }

    /**
     * @return the connectionRow
     */
    public View getConnectionRow() {
      return connectionRow;
    }
  }

  @Override
  public CalendarViewHolder createHolder() {
    return new CalendarViewHolder();
  }

  @Override
  public void initHolder(final View v, final Object unused) {
    // The holder arrives as Object from the base class and must be a CalendarViewHolder made by
    // createHolder.
    findViews(v, (CalendarViewHolder) unused);

  }

  @Override
  public void bindSectionItem(final Object item, final int absolutePosition, final Object unused,
                              final boolean isLastChild) {
    // The base class's isLastChild flag is passed on as showSection.
    bindItem((ConnectionWrapper) item, absolutePosition, (CalendarViewHolder) unused, isLastChild);

  }

}
