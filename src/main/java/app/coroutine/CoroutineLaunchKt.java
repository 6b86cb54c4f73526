/*
 * Starts a suspend block, or an already created continuation, under interception, handing it a
 * Unit result through the f_2 helpers. Both entry points wrap the whole start in a catch that
 * sends any throwable to a completion continuation as a failure and then rethrows it, so the
 * caller still sees the exception. The $default variant settles the optional cancellation handler
 * from a bit mask before delegating.
 */
package app.coroutine;

import app.functions.CancellationHandler;
import app.functions.SuspendBlock;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.f_2;

import app.util2.FailureFactory;
import app.util2.UnitValue;

public abstract class CoroutineLaunchKt {
    // Reports the failure to the completion and rethrows it unchanged.
    private static final void resumeWithFailure(Continuation completion, Throwable th) {
        Result.Companion companion = Result.Companion;
        completion.resumeWith(Result.a(FailureFactory.createFailure(th)));
        // sneakyThrow throws before it returns, and the throw keyword only tells the compiler this
        // method never completes normally; the original throwable, checked or not, reaches the
        // caller unwrapped.
        throw CoroutineLaunchKt.<RuntimeException>sneakyThrow(th);
    }

    /**
     * Any throwable from building, intercepting or starting the continuation goes to continuation,
     * the same object the block was given as its completion, and is then rethrown.
     */
    public static final void startCoroutineCancellable(SuspendBlock suspendBlock, Object receiver, Continuation continuation, CancellationHandler cancellationHandler) {
        try {
            Continuation intrinsicCompletion = IntrinsicsKt.intercepted(IntrinsicsKt.a(suspendBlock, receiver, continuation));
            Result.Companion companion = Result.Companion;
            f_2.b(intrinsicCompletion, Result.a(UnitValue.INSTANCE), cancellationHandler);
        } catch (Throwable th) {
            resumeWithFailure(continuation, th);
        }
    }

    /**
     * Failures here go to fatalCompletion, not to the continuation being started, so the caller
     * chooses which continuation hears about a failed start.
     */
    public static final void startCoroutineCancellable(Continuation continuation, Continuation fatalCompletion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            f_2.c(intercepted, Result.a(UnitValue.INSTANCE), null, 2, null);
        } catch (Throwable th) {
            resumeWithFailure(fatalCompletion, th);
        }
    }

    public static void startCoroutineCancellable$default(SuspendBlock suspendBlock, Object obj, Continuation continuation, CancellationHandler cancellationHandler, int i5, Object obj2) {
        // Bit 4 of i5 marks the handler as omitted: i5 = 4 replaces whatever was passed with null,
        // while i5 = 0 keeps it.
        if ((i5 & 4) != 0) {
            cancellationHandler = null;
        }
        startCoroutineCancellable(suspendBlock, obj, continuation, cancellationHandler);
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
