/*
 * Declares an empty abstract class that has no members.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

public abstract class ConnectionHandleMarker
{
}
