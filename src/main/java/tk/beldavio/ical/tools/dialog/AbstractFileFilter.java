/*
 * Declares an empty abstract class that has no members.
 */
package tk.beldavio.ical.tools.dialog;

public abstract class AbstractFileFilter {
}
