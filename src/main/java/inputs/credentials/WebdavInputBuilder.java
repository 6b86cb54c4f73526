/*
 * Builds adapters from the space-encoded address and name passed in by CredentialInputBuilder,
 * taking the type from getAdapterType so subclasses can change it. An empty address, or one whose
 * protocol-prefixed form holds a line terminator, gives a folder error, since ANY_PATTERN is ".*"
 * without DOTALL. A missing automatic name without timestamps gives a name error, and each error
 * leaves the result null.
 */
package inputs.credentials;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.resources.ResourceIds;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;

public class WebdavInputBuilder extends CredentialInputBuilder
{
	public WebdavInputBuilder(
			Context context, EditText folderField, EditText nameField, CheckBox credentialsCheck,
			EditText usernameField, EditText passwordField, Spinner protocolSpinner)
	{
		super(context, folderField, nameField, credentialsCheck, usernameField, passwordField,
				protocolSpinner);
	}

	@Override
	protected CredentialInputAdapter createAdapter(String protocol, String address, String fileName,
													boolean automaticFilename, boolean credentials,
													String username, String password, boolean isTimestamp)
	{
		CredentialInputAdapter ret = null;
		String correctedAddress;

		if (!TextUtils.isEmpty(address) && ANY_PATTERN.matcher(protocol + address).matches())
		{
			if (TextUtils.isEmpty(fileName) && !isTimestamp && automaticFilename)
			{
				setNameErrorResource(ResourceIds.nameMissing);

			} else
			{
				// With timestamps on, the last dotted segment is removed unless the address is
				// only the host, so "srv/cal/a.ics" becomes "srv/cal/".
				if (isTimestamp)
				{
					correctedAddress = stripFileName(protocol, address);
					ret = new CredentialInputAdapter(new Resource(Uri.parse(protocol + correctedAddress)),
							username, password, getAdapterType());
				} else if (automaticFilename)
				{
					// build has already ended the address with "/", so "srv/cal/" and "x.ics" join
					// to the protocol followed by "srv/cal/x.ics". The "[autotimestamp]" marker
					// skips the second pattern check.
					correctedAddress = protocol + address + fileName;
					if (!fileName.equals("[autotimestamp]") && !ANY_PATTERN.matcher(correctedAddress).matches())
					{
						setNameErrorResource(ResourceIds.nameMissing);
					} else
					{
						ret = new CredentialInputAdapter(
								new Resource(Uri.parse(correctedAddress)),
								username, password, getAdapterType());
					}
				} else
				{
					correctedAddress = protocol + address;

					ret = new CredentialInputAdapter(
							new Resource(Uri.parse(correctedAddress)),
							username, password, getAdapterType());

				}
			}

		} else
		{
			setFolderErrorResource(ResourceIds.addressInvalid);
		}

		return ret;
	}

	/**
	 * Subclasses override only this to retag adapters; all the URI logic above stays shared.
	 */
	protected CredentialInputAdapter.TYPE getAdapterType()
	{
		return CredentialInputAdapter.TYPE.WEBDAV;
	}
}
