/*
 * A vertical stack of text rows: addText inflates one TextView row from a layout, sets its text
 * and appends it, and clear removes every row.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MultiTextView extends LinearLayout
{

	public MultiTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TextView addText(final int layout, final CharSequence text)
	{
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		// Passing this as parent with attachToRoot false applies the layout's parameters, and
		// addView attaches the row explicitly.
		final TextView view = (TextView) inflater.inflate(layout, this, false);
		addView(view);
		view.setText(text);
		return view;
	}

	private void init()
	{
		setOrientation(VERTICAL);
	}

	public void clear()
	{
		removeAllViews();
	}
}
