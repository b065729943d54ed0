package com.elberex.core.services.repository

import com.elberex.core.data.api.BaseElberexBean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoroutineRequest<T> {
    /**
     * Only request is required. Without it, runCoroutine fails into onError.
     */
    internal var request: (suspend () -> T)? = null
    internal var success: (suspend (T, Int) -> Unit)? = null
    internal var error: (suspend (Throwable) -> Unit)? = null
    internal var completed: (suspend () -> Unit)? = null

    /** The work, run on Dispatchers.IO. */
    fun execute(block: suspend () -> T) {
        request = block
    }

    /** Gets the value and the envelope's error code (0 when the value carries none). */
    fun onSuccess(block: suspend (value: T, code: Int) -> Unit) {
        success = block
    }

    fun onError(block: suspend (Throwable) -> Unit) {
        error = block
    }

    /** Runs after success or error (not when the job is cancelled). */
    fun onCompleted(block: suspend () -> Unit) {
        completed = block
    }
}

/** Runs the request's work on Dispatchers.IO and its callbacks in this scope's context. */
fun <T> CoroutineScope.runCoroutine(block: CoroutineRequest<T>.() -> Unit): Job {
    val request = CoroutineRequest<T>().apply(block)
    return launch {
        try {
            val work = request.request ?: error("runCoroutine needs execute { }")
            val value = withContext(Dispatchers.IO) { work() }
            // The code comes from the envelope's error, or 0. Success is called even when the
            // envelope carries an error, so callers must check the code.
            request.success?.invoke(value, (value as? BaseElberexBean<*, *>)?.error?.code ?: 0)
        } catch (e: CancellationException) {
            // Rethrown so a cancellation is not reported as an error and completed is skipped.
            throw e
        } catch (e: Throwable) {
            // An exception thrown inside onSuccess also lands here. Without onError, the throwable
            // is only printed.
            request.error?.invoke(e) ?: e.printStackTrace()
        }
        // An exception from onError or completed goes to the scope.
        request.completed?.invoke()
    }
}
