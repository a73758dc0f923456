/*
 * Lets one class own the shared ironSource SDK's init for the life of the process. The first class
 * to call checkInit becomes owner and is never replaced.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * The ironSource SDK is shared, so only one caller class may initialize it: the first to ask. Any
 * other gets Initialization.
 */
object IronSourceSdkInitChecker {
    private var initializingClass: Class<*>? = null

    /**
     * Synchronized, so two classes calling first at the same moment can't both become owner.
     * Example: A calls and gets success, B calls and gets Initialization, and A again gets
     * success.
     */
    @Synchronized
    fun checkInit(callerClass: Class<*>): Either<AdapterLoadError, Unit> {
        val owner = initializingClass ?: callerClass.also { initializingClass = it }
        return if (owner == callerClass) success(Unit) else error(AdapterLoadError.Initialization)
    }
}
