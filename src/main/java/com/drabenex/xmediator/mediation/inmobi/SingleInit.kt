/*
 * Guards a one-time SDK init. run serializes callers on a mutex, runs the init only until one
 * succeeds, and stores the params of that success; isInitializedFor then compares later params
 * against them. A failed init stores nothing, so the next run tries again.
 */
package com.drabenex.xmediator.mediation.inmobi

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs an SDK init once, one caller at a time, and remembers the params of the one that
 * succeeded.
 */
internal class SingleInit<T> {
    private val mutex = Mutex()
    private var initializedWith: T? = null

    /** No init yet: false; one with the same params: true; one with other params: ReInitialization. */
    fun isInitializedFor(params: T): Either<AdapterLoadError, Boolean> = when (initializedWith) {
        null -> success(false)
        // Compared with equals, so for data classes equal field values count as the same params.
        params -> success(true)
        else -> error(AdapterLoadError.ReInitialization)
    }

    /** Runs [init] unless an init already succeeded, whose params then decide the answer. */
    suspend fun run(params: T, init: suspend () -> Either<AdapterLoadError, Unit>): Either<AdapterLoadError, Unit> =
        mutex.withLock {
            // Example: after a success with A, run(A) returns Success without calling init, and
            // run(B) returns ReInitialization.
            if (initializedWith != null) return isInitializedFor(params).flatMap { success(Unit) }
            init().also { if (it is Either.Success) initializedWith = params }
        }
}
