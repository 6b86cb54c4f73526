/*
 * Lists the credential input types a user can pick from. The list depends on the constructor flag
 * and on the running Android SDK level. Each type's text and drawable resources are bound into a
 * row that holds a label and an icon. The base class inflates item_credential_type, gets holders
 * from createHolder, fills them through initHolder and findViews, and passes each item to
 * bindView, which casts it to a TYPE. positionOfType turns a type back into its row index.
 */
package app.ui.adapters;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import app.res.ids.LayoutIds;
import app.resources.ViewIds;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import ui.adapters.LayoutInflatingAdapter;

public class CredentialTypeAdapter extends LayoutInflatingAdapter {
	class CredentialViewHolder {
		private TextView label;

		private ImageView icon;
	}

	public CredentialTypeAdapter(boolean allAllowed) {
		super(LayoutIds.item_credential_type);
		if (allAllowed) {
			setItems(buildFullTypeList());
		} else {
			setItems(buildRestrictedTypeList());
		}
	}

	/**
	 * EMAIL always comes first. FILE is added only below SDK 30, and DOCUMENT_SAVE and DOCUMENT
	 * only from SDK 19 on. For example, on SDK 30 the list is EMAIL, DOCUMENT_SAVE, DOCUMENT, FTP,
	 * WEBDAV.
	 */
	private List buildFullTypeList() {
		List items = new LinkedList<CredentialInputAdapter.TYPE>();
		items.add(CredentialInputAdapter.TYPE.EMAIL);
		if (Build.VERSION.SDK_INT < 30)
			items.add(CredentialInputAdapter.TYPE.FILE);
		if (Build.VERSION.SDK_INT >= 19) {
			items.add(CredentialInputAdapter.TYPE.DOCUMENT_SAVE);
			items.add(CredentialInputAdapter.TYPE.DOCUMENT);
		}
		items.add(CredentialInputAdapter.TYPE.FTP);
		items.add(CredentialInputAdapter.TYPE.WEBDAV);
		return items;
	}

	/**
	 * Unlike the full list, this one has no EMAIL or DOCUMENT_SAVE and adds WEB before WEBDAV. The
	 * same SDK checks apply to FILE and DOCUMENT.
	 */
	private List buildRestrictedTypeList() {
		List items = new LinkedList<CredentialInputAdapter.TYPE>();
		if (Build.VERSION.SDK_INT < 30)
			items.add(CredentialInputAdapter.TYPE.FILE);
		if (Build.VERSION.SDK_INT >= 19) {
			items.add(CredentialInputAdapter.TYPE.DOCUMENT);
		}
		items.add(CredentialInputAdapter.TYPE.FTP);
		items.add(CredentialInputAdapter.TYPE.WEB);
		items.add(CredentialInputAdapter.TYPE.WEBDAV);
		return items;
	}

	public void bindTypeView(CredentialInputAdapter.TYPE type, int position, CredentialViewHolder holder) {
		holder.label.setText(type.getTextRes());
		holder.icon.setImageResource(type.getDrawableRes());
	}

	@Override
	public void bindView(Object item, int position, Object viewHolder) {
		bindTypeView((CredentialInputAdapter.TYPE) item, position, (CredentialViewHolder) viewHolder);
	}

	@Override
	public CredentialViewHolder createHolder() {
		return new CredentialViewHolder();
	}

	public void findViews(View view, CredentialViewHolder holder) {
		holder.label = (TextView) view.findViewById(ViewIds.credential_type_label);

		holder.icon = (ImageView) view.findViewById(ViewIds.credential_type_icon);
	}

	@Override
	public void initHolder(View view, Object object) {
		findViews(view, (CredentialViewHolder) object);
	}

	/**
	 * Compares by reference, which works because the items are enum constants. A type that is not
	 * in the list returns 0, so it selects the first row and cannot be told apart from a real
	 * match there.
	 */
	public int positionOfType(CredentialInputAdapter.TYPE type) {
		for (int i = 0; i < getCount(); i++) {
			if (getItemAt(i) == type) {
				return i;
			}
		}
		return 0;
	}
}
