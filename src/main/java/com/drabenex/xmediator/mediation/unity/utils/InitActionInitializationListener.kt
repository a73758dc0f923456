/*
 * Bridges the Unity Ads initialization callbacks to a suspended caller: the listener is handed a
 * SafeContinuation and resumes it with success when initialization completes, or with an
 * initialization error when it fails.
 */
package com.drabenex.xmediator.mediation.unity.utils

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

internal class InitActionInitializationListener(
    private val continuation: SafeContinuation<Either<AdapterLoadError, Unit>>
) : IUnityAdsInitializationListener {

    override fun onInitializationComplete() {
        continuation.resume(success(Unit))
    }

    /**
     * The SDK's error kind and message are only logged. The caller receives the generic
     * AdapterLoadError.Initialization, so those details go no further than the log.
     */
    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
        XMediatorLogger.error(Category.unity) { "initialization failed with error $error -> $message" }
        continuation.resume(error(AdapterLoadError.Initialization))
    }
}
