/*
 * Turns the text of a folder field and a name field into a CredentialInputAdapter. build reads and
 * normalizes both values, then hands them to the subclass's buildAdapter, which validates them and
 * returns null when it rejects the input. The silent flag that build stores is shared state, and
 * every error and toast helper here checks it, so a silent build shows nothing on screen.
 * Subclasses may leave either field null, and may turn off the trailing folder separator through
 * skipsFolderSeparator.
 */
package inputs.credentials;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import app.ui2.AppConstants;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

public abstract class BaseInputBuilder
{
	protected EditText nameField, folderField;
	protected Context context;
	protected boolean silent = false;

	public BaseInputBuilder(Context context, EditText folderField, EditText nameField)
	{
		this.context = context;
		this.folderField = folderField;
		this.nameField = nameField;
	}

	/**
	 * Final so the order of steps is fixed. silent is set first so that errors raised inside
	 * buildAdapter honour it. The name is then normalized and loses one leading slash: "/work"
	 * becomes "work.ics" when no listed extension matches.
	 */
	public final CredentialInputAdapter build(
			boolean automaticFilename, boolean timestampName,
			boolean timestampEnabled, boolean silent)
	{
		this.silent = silent;
		String address = null, fileName = null;
		if (folderField != null)
		{
			address = folderField.getText().toString();
		}
		if (nameField != null)
		{
			fileName = nameField.getText().toString();
			fileName = normalizeFileName(fileName, automaticFilename, timestampName);
			if (!TextUtils.isEmpty(fileName) && fileName.startsWith("/"))
			{
				fileName = fileName.substring(1);
			}
		}

		// Only automatic-filename builds get a trailing slash, so buildAdapter can append fileName
		// directly: "cal/dir" becomes "cal/dir/". An empty address is left as it is for the
		// subclass to reject.
		if (automaticFilename && !skipsFolderSeparator() && !TextUtils.isEmpty(address) && !address.endsWith("/"))
		{
			address += "/";
		}

		return buildAdapter(
				address,
				fileName,
				automaticFilename, timestampEnabled);
	}

	protected boolean skipsFolderSeparator()
	{
		return false;
	}

	protected abstract CredentialInputAdapter buildAdapter(
			String address,
			String fileName,
			boolean automaticFilename,
			boolean timestampEnabled);

	/**
	 * An empty name becomes null. Automatic names with a timestamp become the "[autotimestamp]"
	 * marker, which the URI builders compare by value. Any other name without one of the listed
	 * calendar extensions gets ".ics" appended.
	 */
	private String normalizeFileName(String fileName, boolean automaticFilename,
									  boolean timestampName)
	{
		if (TextUtils.isEmpty(fileName))
		{
			return null;
		}
		// Automatic file name with timestamp
		if (automaticFilename && timestampName)
		{
			return "[autotimestamp]";
		}

		for (String extension : (List<String>) AppConstants.calendarExtensions)
		{
			if (fileName.endsWith(extension))
			{
				return fileName;
			}
		}

		return fileName + ".ics";
	}


	/**
	 * Each error helper returns before any resource lookup or widget change while silent; the name
	 * and folder helpers also move focus to the failing field.
	 */
	protected void setNameErrorResource(int resource)
	{
		if (silent)
		{
			return;
		}
		setNameError(context.getString(resource));
	}

	protected void setNameError(String errorText)
	{
		if (silent)
		{
			return;
		}
		nameField.setError(errorText);
		nameField.requestFocus();
	}

	protected void setFolderErrorResource(int resource)
	{
		if (silent)
		{
			return;
		}
		setFolderError(context.getString(resource));
	}

	protected void setFolderError(String errorText)
	{
		if (silent)
		{
			return;
		}
		folderField.setError(errorText);
		folderField.requestFocus();
	}

	protected void showToastResource(int resource)
	{
		if (silent)
		{
			return;
		}
		showToast(context.getString(resource));
	}

	protected void showToast(String text)
	{
		if (silent)
		{
			return;
		}
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
