/*
 * Lists saved credential profiles, showing each one's name and a summary built by
 * DataSourceView.describe. It reports select, rename and delete actions to a
 * FavoriteActionListener. The editable flag, fixed at construction, decides in findViews whether
 * the delete button is shown and whether the delete button and name text are clickable. One
 * onClick handler serves every wired view: it reads the FavoriteViewHolder from the clicked view's
 * tag and branches on the view's id.
 */
package app.ui.adapters;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import ui.adapters.LayoutInflatingAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.resources.ViewIds;
import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.ViewClickGuard;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.views.DataSourceView;

public class FavoriteAdapter extends LayoutInflatingAdapter implements View.OnClickListener {

  private static final Logger LOG      = LoggerFactory.getLogger("tk.beldavio.ical.adapters.FavoriteAdapter");
  private FavoriteActionListener listener;
  private boolean                editable = false;

  public FavoriteAdapter(final List<CredentialInputAdapter> items,
                         final FavoriteActionListener listener, final boolean editable) {
    super(items, LayoutIds.favorite_item);

    this.listener = listener;
    this.editable = editable;

  }

  /**
   * Fills one row and stores the item in the holder, which onClick reads back to know which
   * profile was tapped.
   */
  public void bindItem(final CredentialInputAdapter item, final int position,
                       final FavoriteViewHolder viewHolder) {

    Resources resources = viewHolder.getSummaryText().getResources();

    SpannableStringBuilder description = DataSourceView.describe(viewHolder.getSummaryText(), item);

    // Compressed profiles get an extra marker appended after the description.
    if (item.isCompressionEnabled()) {
      description.append(HtmlUtils.fromHtml(resources.getString(ResourceIds.favorite_compressed)));
    }

    // The summary always ends with a newline followed by a space.
    description.append("\n ");
    viewHolder.getSummaryText().setText(description);

    // Tags are set only in editable mode, matching findViews, which wires the delete button and
    // name text only then.
    if (editable) {
      viewHolder.getDeleteButton().setTag(viewHolder);
      viewHolder.getNameText().setTag(viewHolder);
    }
    viewHolder.setAdapter(item);

    LOG.info("Profilename: [{}]", item.getProfileName());
    // An empty or null profile name shows the unnamed label; otherwise the name is put into the
    // named format.
    if (TextUtils.isEmpty(item.getProfileName())) {
      viewHolder.getNameText().setText(HtmlUtils.fromHtml(resources.getString(ResourceIds.favorite_unnamed)));
    } else {
      viewHolder.getNameText().setText(HtmlUtils
          .fromHtml(resources.getString(ResourceIds.favorite_named, item.getProfileName())));
    }
  }

  /**
   * The root view is always clickable. In non-editable mode the delete button is hidden and the
   * name text gets no listener, so only the root reaches onClick.
   */
  public void findViews(final View rootView, final FavoriteViewHolder holder) {
    holder.setNameText((TextView) rootView.findViewById(ViewIds.favorite_name_text));
    holder.setSummaryText((TextView) rootView.findViewById(ViewIds.favorite_summary));
    rootView.setOnClickListener(this);
    holder.setDeleteButton(rootView.findViewById(ViewIds.favorite_delete));
    if (!editable) {
      holder.getDeleteButton().setVisibility(View.GONE);
    } else {
      holder.getDeleteButton().setOnClickListener(this);
      holder.getNameText().setOnClickListener(this);
    }

  }

  /**
   * Every wired view must carry a FavoriteViewHolder as its tag, and the view's id decides the
   * action.
   */
  @Override
  public void onClick(final View v) {
    ViewClickGuard.debounceClick(v);
    FavoriteViewHolder holder = (FavoriteViewHolder) v.getTag();
    CredentialInputAdapter credentials = (CredentialInputAdapter) holder.getAdapter();

    // Delete asks for confirmation first, and the listener receives this adapter as sender.
    if (v.getId() == ViewIds.favorite_delete) {

      DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          listener.onDelete(credentials, FavoriteAdapter.this);

        }
      };

      DialogFactory.showConfirmWithMessage(v.getContext(), credentials.getProfileName(), callback,
          null);
    } else if (v.getId() == ViewIds.favorite_name_text) {
      // Rename uses an input dialog that refuses empty text. On confirm it stores the new name on
      // the item, tells the listener and refreshes the list; cancelling changes nothing.
      DialogFactory.showNonEmptyInput(v.getContext(), credentials.getProfileName(),
          new DialogFactory.TextInputCallback() {

            @Override
            public void onConfirm(final String input) {
              credentials.setProfileName(input);
              listener.onRename(credentials);
              notifyDataSetChanged();
            }

            @Override
            public void onCancel() {
              // NOOP
            }

          });
    } else {
      // Any other view, which is the row itself, selects the profile.
      listener.onSelect(credentials);
    }

  }

  public interface FavoriteActionListener {

    void onSelect(CredentialInputAdapter item);

    void onRename(CredentialInputAdapter item);

    void onDelete(CredentialInputAdapter item, FavoriteAdapter sender);
  }

  /**
   * Holds a row's views plus the item currently bound to it.
   */
  class FavoriteViewHolder {

    private TextView            nameText;
    private TextView            summaryText;
    private View                deleteButton;
    private BasicInputAdapter adapter;

    /**
     * @return the adapter
     */
    public BasicInputAdapter getAdapter() {
      return adapter;
    }

    /**
     * @param adapter
     *          sets adapter to adapter
     */
    public void setAdapter(final BasicInputAdapter adapter) {
      this.adapter = adapter;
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

    public TextView getNameText() {
      return nameText;
    }

    /**
     * @param nameText
     *          sets nameText to nameText
     */
    public void setNameText(final TextView nameText) {
      this.nameText = nameText;
    }

    public TextView getSummaryText() {
      return summaryText;
    }

    /**
     * @param summaryText
     *          sets summaryText to summaryText
     */
    public void setSummaryText(final TextView summaryText) {
      this.summaryText = summaryText;
    }
  }

  @Override
  public void bindView(final Object item, final int position, final Object holder) {
    bindItem((CredentialInputAdapter) item, position, (FavoriteViewHolder) holder);

  }

  @Override
  public void initHolder(final View v, final Object holder) {
    findViews(v, (FavoriteViewHolder) holder);

  }

  @Override
  public FavoriteViewHolder createHolder() {
    return new FavoriteViewHolder();
  }
}
