/*
 * Describes a credential input adapter's data source in text. addCredentialRows appends one row
 * per fact to a MultiTextView, and buildDescription builds the same facts as one spannable string
 * with an icon span. Both start with the source type's icon and label. Non-email types then show a
 * URL or path and, when a username is set, a masked password. Email types show the mail address,
 * IMAP username and password. The view refills its own rows through setCredentialInputAdapter and
 * passes taps on its action view to the listener given to setOnClickListener.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tk.beldavio.icalimportexport.generic.R;

import app.support.HtmlUtils;
import app.support.LineHeightPadding;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

public class DataSourceView extends LinearLayout implements View.OnClickListener {
	public DataSourceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private MultiTextView rows;
	private View actionView;
	public static void addCredentialRows(final int padding, MultiTextView mtv,
			final CredentialInputAdapter credentialInputAdapter, int style) {
		// A null adapter yields a single placeholder row with no icon, always in the
		// section_sub_text layout.
		if ( credentialInputAdapter == null ) {
			int dataSourceTextResId = R.string.uninitialized_datasource;
			final String text = mtv.getResources().getString(
				dataSourceTextResId );
			mtv.addText( R.layout.section_sub_text, text ).setPadding( padding, 0, 0, 0 );
			return;
		}
		int dataSourceTextResId = credentialInputAdapter.getType().getTextRes();
		TextView tv = mtv.addText( style,
			mtv.getResources().getString( dataSourceTextResId ) );
		tv.setPadding( padding, 0, 0, 0 );
		Drawable drawable = ContextCompat.getDrawable( mtv.getContext(),
			credentialInputAdapter.getType().getDrawableRes() );
		// The icon is a square one line high, so it sits inline with the label.
		drawable.setBounds( 0, 0, tv.getLineHeight(), tv.getLineHeight() );
		tv.setCompoundDrawables( drawable, null, null, null );

		// Email sources show mail fields; every other type shows a location.
		if ( credentialInputAdapter.getType() != CredentialInputAdapter.TYPE.EMAIL ) {
			if ( credentialInputAdapter.getType().isRemote() ) {
				addRow( style, mtv, padding, R.string.url,
					credentialInputAdapter.getResource().toString() );
			} else {
				addRow( style, mtv, padding, R.string.path,
					credentialInputAdapter.getResource().toString() );
			}
			String username = credentialInputAdapter.getUsername();
			if ( !TextUtils.isEmpty( username ) ) {
				addRow( style, mtv, padding, R.string.username, username );
				// Non-email sources never show the stored password, only a fixed mask when a
				// username exists. The email branch instead shows whatever getPasswordText
				// returns.
				addRow( style, mtv, padding, R.string.password, "***" );
			}
		} else {
			addRow( style, mtv, padding, R.string.mail_address,
				credentialInputAdapter.getResource().getExternalForm() );
			String userName = credentialInputAdapter.getUserName();
			String passwordText = credentialInputAdapter.getPasswordText();
			if ( !TextUtils.isEmpty( userName ) ) {
				addRow( style, mtv, padding, R.string.imap_username, userName );
			}
			if ( !TextUtils.isEmpty( passwordText ) ) {
				addRow( style, mtv, padding, R.string.imap_password,
					passwordText );
			}
		}

	}

	public static SpannableStringBuilder buildDescription(TextView textView,
														   CredentialInputAdapter adapter, int padding) {
		if ( adapter == null ) {
			final String uninitialized = textView.getResources().getString(
					R.string.uninitialized_datasource);
			return new SpannableStringBuilder(uninitialized);
		}
		Drawable drawable = ContextCompat.getDrawable(
				textView.getContext(), adapter.getType().getDrawableRes() );
		final double padError = .9;
		int padHeight = (int)((double)textView.getLineHeight() * padError);
		drawable.setBounds( 0, 0, padHeight, padHeight);

		// The two leading spaces act as anchors. Character 0 is replaced by the icon, and
		// character 1 gets padding of one sixth of the line height (6 px for 40 px) between the
		// icon and the label.
		SpannableString datasourceStr = new SpannableString("  "+
				textView.getResources().getString(adapter.getType().getTextRes()));
		SpannableStringBuilder str = new SpannableStringBuilder().append(datasourceStr);
		str.setSpan(new LineHeightPadding(textView.getLineHeight() / 6),1,2,0);
		str.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),0,1,0);
		if ( adapter.getType() != CredentialInputAdapter.TYPE.EMAIL ) {
			// Each later fact starts on a new line, indented with a tab.
			str.append("\n\t");
			if ( adapter.getType().isRemote() ) {
				str.append(HtmlUtils.fromHtml(textView.getResources().getString(
						R.string.url,
						adapter.getResource().toString())));
			} else {
				str.append(HtmlUtils.fromHtml(textView.getResources().getString(
						R.string.path,
						adapter.getResource().toString())));
			}
			String username = adapter.getUsername();
			if ( !TextUtils.isEmpty( username ) ) {
				str.append("\n\t");
				str.append(HtmlUtils.fromHtml(textView.getResources().getString(
						R.string.username,
						username)));
				str.append("\n\t");
				str.append(HtmlUtils.fromHtml(textView.getResources().getString(
						R.string.password,
						"***")));
			}
		} else {
			str.append("\n\t");
			str.append(HtmlUtils.fromHtml(textView.getResources().getString(
					R.string.mail_address,
					adapter.getResource().getExternalForm())));
			String userName = adapter.getUserName();
			String passwordText = adapter.getPasswordText();
			if ( !TextUtils.isEmpty( userName ) ) {
				str.append("\n\t");
				str.append(HtmlUtils.fromHtml(textView.getResources().getString(
						R.string.imap_username,
						userName)));
			}
			if ( !TextUtils.isEmpty( passwordText ) ) {
				str.append("\n\t");
				str.append(HtmlUtils.fromHtml(textView.getResources().getString(
						R.string.imap_password,
						passwordText)));
			}
		}
		// A zero-length padding span at the end adds the extra space. describe passes 0, so it
		// adds none.
		if (padding > 0) {
			int end = str.length();
			str.setSpan(new LineHeightPadding(padding),
					end, end,0);
		}
		return str;
	}

	private void initView() {
		setOrientation(HORIZONTAL);
		LayoutInflater.from(getContext()).inflate(R.layout.data_source_view,this);

		rows = (MultiTextView) findViewById(R.id.rows);

		actionView = findViewById(R.id.action_view);
		actionView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (clickListener != null)
			clickListener.onClick(this);
	}

	private OnClickListener clickListener;

	public void setCredentialInputAdapter(CredentialInputAdapter credentialInputAdapter) {
		// Clearing first makes repeated calls replace the rows instead of adding to them.
		rows.clear();
		addCredentialRows(0, rows, credentialInputAdapter, R.layout.section_sub_text);
	}

	private static void addRow( int style, MultiTextView mtv, int padding, int contentRes, Object... params ) {
		// The resource is formatted with the parameters and then parsed as HTML, so the resource
		// strings may hold markup.
		TextView tv = mtv.addText( style, HtmlUtils.fromHtml(mtv.getResources().getString(
				contentRes, params)) );
		tv.setPadding(padding, 0, 0, 0);
	}

	public static SpannableStringBuilder describe(TextView textView, CredentialInputAdapter adapter) {
		return buildDescription(textView, adapter, 0);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}
}
