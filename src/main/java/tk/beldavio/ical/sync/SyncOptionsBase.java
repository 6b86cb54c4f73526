/*
 * Declares an empty abstract base class with no fields or methods.
 */
package tk.beldavio.ical.sync;

public abstract class SyncOptionsBase {
}
