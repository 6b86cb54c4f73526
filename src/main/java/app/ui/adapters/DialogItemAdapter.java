/*
 * Shows FileEntry rows in sections through SectionIndexAdapter, which gets each section title from
 * getSectionName, and that returns the entry's parent path. bindDialogItem picks a trailing icon
 * from whether the entry is selectable or a file. It hides the detail lines for directories, and
 * for other entries it fills in the modified time, a size scaled to bytes, KB or MB, and
 * optionally the parent path. The holder fields do not match the view IDs by name: dateView holds
 * file_size and gets the size text, noteView holds file_date and gets the modified time, and
 * sizeView holds file_path and gets the parent path.
 */
package app.ui.adapters;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import app.ui2.AppConstants;
import app.resources.DrawableIds;
import app.res.ids.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import tk.beldavio.ical.tools.dialog.FileEntry;
import ui.adapters.SectionIndexAdapter;

public class DialogItemAdapter extends SectionIndexAdapter {
	class DialogViewHolder {
		private TextView	nameView;

		private TextView	dateView;

		private TextView	typeView;

		private TextView	noteView;

		private TextView	sizeView;
	}

	/**
	 * Set from groupByType. When true, rows that are not directories show their parent path in the
	 * file_parent view.
	 */
	private boolean	showType	= false;

	/**
	 * Defaults groupByParent to true, so entries are sectioned by parent path.
	 */
	public DialogItemAdapter(List list, boolean groupByType) {
		this(list, groupByType, true);
	}

	public DialogItemAdapter(List list, boolean groupByType, boolean groupByParent) {
		super(LayoutIds.item_file_entry, groupByParent);
		setItems(list);
		this.showType = groupByType;
	}

	public void bindDialogItem(FileEntry item, int position, DialogViewHolder viewHolder, boolean appendQuery) {
		Resources resources = viewHolder.nameView.getResources();
		viewHolder.nameView.setText(item.getName());
		if (item.isSelectable()) {
			viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.ic_selectable, 0);
		} else {
			// Selectable entries get ic_selectable, files get no icon, and everything else
			// gets ic_navigate.
			if (item.isFile()) {
				viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.ic_navigate, 0);
			}
		}
		// A directory hides the size, date and parent lines, so the row keeps only its name and,
		// if appendQuery is set, its path.
		if (item.isDirectory()) {
			viewHolder.dateView.setVisibility(View.GONE);
			viewHolder.noteView.setVisibility(View.GONE);
			viewHolder.typeView.setVisibility(View.GONE);
		} else {
			if (showType) {
				viewHolder.typeView.setVisibility(View.VISIBLE);
				viewHolder.typeView.setText(item.getParent().getPath());
			} else {
				viewHolder.typeView.setVisibility(View.GONE);
			}
			viewHolder.dateView.setVisibility(View.VISIBLE);
			viewHolder.noteView.setVisibility(View.VISIBLE);
			viewHolder.noteView.setText(resources.getString(StringIds.file_modified, AppConstants.dateTimeFormat.format(new Date(item.getLastModified()))));
			// Sizes above 1048576 bytes show as MB and sizes above 1024 as KB, both as floats.
			// Anything else shows as whole bytes. For example, 1536 gives 1.5 KB, while exactly
			// 1024 stays in bytes.
			long size = item.getSize();
			if (size > 1048576) {
				viewHolder.dateView.setText(resources.getString(StringIds.file_size_mb, size / 1048576f));
			} else if (item.getSize() > 1024) {
				viewHolder.dateView.setText(resources.getString(StringIds.file_size_kb, size / 1024f));
			} else {
				viewHolder.dateView.setText(resources.getString(StringIds.file_size_bytes, size));
			}
		}
		// Visibility is set on every bind, not only when shown, because holders are reused and a
		// recycled row must not keep a path from an earlier item.
		viewHolder.sizeView.setVisibility((appendQuery) ? View.VISIBLE : View.GONE);
		if (appendQuery) {
			viewHolder.sizeView.setText(item.getParentPath());
		}
	}

	@Override
	public DialogViewHolder createHolder() {
		return new DialogViewHolder();
	}

	protected CharSequence formatTitle(FileEntry file) {
		return file.getParentPath();
	}

	public void findViews(View view, DialogViewHolder holder) {
		holder.nameView = (TextView) view.findViewById(ViewIds.file_name);
		holder.typeView = (TextView) view.findViewById(ViewIds.file_parent);
		holder.dateView = (TextView) view.findViewById(ViewIds.file_size);
		holder.noteView = (TextView) view.findViewById(ViewIds.file_date);
		holder.sizeView = (TextView) view.findViewById(ViewIds.file_path);
	}

	@Override
	public void initHolder(View v, Object object) {
		findViews(v, (DialogViewHolder) object);
	}

	@Override
	public void bindSectionItem(Object item, int position, Object viewHolder, boolean appendQuery) {
		bindDialogItem((FileEntry) item, position, (DialogViewHolder) viewHolder, appendQuery);
	}

	@Override
	protected CharSequence getSectionName(Object item) {
		return formatTitle((FileEntry) item);
	}
}
