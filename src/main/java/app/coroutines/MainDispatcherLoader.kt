package app.coroutines

import android.os.Handler
import android.os.Looper
import java.lang.reflect.InvocationTargetException

object MainDispatcherLoader {
    // Where Handler.createAsync is absent (below API 28), a plain handler on the main looper is used.
    @JvmField
    val main: HandlerDispatcher? = runCatching {
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    }.recoverCatching { HandlerContext(createHandler(Looper.getMainLooper(), false)) }.getOrNull()

    @JvmStatic
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun createHandler(looper: Looper?, async: Boolean): Handler {
        // Reflection failures propagate to the caller; the non-async path instead requires a
        // non-null looper.
        return if (async) {
            // Handler.createAsync is resolved reflectively
            val method = Handler::class.java.getDeclaredMethod(
                "createAsync", Looper::class.java
            )
            method.invoke(null, looper) as Handler
        } else {
            Handler(looper!!)
        }
    }

}
