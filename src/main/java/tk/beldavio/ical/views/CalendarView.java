/*
 * Custom layout that shows one Android calendar as a tinted, clickable card and opens a picker
 * dialog of all calendars when tapped. setCalendar hands the calendar to applyCalendar, which
 * fills the title and details according to the display type and colors the background and text.
 * While the view is attached to a window it is registered with the shared CalendarManager. Each
 * reload of the calendar list looks the shown calendar up again by id and redraws it. Picker
 * results go to the CalendarChangeListener; when the view sits in MainActivity, an empty list or
 * the dialog's edit button starts ChooseCalendarFragment.
 */
package tk.beldavio.ical.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.util.List;

import tk.beldavio.icalimportexport.generic.R;

import app.calendar.ui.ChooseCalendarFragment;
import app.fragments.BaseCalendarFragment;
import app.support.CalendarTools;
import app.support.ColorUtils;
import app.support.DialogFactory;
import app.support.HtmlUtils;
import app.support.ViewClickGuard;
import app.ui.adapters.CalendarListAdapter;

import calendar.manager.CalendarManager;
import calendar.manager.CalendarManager.CalendarListener;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.model.models.AndroidCalendar;

/**
 * Shows an {@link AndroidCalendar} and lets the user pick another one.
 */
public class CalendarView extends RelativeLayout implements
		CalendarListener, View.OnClickListener {

	/**
	 * Chooses the format that updateTitle and updateDetails render. Changing it does not redraw by
	 * itself.
	 */
	public static enum DISPLAY_TYPE {
		// shows calendar access level + item count and change capability
		ACTIVE_CALENDAR_FOOTER,
		DEFAULT,
		/**
		 * Shows the details of the filled calendar
		 * ({@link CalendarView#setCalendar(AndroidCalendar)} must be called
		 * for this to have any effect)
		 */
		FULL,
		/** see {@link #FULL} but without showing item count */
		FULL_SKIP_UNINFORMATIVE
	}

	/**
	 * Receives the outcome of the picker dialog that onClick opens: a calendar the user picked, or
	 * a cancelled dialog.
	 */
	public static interface CalendarChangeListener {
		public void onCalendarSelected( AndroidCalendar calendar );
		public void onSelectionCancelled();
	}

	/**
	 * The chooser result as the activities name it: a chosen calendar or a cancelled chooser.
	 */
	public static interface OnCalendarChangedListener extends CalendarChangeListener {
		public void onCalendarChosen( AndroidCalendar calendar );
		public void onCalendarChooserCanceled();

		/**
		 * These defaults route the generic callbacks to the chooser-named methods, so implementers
		 * only write those two.
		 */
		@Override
		default void onCalendarSelected( AndroidCalendar calendar ) {
			onCalendarChosen(calendar);
		}

		@Override
		default void onSelectionCancelled() {
			onCalendarChooserCanceled();
		}
	}

	/**
	 * If set to true, changing the visibility of the view uses an
	 * {@link AlphaAnimation}.<br>
	 * By default its set to true.
	 */
	public static boolean animateVisibility = true;
	/**
	 * The calendar currently shown. It is null when none is set, or when a reload replaced it with
	 * a null lookup result.
	 */
	private AndroidCalendar calendar;
	/**
	 * Non-null only while the view is attached. It also records that this view is registered as a
	 * listener, so a repeated attach does not register it twice.
	 */
	private CalendarManager manager;

	private TextView titleView;

	private boolean preventEdit = false;

	private TextView detailsView;

	/**
	 * Besides receiving results, a null listener disables the edit button and the editor path for
	 * an empty list.
	 */
	private CalendarChangeListener listener;

	/**
	 * When true, a null calendar shows a gray "select calendar" prompt. When false, a null
	 * calendar hides the view.
	 */
	private boolean canAcceptNull = false;

	/** Describes the the details shown by this {@link CalendarView}. */
	private DISPLAY_TYPE displayType = DISPLAY_TYPE.ACTIVE_CALENDAR_FOOTER;

	public CalendarView( Context context, AttributeSet attrs ) {
		super(context, attrs);
		this.initViews();
	}

	private void initViews() {
		// The background is mutated so that the color filter set in applyCalendar tints only this
		// instance, not other users of the same drawable resource.
		this.setClickable(true);
		ViewCompat.setBackground(
				this,
				ContextCompat.getDrawable( getContext(),
						R.drawable.selectable_item_background ).mutate() );

		LayoutInflater.from( getContext() ).inflate( R.layout.calendar_view,
				this );
		this.titleView = (TextView) this.findViewById( R.id.title );
		this.detailsView = (TextView) this.findViewById( R.id.details );
	}

	private void updateTitle() {
		// Requires a non-null calendar. It is only called from the non-null branch of
		// applyCalendar.
		switch ( this.displayType ) {
		case ACTIVE_CALENDAR_FOOTER:
			titleView.setText(HtmlUtils.fromHtml(
					getResources().getString(R.string.calendar_view_small_title,
							this.calendar.getDisplayName())));
			break;
		case DEFAULT:
		case FULL:
			titleView.setText(HtmlUtils.fromHtml(
					getResources().getString(R.string.calendar_view_title,
							this.calendar.getDisplayName())));
			break;
		case FULL_SKIP_UNINFORMATIVE:
			titleView.setText(HtmlUtils.fromHtml(
					"<small>" +
					getResources().getString(R.string.calendar_view_title,
							this.calendar.getDisplayName())+"</small>"));
			break;
		}

	}

	private void openCalendarEditor() {
		final Context context = this.getContext();
		if ( context instanceof MainActivity ) {
			((MainActivity)context).startFragmentOrChooser(
						ChooseCalendarFragment.class,
						BaseCalendarFragment.createInScheduleArgs(false), 400,
						true, false );
		}
	}

	/**
	 * Redraws only when forced, when either calendar is null, or when the ids differ. For example,
	 * if id 5 is shown and another object with id 5 arrives unforced, nothing changes even if its
	 * name differs. onCalendarsLoaded forces the redraw so edits still appear.
	 */
	private void applyCalendar( AndroidCalendar calendar, boolean forceUpdate ) {
		if ( forceUpdate
				|| (this.calendar == null || calendar == null || this.calendar.getId() != calendar
						.getId()) ) {
			this.calendar = calendar;
			if ( calendar == null ) {
				if ( this.canAcceptNull ) {
					titleView.setText(HtmlUtils.fromHtml(
							this.getResources().getString(
									R.string.select_calendar_title)));
					detailsView.setText(HtmlUtils.fromHtml(this
							.getResources().getString(
									R.string.select_calendar_details)));
					final Drawable background = this.getBackground();
					// Light gray stands in for a calendar color, and the text color is picked to
					// contrast with it.
					final int defaultColor = Color.LTGRAY;
					final int complement = ColorUtils
							.contrastingTextColor(defaultColor);
					titleView.setTextColor( complement );
					detailsView.setTextColor( complement );
					background.setColorFilter( defaultColor,
							PorterDuff.Mode.SRC_IN );
				} else {
					this.setVisibility( View.GONE );
				}
			} else {
				// A reload keeps the visibility that the screen chose; a newly set calendar shows.
				if ( !forceUpdate ) {
					this.setVisibility( View.VISIBLE );
				}
				this.updateTitle();
				// isClickable decides whether the "change calendar" hint is appended to the
				// details.
				this.updateDetails(this.isClickable());
				final Drawable background = this.getBackground();
				final int color = this.calendar.getColorNoAlpha();
				final int complement = ColorUtils.contrastingTextColor(color);
				this.titleView.setTextColor( complement );
				this.detailsView.setTextColor( complement );
				// SRC_IN keeps the background's shape and alpha but replaces its color with the
				// calendar color.
				background.setColorFilter( color, PorterDuff.Mode.SRC_IN );
			}
		}
	}

	/**
	 * The "real" update method whose behavior is controlled by
	 * {@link #displayType}.<br>
	 * Default is to display access level and item count
	 */
	private void updateDetails(boolean clickable) {
		// With no calendar the details text is left untouched. This makes the interaction toggles
		// do nothing to the text before a calendar is set.
		if ( this.calendar != null ) {
			switch ( this.displayType ) {
			case DEFAULT:
			case ACTIVE_CALENDAR_FOOTER:
				final String accessLevel = this.getResources().getString(
						this.calendar.getAccessLevel().getResId());
				final String itemCount = this.getResources().getString(
						R.string.item_count, this.calendar.getEntryCount());
				// The hint is separated from the item count by three non-breaking spaces.
				if (clickable)
					detailsView.setText(
							HtmlUtils.fromHtml("<b>" +
							accessLevel +"</b>, "+ itemCount + "&nbsp;&nbsp;&nbsp;" + getResources().getString(R.string.change_calendar)));
				else
					detailsView.setText(
							HtmlUtils.fromHtml("<b>" +
							accessLevel +"</b>, "+ itemCount));
				break;
			case FULL:
				if (clickable)
					this.detailsView.setText(HtmlUtils.fromHtml( this.getFullDetailsHtml() + "<br>" +
							this.getResources().getString(R.string.change_calendar)));
				else
					this.detailsView.setText(HtmlUtils.fromHtml( this.getFullDetailsHtml()));
				break;
			case FULL_SKIP_UNINFORMATIVE:
				if (clickable)
					this.detailsView.setText(HtmlUtils.fromHtml(
						"<small>" +
							this.getUninformativeDetailsHtml() + "<br>" + this.getResources()
							.getString(R.string.change_calendar)+"</small>"));
				else
					this.detailsView.setText(HtmlUtils.fromHtml(
						"<small>" +
							this.getUninformativeDetailsHtml()+"</small>"));
				break;
			}

		}
	}

	/**
	 * Removes the hint immediately, together with clickability.
	 */
	public void disableInteraction(){
		setClickable(false);
		updateDetails(false);
	}

	/**
	 * Clickability returns at once, but the hint reappears only after 500 ms. The delayed task
	 * renders whatever calendar and display type are current at that moment.
	 */
	public void enableInteraction(){
		setClickable(true);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				updateDetails(true);
			}
		},500);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if ( this.manager == null ) {
			this.manager = CalendarManager.getInstance( this.getContext() );
			this.manager.addListener( this );
		}
	}

	@Override
	public void onClick( View v ) {
		// Each click requests the calendar list again and acts in the callback, instead of using a
		// cached list.
		ViewClickGuard.debounceClick(v);
		CalendarManager.getInstance(this.getContext()).requestCalendars(
				new CalendarListener() {
					@Override
					public void onCalendarsLoaded( List< AndroidCalendar > items ) {
						// With preventEdit the dialog opens even for an empty list, with no edit
						// button. Otherwise an empty list skips the dialog and goes straight to
						// the editor.
						if (items.size() > 0 || preventEdit) {
							// show the calendars to the user
							final CalendarListAdapter adapter = new CalendarListAdapter(
									getContext());
							adapter.setItems( items );
							// Stays null when there is no listener or editing is prevented; that
							// null is what showSectionPicker receives.
							DialogInterface.OnClickListener editListener = null;
							if ( listener != null && !preventEdit )
								editListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog,
											int which ) {
										openCalendarEditor();
									}
								};
							// since we already have the calendars, show the
							// chooser
							final Dialog alertDialog = DialogFactory
									.showSectionPicker(
											getContext(),
											adapter,
											new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(
														AdapterView parent,
														View view,
														int position, long id ) {
													final AndroidCalendar selectedCalendar = (AndroidCalendar) parent
															.getAdapter()
															.getItem(position);
													// The view is updated before the listener runs, so
													// getCalendar already returns the pick inside the
													// callback.
													setCalendar(selectedCalendar);
													if ( listener != null )
														listener.onCalendarSelected(selectedCalendar);
												}
											}, editListener );

							// Only cancelling the dialog reports onSelectionCancelled; picking an
							// item reports the selection instead.
							alertDialog
									.setOnCancelListener( new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel( DialogInterface dialog ) {
											if ( listener != null )
												listener.onSelectionCancelled();
										}

									} );
						} else {
							// got no calendars - should open the calendar
							// editor for creating an calendar.
							if ( listener != null && !preventEdit )
								openCalendarEditor();
						}
					}
				});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The manager is cleared so that a later attach registers this view again.
		if ( this.manager != null ) {
			this.manager.removeListener( this );
			this.manager = null;
		}
	}

	@Override
	public void onCalendarsLoaded( List< AndroidCalendar > items ) {
		if ( this.calendar != null ) {
			if ( this.calendar.getId() != 0L )
				this.calendar = CalendarTools.findCalendarInList( this.calendar.getId(),
						items );
			this.applyCalendar( this.calendar, true );
		}
	}

	public void setCalendar( AndroidCalendar calendar ) {
		// setOnClickListener makes the view clickable, so the earlier state is saved and restored.
		// A prior disableInteraction therefore survives a new calendar.
		final boolean clickable = this.isClickable();
		this.setOnClickListener( this );
		this.setClickable(clickable);
		this.applyCalendar( calendar, false );
	}

	/**
	 * internally invoked {@link AlphaAnimation} setter for when
	 * {@link #animateVisibility} is set to true.
	 */
	@Override
	public void setVisibility( int visibility ) {
		// The static flag applies to all instances. A fade runs only on a real change into VISIBLE
		// or GONE, so repeating the same value never restarts the animation.
		if ( animateVisibility ) {
			if ( visibility == View.VISIBLE &&
					this.getVisibility() != View.VISIBLE ) {
				this.clearAnimation();
				final Animation anim = new AlphaAnimation( 0, 1 );
				anim.setDuration( 500 );
				this.startAnimation( anim );
			} else if ( visibility == View.GONE &&
					this.getVisibility() != View.GONE ) {
				this.clearAnimation();
				final Animation anim = new AlphaAnimation( 1, 0 );
				anim.setDuration( 500 );
				this.startAnimation( anim );
			}
		}
		// Runs in every case, so visibility changes even with animations off or for INVISIBLE.
		super.setVisibility(visibility);
	}

	/** convenience for empty calendar names */
	private String getEmpty( String s ) {
		// Null and empty both become "-".
		if ( TextUtils.isEmpty( s ) ) {
			s = "-";
		}
		return s;
	}

	private String getYesNoText( boolean value ) {
		return this.getResources().getString(
				value ? R.string.yes : R.string.no );
	}

	private String getFullDetailsHtml() {
		// The arguments must keep the order of the placeholders in calendar_view_detail_extended.
		return this
				.getResources()
				.getString(
						R.string.calendar_view_detail_extended,
						this.getEmpty( this.calendar.getName() ),
						this.calendar.getEntryCount(),
						this.getEmpty( this.calendar.getOwnerAccount() ),
						this.getEmpty( this.calendar.getAccountName() ),
						this.getEmpty( this.calendar.getAccountType() ),
						this.getYesNoText( this.calendar.isVisible() ),
						this.getYesNoText( this.calendar.isSyncable() ),
						this.getResources().getString(
								this.calendar.getAccessLevel().getResId()) );
	}

	/**
	 * writes the details of the current calendar into an html formated string
	 */
	private String getUninformativeDetailsHtml() {
		return this
				.getResources()
				.getString(
						R.string.calendar_view_detail_uninformative,
						this.getShortenedEmpty(this.calendar.getName()),
						this.getShortenedEmpty(this.calendar.getOwnerAccount()),
						this.getShortenedEmpty(this.calendar.getAccountName()),
						this.getShortenedEmpty(this.calendar.getAccountType()));
	}

	private String getShortenedEmpty( String s ) {
		// A 25-character name becomes its first 20 characters plus an ellipsis, 21 in all. A name
		// of exactly 20 characters stays unchanged.
		String out = getEmpty( s );
		int maxLength = 20;

		if ( out.length() > maxLength )
			out = out.substring(0,maxLength)+"\u2026";
		return out;
	}

	public AndroidCalendar getCalendar() {
		return this.calendar;
	}

	/** see {@link #canAcceptNull} */
	public void setCanAcceptNull( boolean canAcceptNull ) {
		this.canAcceptNull = canAcceptNull;
	}

	/** @see #displayType */
	public void setDisplayType( DISPLAY_TYPE displayType ) {
		// Takes effect on the next applyCalendar or interaction toggle.
		this.displayType = displayType;
	}

	public void setOnCalendarChangedListener(
			CalendarChangeListener onCalendarChangedListener ) {
		this.listener = onCalendarChangedListener;
	}

	/**
	 * Setting this to true prevents this {@link CalendarView} to interactively
	 * switch to the {@link ChooseCalendarFragment} to edit the current
	 * calendar.<br>
	 * The default is false
	 */
	public void setPreventEdit( boolean preventCalendarEditByUser ) {
		this.preventEdit = preventCalendarEditByUser;
	}

}
