/*
 * A singleton continuation standing for work already finished: asking for its context or resuming
 * it throws IllegalStateException, and toString gives the same message.
 */
package core.continuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class EmptyContinuation implements Continuation {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();

    @Override
    public CoroutineContext getContext() {
        throw new IllegalStateException("This continuation is already complete".toString());
    }

    @Override
    public void resumeWith(Object result) {
        throw new IllegalStateException("This continuation is already complete".toString());
    }

    /**
     * Private, so INSTANCE is the only object of this type.
     */
    private EmptyContinuation() {
    }

    @Override
    public String toString() {
        return "This continuation is already complete";
    }
}
