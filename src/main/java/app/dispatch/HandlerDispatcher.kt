package app.dispatch

import kotlinx.coroutines.x0_2
import kotlinx.coroutines.x_2

/**
 * Base of the dispatchers that run their work on an Android [android.os.Handler].
 */
sealed class HandlerDispatcher : x0_2(), x_2
