/*
 * Builds a FILE adapter from a local path. Without automatic naming, the folder field holds the
 * whole file path. With it, the folder and name are joined, checked and turned into a file URI by
 * toFileUri.
 */
package inputs.credentials;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import java.io.File;

import app.resources.ResourceIds;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;

public class FileInputBuilder extends BaseInputBuilder
{
	private Uri toFileUri(String path)
	{
		if (path.contains("#"))
		{
			path = path.replace("#", "%23");
		}
		if (path.startsWith("//"))
		{
			return Uri.parse("file:" + path);
		} else if (path.startsWith("/"))
		{
			return Uri.parse("file:/" + path);
		} else
		{
			return Uri.parse("file://" + path);
		}

	}

	@Override
	protected CredentialInputAdapter buildAdapter(
			String address,
			String fileName,
			boolean automaticFilename,
			boolean timestampEnabled)

	{
		CredentialInputAdapter ret = null;

		if (!automaticFilename)
		{
			if (TextUtils.isEmpty(address))
			{
				showToastResource(ResourceIds.fileMissing);
				ret = null;
			} else
			{
				ret = new CredentialInputAdapter(
						new Resource(toFileUri(address)),
						null, null, CredentialInputAdapter.TYPE.FILE);
			}
		} else
		{
			if (TextUtils.isEmpty(address))
			{
				showToastResource(ResourceIds.folderMissing);
				ret = null;
			} else if (TextUtils.isEmpty(fileName) && !timestampEnabled)
			{

				setNameErrorResource(ResourceIds.fileNameMissing);
				ret = null;

			} else
			{
				// A timestamp build with no name points the adapter at the folder itself.
				if (timestampEnabled && TextUtils.isEmpty(fileName))
				{
					return new CredentialInputAdapter(
							new Resource(toFileUri(address)),
							null, null, CredentialInputAdapter.TYPE.FILE);
				} else
				{
					String path = address + fileName;
					if (!address.startsWith("/"))
					{
						path = "/" + path;
					}
					// A name holding a slash fails here: "sub/x.ics" under "/cal/" gives a File
					// named "x.ics", which differs from the name.
					File file = new File(path);
					if (!file.getName().equals(fileName))
					{
						setNameErrorResource(ResourceIds.fileNameInvalid);
						ret = null;
					} else
					{
						return new CredentialInputAdapter(
								new Resource(toFileUri(path)),
								null, null, CredentialInputAdapter.TYPE.FILE);
					}
				}
			}
		}
		return ret;
	}



	public FileInputBuilder(Context context, EditText folderField, EditText fileField)
	{
		super(context, folderField, fileField);
	}
}
