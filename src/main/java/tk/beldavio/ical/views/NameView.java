/*
 * A name input built from an inflated layout around one EditText. getName turns empty text into
 * null, isValid uses that to flag the field with an error, and setName places the cursor at the
 * end.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

public class NameView extends LinearLayout
{
	private EditText	editText;

	public NameView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(StringIds.nameView, this);

		this.editText = (EditText) findViewById(ViewIds.nameEdit);
	}

	public boolean isValid()
	{
		// Empty or null both fail, because getName already maps empty text to null.
		if (TextUtils.isEmpty(getName()))
		{
			this.editText.setError(getResources().getString(ResourceIds.nameEmptyError));
			return false;
		}

		return true;
	}

	public String getName()
	{
		final String name = this.editText.getText().toString();
		// Callers get null rather than an empty string.
		return TextUtils.isEmpty(name) ? null : name;
	}

	public void setName(final String name)
	{
		this.editText.setText(name);
		// Moves the cursor after the inserted text.
		this.editText.setSelection(this.editText.length());
	}

	public EditText getEditText()
	{
		return this.editText;
	}
}
