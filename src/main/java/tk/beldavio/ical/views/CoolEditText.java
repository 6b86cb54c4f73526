/*
 * Wraps an EditText child in a RelativeLayout and overlays clear, paste and password-reveal
 * buttons on it. The child is found and attached in onFinishInflate or, failing that, on the first
 * layout. Attaching records the child's padding and installs a text watcher and a reveal touch
 * handler. Text changes and this view's enable and visibility changes rerun the button updates.
 * The updates toggle the buttons and call update, which widens the child's right padding by the
 * visible buttons so text does not run underneath them.
 */
package tk.beldavio.ical.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import tk.beldavio.icalimportexport.generic.R;

import utils.ClipboardHelper;

public class CoolEditText extends RelativeLayout implements View.OnClickListener {

	/**
	 * Compared in updateClearButton so that text present within 100 ms of attaching counts as
	 * prefilled.
	 */
	private long lastAttachTime = 0;

	private class CoolEditTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged( Editable s ) {
			updateClearButton();
		}

		@Override
		public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
		}

		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count ) {
		}
	}

	private View clearButton;
	private View

	pasteButton, revealButton;

	private EditText editText;

	private int currentMinLines = 0;
	private boolean suppressReveal = false;
	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;
	private boolean clearEnabled = false;
	private boolean pasteEnabled = false;
	private boolean multilineEditor = false;

	/**
	 * Used as the minimum line count when both clear and paste are enabled.
	 */
	private static int defaultMinLines = 2;

	public CoolEditText( Context context, AttributeSet attrs ) {
		super(context, attrs);
		this.initView(attrs);
	}

	private void initView( AttributeSet attrs ) {
		LayoutInflater.from(this.getContext()).inflate(R.layout.cool_edit_text,
				this);
		// TODO do we want to have this?
		this.setLayoutTransition(new LayoutTransition());
		this.clearButton = this.findViewById(R.id.clear_button);
		this.clearButton.setOnClickListener(this);
		this.pasteButton = this.findViewById(R.id.paste_button);
		this.pasteButton.setOnClickListener(this);
		this.revealButton = this.findViewById(R.id.reveal_button);

		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CoolEditText);
		this.clearEnabled = a.getBoolean(R.styleable.CoolEditText_clear_enabled,
				true);
		this.pasteEnabled = a.getBoolean(R.styleable.CoolEditText_paste_enabled,
				false);
		a.recycle();
	}

	/**
	 * Shows plain text only while the button is held. The selection is read before the
	 * transformation swap and restored after it, and every event is consumed.
	 */
	private static boolean onRevealTouch( EditText editText, View v, MotionEvent event ) {
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			editText.setTransformationMethod(null);
			v.setPressed(true);
		} else if ( event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL ) {
			editText.setTransformationMethod(new PasswordTransformationMethod());
			v.setPressed(false);
		}
		editText.setSelection(start, end);
		return true;
	}

	private void updateClearButton() {
		if ( this.editText == null )
			return;
		// Prefilled password text keeps the reveal button hidden until the field is emptied,
		// because the else branch resets the flag.
		if ( System.currentTimeMillis() - this.lastAttachTime < 100
				&& this.editText.getText().length() > 0 )
			this.suppressReveal = true;

		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
			this.editText.setError(null);
		if ( this.clearEnabled && this.editText.getVisibility() == View.VISIBLE
				&& this.editText.isEnabled()
				&& this.editText.getText().length() > 0 ) {
			this.clearButton.setVisibility(View.VISIBLE);
			if ( this.editText.getTransformationMethod() instanceof PasswordTransformationMethod
					&& !this.suppressReveal )
				this.revealButton.setVisibility(View.VISIBLE);
			// With paste on a multiline editor, the field grows to three lines while the clear
			// button shows and shrinks to one when the field is empty.
			if ( pasteEnabled && multilineEditor )
				setMinLines( 3 );
		} else {
			this.suppressReveal = false;
			this.clearButton.setVisibility(View.GONE);
			this.revealButton.setVisibility( View.GONE );
			if ( pasteEnabled && multilineEditor )
				setMinLines( 1 );
		}

		update();
	}

	private void update() {
		// Padding is only recorded in attachEditText when clear or paste is enabled, so without
		// them nothing is changed.
		if (editText == null || !( clearEnabled || pasteEnabled ))
			return;
		int extraPadding = 0;
		// The wider of clear and paste counts, not their sum. For example, clear 48 px and paste
		// 40 px both visible, plus a 40 px reveal, add 88 px to the original right padding.
		if ( this.clearButton.getVisibility() == View.VISIBLE
				|| this.pasteButton.getVisibility() == View.VISIBLE )
			extraPadding += Math.max(this.clearButton.getWidth(),
					this.pasteButton.getWidth());
		if ( this.revealButton.getVisibility() == View.VISIBLE )
			extraPadding += this.revealButton.getWidth();
		editText.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight
						+ extraPadding, this.paddingBottom);
	}

	/**
	 * Only direct children are searched, and the first EditText among them wins.
	 */
	private EditText getEditText() {
		EditText editText = null;
		for ( int i = 0; i < this.getChildCount(); ++i ) {
			View view = this.getChildAt(i);
			if ( view instanceof EditText ) {
				editText = (EditText) view;
				break;
			}
		}
		return editText;
	}

	private void updatePasteButton() {
		if ( this.editText == null )
			return;

		if ( pasteEnabled && this.editText.isEnabled()
				&& this.editText.getVisibility() == View.VISIBLE ) {
			this.pasteButton.setVisibility(View.VISIBLE);
		} else {
			this.pasteButton.setVisibility(View.GONE);
		}
		this.update();
	}

	private void setMinLines( int minLines ) {
		// Remembers the last value so the EditText is only touched on a real change.
		if ( currentMinLines != minLines ) {
			editText.setMinLines( minLines );
			currentMinLines = minLines;
		}
	}

	/** attaches an internal EditText, does all the initializing */
	protected void attachEditText( final EditText editText ) {
		// Recorded before the watcher is added, for the 100 ms prefill check.
		lastAttachTime = System.currentTimeMillis();
		this.editText = editText;
		this.revealButton.setVisibility(View.GONE);
		this.revealButton
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(
							View v, MotionEvent event ) {
						return onRevealTouch(editText, v, event);
					}
				});
		if ( editText instanceof EditTextMultiline ) {
			multilineEditor = true;
			((EditTextMultiline) editText).setImeActions(EditorInfo.IME_ACTION_NEXT);
		}
		editText.addTextChangedListener(new CoolEditTextWatcher());

		if ( clearEnabled && pasteEnabled )
			editText.setMinLines( defaultMinLines );

		if ( clearEnabled || pasteEnabled ) {
			this.paddingLeft = editText.getPaddingLeft();
			this.paddingRight = editText.getPaddingRight();
			this.paddingTop = editText.getPaddingTop();
			this.paddingBottom = editText.getPaddingBottom();
		}

		// The buttons are raised so they draw above the EditText.
		this.pasteButton.bringToFront();
		this.clearButton.bringToFront();
		this.revealButton.bringToFront();
		this.updatePasteButton();
		// Paste runs first because updateClearButton ends with update, which then sees the final
		// paste visibility.
		this.updateClearButton();
	}

	@Override
	public void onClick( View v ) {
		if ( v == this.clearButton ) {
			// The text watcher then hides the clear button and the reveal button.
			this.editText.setText(null);
			this.editText.setError(null);
		} else if ( v == this.pasteButton ) {
			CharSequence clipboardText = ClipboardHelper.readClipboard(getContext());
			// An empty or missing clipboard only shows a toast and leaves the text as it is.
			if (TextUtils.isEmpty(clipboardText)) {
				Toast.makeText(getContext(),
					getResources().getText(R.string.cant_paste_from_clipboard),
					Toast.LENGTH_SHORT).show();
			} else {
				this.editText.setText(clipboardText);
				this.editText.setSelection(this.editText.getText().length());
				this.editText.setError(null);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		EditText editText = this.getEditText();
		if ( editText != null )
			this.attachEditText(editText);
		super.onFinishInflate();
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		// Catches an EditText that appears after inflation. Once attached, the field is non-null,
		// so this runs only once.
		if ( this.editText == null && this.getEditText() != null )
			this.attachEditText( this.getEditText() );
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void setEnabled( boolean enabled ) {
		// The button checks read the child's enabled and visibility state, not this layout's.
		super.setEnabled(enabled);
		this.updateClearButton();
		this.updatePasteButton();
	}

	@Override
	public void setVisibility( int visibility ) {
		super.setVisibility(visibility);
		this.updateClearButton();
		this.updatePasteButton();
	}
}
