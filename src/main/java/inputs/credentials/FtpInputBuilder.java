/*
 * Turns the space-encoded address and name that CredentialInputBuilder passes in into an FTP
 * adapter, with username and password null when credentials are off. ANY_PATTERN is ".*" without
 * DOTALL, so its checks reject only text containing a line terminator. Together with the empty
 * tests, they decide between a folder error, a name error and a built adapter, and every error
 * path returns null.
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

public class FtpInputBuilder extends CredentialInputBuilder
{
	@Override
	protected CredentialInputAdapter createAdapter(String protocol, String address, String fileName, boolean automaticFilename, boolean credentials, String username, String password, boolean isTimestamp)
	{
		CredentialInputAdapter ret = null;
		String correctedAddress;

		if (!TextUtils.isEmpty(address) && ANY_PATTERN.matcher("http://" + address).matches())
		{
			if (TextUtils.isEmpty(fileName) && !isTimestamp && automaticFilename)
			{
				setNameErrorResource(ResourceIds.nameMissing);

			} else
			{
				// With timestamps on, stripFileName drops a trailing dotted segment, so
				// "srv/cal/a.ics" becomes "srv/cal/" and the adapter names the folder.
				if (isTimestamp)
				{
					correctedAddress = stripFileName(protocol, address);
					ret = new CredentialInputAdapter(new Resource(Uri.parse(protocol + correctedAddress)),
							username, password, CredentialInputAdapter.TYPE.FTP);
				} else if (automaticFilename)
				{
					correctedAddress = address + fileName;
					if (!fileName.equals("[autotimestamp]") && !ANY_PATTERN.matcher("http://" + correctedAddress).matches())
					{
						setNameErrorResource(ResourceIds.nameMissing);
					} else
					{
						ret = new CredentialInputAdapter(
								new Resource(Uri.parse(protocol + correctedAddress)),
								username, password, CredentialInputAdapter.TYPE.FTP);
					}
				} else
				{
					// Without automatic naming, the address is the full target and fileName is
					// ignored.
					correctedAddress = protocol + address;

					ret = new CredentialInputAdapter(
							new Resource(Uri.parse(correctedAddress)),
							username, password, CredentialInputAdapter.TYPE.FTP);

				}
			}

		} else
		{
			setFolderErrorResource(ResourceIds.addressInvalid);
		}

		return ret;
	}

	public FtpInputBuilder(Context context, EditText folderField, EditText nameField, CheckBox credentialsCheck, EditText usernameField, EditText passwordField, Spinner protocolSpinner)
	{
		super(context, folderField, nameField, credentialsCheck, usernameField, passwordField, protocolSpinner);
	}
}
