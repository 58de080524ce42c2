package app.coroutines

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.InvocationTargetException

object MainDispatcherLoader {
    @Volatile
    private var choreographer: Choreographer? = null

    // Where Handler.createAsync is absent (below API 28), a plain handler on the main looper is used.
    @JvmField
    val main: HandlerDispatcher? = runCatching f@ {
        return@f HandlerContext(createHandler(
            Looper.getMainLooper(), true
        ))
    }.recoverCatching { HandlerContext(createHandler(Looper.getMainLooper(), false)) }.getOrNull()

    @JvmStatic
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun createHandler(looper: Looper?, async: Boolean): Handler {
        val handler: Handler
        // Reflection failures propagate to the caller; the non-async path instead requires a
        // non-null looper.
        if (async) {
            // Handler.createAsync is resolved reflectively
            val method = Handler::class.java.getDeclaredMethod(
                "createAsync", Looper::class.java
            )
            handler = method.invoke(null, looper) as Handler
        } else {
            handler = Handler(looper!!)
        }
        return handler
    }

}
