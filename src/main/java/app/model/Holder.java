package app.model;

/**
 * Marks a type that holds a value; ValueHolder adds the getter.
 */
public interface Holder {
}
