/*
 * Brings up the LevelPlay SDK for the mediation layer and reports whether it is already running.
 * initialize parses the raw parameter map, then initLevelPlay runs the IronSource init check,
 * reads toggles, applies consent, registers impression handling and the optional test suite, and
 * only then calls LevelPlay.init through initializeLevelPlaySdk and initializeSdk. Segment
 * properties are configured only after that call yields success. lastAppKey is the shared state
 * that isInitialized compares against to detect a request for a different app key.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.IronSourceSdkInitChecker
import com.drabenex.xmediator.mediation.levelplay.utils.AdapterDisabler
import com.drabenex.xmediator.mediation.levelplay.utils.LevelPlayConsentUtils
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayInitRequest
import java.lang.ref.WeakReference

object LevelPlayInitializer {

    /**
     * App key that isInitialized compares against; while it is null, isInitialized reports
     * success(false).
     */
    internal var lastAppKey: String? = null

    /**
     * A stored key that differs from the requested one returns ReInitialization straight out of
     * the function through the non-local return; otherwise the result is whether any key is
     * stored. Example: stored "A" and requested "B" gives the error, stored "A" and requested "A"
     * gives success(true), and nothing stored gives success(false).
     */
    fun isInitialized(initParams: LevelPlayInitParams): Either<AdapterLoadError, Boolean> {
        return lastAppKey
            ?.takeIf { it != initParams.appKey }
            ?.let { return error(AdapterLoadError.ReInitialization) }
            ?: success(lastAppKey != null)
    }

    suspend fun initialize(
        params: Map<String, Any?>,
        activity: WeakReference<Activity?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Unit> {
        return LevelPlayInitParams
            .createFrom(params)
            .flatMap { initLevelPlay(it, activity, applicationContext) }
    }

    fun updateUserId(userId: String) {
        XMediatorLogger.debug(debugCategory) { "Updating user id to: $userId" }
        LevelPlay.setDynamicUserId(userId)
    }

    private suspend fun initLevelPlay(
        initParams: LevelPlayInitParams,
        activity: WeakReference<Activity?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Unit> {
        // Each flatMap step runs only if the previous one succeeded, so a failed IronSource check
        // leaves the SDK untouched and a failed init skips segment configuration.
        return IronSourceSdkInitChecker
            .checkInit(javaClass)
            .flatMap {
                XMediatorLogger.info(debugCategory) { "Initializing SDK with params: $initParams" }

                // Toggles must be read before setTestSuite, which checks
                // LevelPlayToggles.enableIntegrationTestSuite.
                LevelPlayToggles.readFrom(initParams, applicationContext)

                // Consent is applied before LevelPlay.init is reached further down this chain.
                LevelPlayConsentUtils.setupConsentBeforeInit(initParams.consent)
                LevelPlayImpressionDataHandler.register()
                setTestSuite(applicationContext)

                initializeLevelPlaySdk(applicationContext, initParams, activity)
            }
            .flatMap {
                LevelPlaySegmentSetter.configure(initParams.userCustomProperties)
                success(Unit)
            }
    }

    private suspend fun initializeLevelPlaySdk(
        applicationContext: Context,
        initParams: LevelPlayInitParams,
        activity: WeakReference<Activity?>
    ): Either<AdapterLoadError, Unit> = wrapCallback { safeContinuation ->
        disableAdapters(initParams)
        // Adapters are disabled just before this point. The Activity is preferred while it is
        // still alive; if the weak reference was cleared, the application context is passed to
        // LevelPlay.init instead.
        val currentActivity = activity.get()
        initializeSdk(currentActivity ?: applicationContext, initParams.appKey, initParams.userId, safeContinuation)
    }

    /**
     * Initializes the LevelPlay SDK
     */
    private fun initializeSdk(
        context: Context,
        appKey: String,
        userId: String?,
        safeContinuation: SafeContinuation<Either<AdapterLoadError, Unit>>
    ) {
        val requestBuilder = LevelPlayInitRequest.Builder(appKey)
        // A non-null user id is set both as the dynamic user id and on the init request; a null id
        // skips both.
        userId?.let {
            LevelPlay.setDynamicUserId(it)
            requestBuilder.withUserId(it)
        }
        val initRequest = requestBuilder.build()
        // The listener holds the continuation, so the Either returned by initializeLevelPlaySdk is
        // whatever this listener resumes it with.
        val listener = InitSdkListener(safeContinuation, appKey)
        LevelPlay.init(context, initRequest, listener)
    }

    // region Extras
    private fun setTestSuite(applicationContext: Context) {
        // Runs only when the toggle is on: it validates the integration and sets the is_test_suite
        // metadata.
        if (LevelPlayToggles.enableIntegrationTestSuite) {
            LevelPlay.validateIntegration(applicationContext)
            LevelPlay.setMetaData("is_test_suite", "enable")
        }
    }

    private fun disableAdapters(params: LevelPlayInitParams) {
        val adaptersDisabled = params.adaptersDisabled
        // Both the permission flag and a non-null list are required; if either is missing,
        // AdapterDisabler is not called.
        if (params.adaptersCanBeDisabled && adaptersDisabled != null) {
            XMediatorLogger.debug(Category.levelPlay) { "disabling adapters: $adaptersDisabled" }
            AdapterDisabler.disableAdapters(adaptersDisabled)
        }
    }
    // endregion Extras
}
