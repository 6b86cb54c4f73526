/*
 * Builds a DOCUMENT_SAVE adapter for the folder URI joined with the file name. A missing folder is
 * rejected with a toast, and a missing name with an error on the name field.
 */
package inputs.credentials;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import app.resources.ResourceIds;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;

public class DocumentSaveInputBuilder extends BaseInputBuilder
{
	@Override
	public CredentialInputAdapter buildAdapter(String address, String fileName, boolean automaticFilename, boolean timestampEnabled)
	{
		if (TextUtils.isEmpty(address))
		{
			showToastResource(ResourceIds.folderMissing);
			return null;
		}
		if (TextUtils.isEmpty(fileName))
		{
			// With timestamps on, an empty name becomes "" so the URI is the folder alone, for
			// example "a/b/" after build's automatic slash.
			if (timestampEnabled)
			{
				fileName = "";
			} else
			{
				setNameErrorResource(ResourceIds.nameMissing);
				return null;
			}
		}

		return new CredentialInputAdapter(new Resource(Uri.parse(address + fileName)),
				null, null, CredentialInputAdapter.TYPE.DOCUMENT_SAVE);
	}

	public DocumentSaveInputBuilder(Context context, EditText folderField, EditText nameField)
	{
		super(context, folderField, nameField);
	}
}
