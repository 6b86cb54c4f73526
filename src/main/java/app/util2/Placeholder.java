/*
 * Provides one shared instance; the private constructor prevents any others.
 */
package app.util2;

public final class Placeholder {

    public static final Placeholder INSTANCE = new Placeholder();

    private Placeholder() {

    }

}
