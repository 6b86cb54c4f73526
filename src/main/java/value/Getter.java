package value;

/**
 * Marks a type whose value can be read; ValueHolder declares the get.
 */
public interface Getter {
}
