/*
 * Builds an EMAIL adapter from one address field plus user and password fields. The constructor
 * passes that address field as the base class's name field and null as its folder field. So
 * build's address stays null, and the entered text arrives as fileName after the name
 * normalization.
 */
package inputs.credentials;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import app.resources.ResourceIds;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;

public class EmailInputBuilder extends BaseInputBuilder
{
	private EditText userField, passwordField;

	public EmailInputBuilder(Context context, EditText folderField,
							  EditText userField, EditText passwordField)
	{
		super(context, null, folderField);
		this.userField = userField;
		this.passwordField = passwordField;
	}

	@Override
	public CredentialInputAdapter buildAdapter(
			String address,
			String fileName,
			boolean automaticFilename,
			boolean timestampEnabled)
	{
		CredentialInputAdapter ret;

		if (TextUtils.isEmpty(fileName))
		{
			setNameErrorResource(ResourceIds.nameMissing);
			return null;
		} else
		{
			// Any exception raised while parsing or building the adapter becomes an emailInvalid
			// toast and a null result.
			try
			{
				ret = new CredentialInputAdapter(new Resource(Uri.parse("content://" + fileName)),
						userField.getText().toString(), passwordField.getText().toString(),
						CredentialInputAdapter.TYPE.EMAIL);
			} catch (Exception ex)
			{
				showToastResource(ResourceIds.emailInvalid);
				ret = null;
			}
		}
		return ret;
	}
}
