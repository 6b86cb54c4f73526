/*
 * Reuses all of WebdavInputBuilder's validation and URI building and changes only the adapter
 * type, so the inherited createAdapter tags every adapter it builds as WEB instead of WEBDAV.
 */
package inputs.credentials;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

public class WebInputBuilder extends WebdavInputBuilder
{
	public WebInputBuilder(
			Context context, EditText folderField, EditText nameField, CheckBox credentialsCheck,
			EditText usernameField, EditText passwordField, Spinner protocolSpinner)
	{
		super(context, folderField, nameField, credentialsCheck, usernameField, passwordField,
				protocolSpinner);
	}

	@Override
	protected CredentialInputAdapter.TYPE getAdapterType()
	{
		return CredentialInputAdapter.TYPE.WEB;
	}
}
