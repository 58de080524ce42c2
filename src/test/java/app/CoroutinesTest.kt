/*
 * Robolectric tests of the main dispatcher loader and the default exception handler. The first
 * test launches a coroutine on MainDispatcherLoader.main and advances the main looper by hand to
 * show when the body and its resumption after delay run. The second swaps the thread's
 * uncaught-exception handler to capture what a failed coroutine passes on.
 */
package app

import android.os.Looper
import app.coroutines.DefaultExceptionHandler
import app.coroutines.MainDispatcherLoader
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class CoroutinesTest {
    @Test
    fun mainDispatcherRunsCoroutinesAndTheirDelaysOnTheMainLooper() {
        val main = MainDispatcherLoader.main!!
        val steps = mutableListOf<String>()
        CoroutineScope(main).launch {
            steps += "started on main: ${Looper.myLooper() == Looper.getMainLooper()}"
            delay(500)
            steps += "resumed"
        }
        // Dispatch only posts to the main looper, so nothing has run before the looper is idled.
        assertEquals(emptyList<String>(), steps)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("started on main: true"), steps)
        // Advancing by 499 ms leaves the 500 ms delay pending, and one more millisecond reaches
        // it.
        ShadowLooper.idleMainLooper(499, MILLISECONDS)
        assertEquals(1, steps.size)
        ShadowLooper.idleMainLooper(1, MILLISECONDS)
        assertEquals("resumed", steps.last())

        var ranInPlace = false
        // The immediate dispatcher needs no dispatch on the main thread, so launch runs the body
        // before it returns.
        CoroutineScope(main.immediate).launch { ranInPlace = true }
        assertTrue(ranInPlace)

        // createHandler is checked in both its async and plain forms to stay bound to the looper
        // it was given.
        for (async in listOf(false, true)) {
            assertSame(Looper.getMainLooper(), MainDispatcherLoader.createHandler(Looper.getMainLooper(), async).looper)
        }
    }

    @Test
    fun defaultExceptionHandlerHandsAFailedCoroutinesExceptionToTheThread() {
        val handler = DefaultExceptionHandler()
        // Unconfined runs the failing body at once on this thread, and SupervisorJob keeps the
        // failure from cancelling a parent, so the handler in the context receives it.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined + handler)
        assertSame(handler, scope.coroutineContext[CoroutineExceptionHandler.Key])

        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        var uncaught: Throwable? = null
        // The previous handler is restored in finally, so later code on this thread keeps its own.
        thread.setUncaughtExceptionHandler { _, e -> uncaught = e }
        try {
            scope.launch { throw IllegalStateException("failed") }
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
        assertEquals("failed", uncaught?.message)
    }
}
