/*
 * Builds a DOCUMENT adapter whose resource is the folder field's text parsed as a URI; the name
 * and the automatic-filename and timestamp flags play no part in the result.
 */
package inputs.credentials;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import app.resources.ResourceIds;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;

public class DocumentInputBuilder extends BaseInputBuilder
{
	public DocumentInputBuilder(Context context, EditText folderField, EditText nameField)
	{
		super(context, folderField, nameField);
	}

	@Override
	public CredentialInputAdapter buildAdapter(String address, String fileName, boolean automaticFilename, boolean timestampEnabled)
	{
		if (TextUtils.isEmpty(address))
		{
			showToastResource(ResourceIds.fileMissing);
			return null;
		}
		return new CredentialInputAdapter(new Resource(Uri.parse(address)),
				null, null, CredentialInputAdapter.TYPE.DOCUMENT);
	}

	/**
	 * True keeps build from appending a slash, since the address is already the whole document
	 * URI.
	 */
	@Override
	protected boolean skipsFolderSeparator()
	{
		return true;
	}
}
