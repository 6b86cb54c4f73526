/*
 * Renders job history rows. Each row shows start and finish times in the app's date format, an
 * optional error message, an optional HTML report, a color bar from the job's status, and a
 * results row shown only when the job has process results. findViews caches a row's views once in
 * a JobViewHolder, and bindJob fills them on each bind. Because rows are recycled, each visibility
 * is set in both directions, clearing state left by a previous job.
 */
package app.ui.adapters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import ui.adapters.LayoutInflatingAdapter;
import app.ui2.AppConstants;
import app.resources.ViewIds;
import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.support.HtmlUtils;
import tk.beldavio.ical.model.Job;

public class JobAdapter extends LayoutInflatingAdapter {

  public void bindJob(final Job job, final int pos, final JobViewHolder holder) {

    // Resources are taken from the row's own view, so bindJob needs no adapter state.
    final Resources resources = holder.getExceptionText().getResources();

    // An empty or null exception string hides the error line.
    if (TextUtils.isEmpty(job.getExceptionString())) {
      holder.getExceptionText().setVisibility(View.GONE);
    } else {
      holder.getExceptionText().setVisibility(View.VISIBLE);
      holder.getExceptionText().setText(HtmlUtils.fromHtml(resources.getString(ResourceIds.job_exception, job
          .getExceptionString())));
    }

    holder.getStartedText().setText(HtmlUtils.fromHtml(resources.getString(ResourceIds.job_started,
        AppConstants.dateTimeFormat.format(new Date(job.getStartedAt())))));
    holder.getFinishedText().setText(HtmlUtils.fromHtml(resources.getString(ResourceIds.job_finished,
        AppConstants.dateTimeFormat.format(new Date(job.getFinishedAt())))));
    // The visibility is set first, but the text is replaced only when a report exists, so a hidden
    // row may still hold an earlier job's report text.
    holder.getReportText().setVisibility(TextUtils.isEmpty(job.getReport()) ? View.GONE : View.VISIBLE);

    // getStatusColor is applied as a background resource id, not as a raw color value.
    holder.getStatusColorBar().setBackgroundResource(job.getStatusColor());

    if (!TextUtils.isEmpty(job.getReport())) {
      holder.getReportText().setText(HtmlUtils.fromHtml(job.getReport()));
    }

    // The results row depends only on hasProcessResults, independent of the report text.
    holder.getResultsRow().setVisibility(job.hasProcessResults() ? View.VISIBLE : View.GONE);

  }

  public void findViews(final View v, final JobViewHolder holder) {
    holder.setStartedText((TextView) v.findViewById(ViewIds.job_started_text));
    holder.setFinishedText((TextView) v.findViewById(ViewIds.job_finished_text));
    holder.setReportText((TextView) v.findViewById(ViewIds.job_report));
    holder.setExceptionText((TextView) v.findViewById(ViewIds.job_exception_text));
    holder.setStatusColorBar(v.findViewById(ViewIds.job_status_color));
    holder.setResultsRow(v.findViewById(ViewIds.job_results_row));
  }

  /**
   * Uses the job_item row layout. Items are supplied later through the base class.
   */
  public JobAdapter() {
    super(LayoutIds.job_item);
  }

  public class JobViewHolder {

    private TextView startedText;
    private TextView finishedText;
    private TextView reportText;
    private TextView exceptionText;
    private View     statusColorBar;
    private View     resultsRow;

    /**
     * @return the resultsRow
     */
    public View getResultsRow() {
      return resultsRow;
    }

    /**
     * @param resultsRow
     *          sets resultsRow to resultsRow
     */
    public void setResultsRow(final View resultsRow) {
      this.resultsRow = resultsRow;
    }

    /**
     * @return the statusColorBar
     */
    public View getStatusColorBar() {
      return statusColorBar;
    }

    /**
     * @param statusColorBar
     *          sets statusColorBar to statusColorBar
     */
    public void setStatusColorBar(final View statusColorBar) {
      this.statusColorBar = statusColorBar;
    }

    public TextView getExceptionText() {
      return exceptionText;
    }

    /**
     * @param exceptionText
     *          sets exceptionText to exceptionText
     */
    public void setExceptionText(final TextView exceptionText) {
      this.exceptionText = exceptionText;
    }

    public TextView getStartedText() {
      return startedText;
    }

    /**
     * @param startedText
     *          sets startedText to startedText
     */
    public void setStartedText(final TextView startedText) {
      this.startedText = startedText;
    }

    public TextView getFinishedText() {
      return finishedText;
    }

    /**
     * @param finishedText
     *          sets finishedText to finishedText
     */
    public void setFinishedText(final TextView finishedText) {
      this.finishedText = finishedText;
    }

    public TextView getReportText() {
      return reportText;
    }

    /**
     * @param reportText
     *          sets reportText to reportText
     */
    public void setReportText(final TextView reportText) {
      this.reportText = reportText;
    }
  }

  /**
   * Base-class hook: the item must be a Job, and the holder must be one made by createHolder.
   */
  @Override
  public void bindView(final Object item, final int position, final Object holder) {
    bindJob((Job) item, position, (JobViewHolder) holder);

  }

  @Override
  public void initHolder(final View v, final Object holder) {
    findViews(v, (JobViewHolder) holder);

  }

  @Override
  public JobViewHolder createHolder() {
    return new JobViewHolder();
  }
}
