/*
 * Bridges LevelPlay's init callbacks to a suspended init. Whichever callback the SDK calls resumes
 * the waiting continuation with success or a RequestFailed error, and both outcomes are logged.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener

/**
 * Resumes the init with its outcome. A success records the app key that isInitialized compares; a
 * failure carries the SDK's code and message.
 */
internal class InitSdkListener(
    private val continuation: SafeContinuation<Either<AdapterLoadError, Unit>>,
    private val appKey: String
) : LevelPlayInitListener {

    override fun onInitSuccess(configuration: LevelPlayConfiguration) {
        XMediatorLogger.info(Category.levelPlay) { "SDK initialized" }
        // Set before resuming, so the code that continues after init already sees the new key.
        LevelPlayInitializer.lastAppKey = appKey
        continuation.resume(success(Unit))
    }

    override fun onInitFailed(error: LevelPlayInitError) {
        XMediatorLogger.error(Category.levelPlay) { "SDK init failed: $error" }
        // The SDK's error code and message pass unchanged into RequestFailed.
        continuation.resume(error(AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage)))
    }
}
