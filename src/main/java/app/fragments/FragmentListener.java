package app.fragments;

/**
 * Implemented by ChooseCalendarFragment; the code calls nothing through it.
 */
public interface FragmentListener {
}
