package inputs.credentials;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.Pattern;

import app.resources.ResourceIds;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

public abstract class CredentialInputBuilder extends BaseInputBuilder
{
	/**
	 * Dot does not match line terminators here, so this accepts any address except one containing
	 * a line break.
	 */
	public static final Pattern ANY_PATTERN = Pattern.compile(".*");
	private CheckBox credentialsCheckBox;
	private EditText usernameField, passwordField;
	private Spinner schemeSpinner;


	public CredentialInputBuilder(Context context, EditText folderField, EditText nameField,
									CheckBox credentialsCheckbox, EditText usernameField, EditText passwordField,
									Spinner schemeSpinner)
	{
		super(context, folderField, nameField);
		this.credentialsCheckBox = credentialsCheckbox;
		this.usernameField = usernameField;
		this.passwordField = passwordField;
		this.schemeSpinner = schemeSpinner;
	}


	/**
	 * Final so every subclass gets the same credential checks. With the box checked, a missing
	 * username is reported before a missing password, so only one field shows an error, unless the
	 * build is silent. Null means nothing is built.
	 */
	@Override
	protected final CredentialInputAdapter buildAdapter(String address, String fileName, boolean automaticFilename, boolean timestampEnabled)
	{
		CredentialInputAdapter ret;

		if (credentialsCheckBox.isChecked())
		{
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();

			if (TextUtils.isEmpty(username))
			{
				if (!silent)
				{
					usernameField.setError(context.getString(ResourceIds.usernameMissing));
					usernameField.requestFocus();
				}
				return null;
			}

			if (TextUtils.isEmpty(password))
			{
				if (!silent)
				{
					passwordField.setError(context.getString(ResourceIds.passwordMissing));
					passwordField.requestFocus();
				}
				return null;
			}

			// Credentials reach createAdapter only when the box is checked. Otherwise both are
			// passed as null.
			ret = createAdapter(schemeSpinner.getSelectedItem().toString(), encodeSpaces(address),
					encodeSpaces(fileName), automaticFilename, true,
					username, password, timestampEnabled);

		} else
		{
			ret = createAdapter(schemeSpinner.getSelectedItem().toString(), encodeSpaces(address),
					encodeSpaces(fileName), automaticFilename, false, null, null, timestampEnabled);
		}

		return ret;
	}




	/**
	 * Method to be overriden by the concrete subclasses in order to create their specific
	 * adapter.
	 */
	protected abstract CredentialInputAdapter
	createAdapter(String protocol, String address, String fileName, boolean automaticFilename, boolean credentials, String username, String password, boolean isTimestamp);


	/**
	 * Only spaces are escaped, for example "my cal.ics" becomes "my%20cal.ics". Null or empty
	 * input gives null.
	 */
	protected String encodeSpaces(String text)
	{
		if (TextUtils.isEmpty(text))
		{
			return null;
		}
		if (text.contains(" "))
		{
			return text.replace(" ", "%20");
		} else
		{
			return text;
		}
	}

	protected String stripFileName(String protocol, String address)
	{
		/*
		 * A last path segment containing a dot is taken as a file name in the address
		 * and removed, unless the address consists of the host only.
		 */
		if (!TextUtils.equals(Uri.parse(protocol + address).getHost(), address))
		{
			if (address.matches(".*[^/]+\\.[^/]+$"))
			{
				return address.replaceFirst("[^/]+\\.[^/]+$", "");
			}
		}
		return address;
	}
}
