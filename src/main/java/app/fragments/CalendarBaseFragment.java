package app.fragments;

/**
 * Marks a screen that works on a calendar: MainActivity opens the calendar chooser before it when
 * no calendar is chosen yet, and CalendarActivity shows the calendar bar while it is on screen.
 */
public interface CalendarBaseFragment {
}
