/*
 * Creates a Kotlin Pair from two values through a static helper.
 */
package app.util2;

import kotlin.Pair;

public abstract class Pairs {

    public static final <A, B> Pair<A, B> pair(A a, B b) {
        return new Pair<>(a, b);
    }

}
