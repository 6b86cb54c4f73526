/*
 * Builds Android Handlers whose messages are asynchronous, and sets up one main-thread dispatcher
 * on top of such a Handler. The Handler is created through whichever path the running API level
 * offers, and falls back to a plain Handler where a path is not available.
 */
package app.dispatch

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.InvocationTargetException

object MainDispatchers {

    @JvmField
    val mainDispatcher: HandlerDispatcher? = kotlin.runCatching {
        // runCatching turns any exception thrown while building the main Handler into null, so
        // callers must check for null.
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    @Volatile
    @SuppressLint("NewApi")
    @Suppress("UNNECESSARY_SAFE_CALL")
    private var choreographer: Choreographer? = null

    @JvmStatic
    @Throws(
            IllegalAccessException::class,
            InstantiationException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
    )
    fun createHandler(looper: Looper, async: Boolean): Handler = when {
        !async -> Handler(looper)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN -> {
            // From API 28 the static createAsync(Looper) is looked up by reflection. If it is
            // missing, NoSuchMethodException is thrown to the caller rather than falling back.
            if (Build.VERSION.SDK_INT >= 28) {
                @SuppressLint("NewApi", "DiscouragedPrivateApi")
                val method = Handler::class.java.getDeclaredMethod(
                        "createAsync",
                        Looper::class.java
                )
                method.invoke(null, looper) as Handler
            } else try {
                // On API levels 16 to 27 the constructor taking (Looper, Callback, boolean) is
                // called with async true. Only NoSuchMethodException falls back to an ordinary
                // Handler.
                Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType).newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
                Handler(looper)
            }
        }
        else -> Handler(looper)
    }
}
