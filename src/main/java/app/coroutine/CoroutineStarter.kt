/*
 * Runs a suspend block at once on the calling thread, in two ways. runAndResume passes the block's
 * outcome to a completion continuation, while runInScope returns the outcome to its caller. Both
 * treat COROUTINE_SUSPENDED as "not finished yet": under the coroutine contract, the block then
 * resumes the continuation itself later. Any exception the block throws is caught, so it never
 * escapes unreported.
 */
package app.coroutine

import core.continuation.ContinuationProbes
import functions.SuspendBlock
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.internal.v_2
import kotlinx.coroutines.l_2
import kotlinx.coroutines.v0_2

/**
 * Starts suspend blocks directly in the calling thread.
 */
object CoroutineStarter {

    @JvmStatic
    fun runAndResume(block: SuspendBlock<Any?, Any?>,
                     receiver: Any?,
                     completion: Continuation<Any?>
    ) {

        // The block receives the continuation returned by probeCreated, not the raw completion,
        // and all later results go to that same object.
        val probeCompletion = ContinuationProbes.probeCreated(completion)

        val result: Any? = try {
            val context = completion.context
            // The value returned by c is handed back to a in the finally below, so that pair runs
            // even when the block throws.
            val threadContexts = kotlinx.coroutines.internal.c(context, null)
            try {
                block.invoke(receiver, probeCompletion)
            } finally {
                kotlinx.coroutines.internal.a(context, threadContexts)
            }
        } catch (e: Throwable) {
            // A throw from the block is reported once, as a failure, and the method returns, so
            // the success path below cannot also run.
            probeCompletion.resumeWith(Result.failure(e))
            return
        }

        if (result !== COROUTINE_SUSPENDED) {
            probeCompletion.resumeWith(Result.success(result))
        }
    }

    @JvmStatic
    fun runInScope(
            coroutineScope: v_2<Any?>,
            receiver: Any?,
            block: SuspendBlock<Any?, Any?>
    ): Any? {

        val result: Any? = try {
            block.invoke(receiver, coroutineScope)
        } catch (e: Throwable) {
            // A thrown exception becomes the result value, so it goes through the same O handling
            // as a normal result.
            l_2(e)
        }

        if (result === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }

        val resultState = coroutineScope.O(result)

        if (resultState === v0_2.b) {
            return COROUTINE_SUSPENDED
        }

        // If O produced an l_2, its a field is rethrown to the caller instead of being returned.
        if (resultState is l_2) {
            throw resultState.a
        }

        return v0_2.h(resultState)

    }
}
