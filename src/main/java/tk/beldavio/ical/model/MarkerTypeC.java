package tk.beldavio.ical.model;

/**
 * Empty marker type.
 */
public abstract class MarkerTypeC {

}
