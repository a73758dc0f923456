// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.utils

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Resumes its caller once; later resumes are ignored. */
class SafeContinuation<T>(private val continuation: Continuation<T>) {
    private val resumed = AtomicBoolean(false)

    fun resume(value: T) {
        if (resumed.compareAndSet(false, true)) continuation.resume(value)
    }
}

/** Suspends until the callback-based work started by [block] resumes the continuation. */
suspend fun <T> wrapCallback(block: (SafeContinuation<T>) -> Unit): T =
    suspendCancellableCoroutine { block(SafeContinuation(it)) }

/** As [wrapCallback], with the work started in [context]. */
suspend fun <T> wrapCallback(context: CoroutineContext, block: (SafeContinuation<T>) -> Unit): T =
    withContext(context) { wrapCallback(block) }
