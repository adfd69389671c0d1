package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Scopes and dispatchers of the SDK. Every scope has a SupervisorJob, so one failed child does not
 * cancel its siblings, and cancelling the scope's context stops all of them.
 */
object ThreadUtils {

    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun createScope(name: String, dispatcher: CoroutineDispatcher): CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher + CoroutineName(name))

    fun createMainScope(name: String): CoroutineScope = createScope(name, Dispatchers.Main)

    fun createMainImmediateScope(name: String): CoroutineScope = createScope(name, Dispatchers.Main.immediate)

    fun createIOScope(name: String): CoroutineScope = createScope(name, ioDispatcher)

    /**
     * Runs [block] now when already on the main thread, otherwise posts it there.
     */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}

suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T =
    withContext(ThreadUtils.ioDispatcher, block)

suspend fun <T> withMainContext(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main, block)
