/*
 * Empty abstract base class with no members for subclasses to inherit.
 */
package tk.beldavio.ical.sync;

public abstract class AbstractCalendarHelper {
}
