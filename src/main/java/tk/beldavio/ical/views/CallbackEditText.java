package tk.beldavio.ical.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that notifies his parent on {@link #setEnabled(boolean)} and
 * {@link #setVisibility(int)} calls
 * 
 */
public class CallbackEditText extends AppCompatEditText {

	public CallbackEditText( Context context, AttributeSet attrs ) {
		super(context, attrs);
	}

	@Override
	public void setEnabled( boolean enabled ) {
		// When inside a View parent, the enabled state is copied onto it so the parent's state
		// matches the field.
		super.setEnabled(enabled);
		// let the parent know about changes
		if (this.getParent() instanceof View) ((View) this.getParent()).setEnabled(enabled);
	}

	@Override
	public void setVisibility( int visibility ) {
		// Visibility is copied to the parent too, so hiding the field hides its container.
		super.setVisibility(visibility);
		((View) this.getParent()).setVisibility(visibility);
	}

}
