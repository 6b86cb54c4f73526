package app.util2;

/**
 * Marks a model that keeps a stated contract with its readers; it declares no members.
 */
public interface Contract {
}
