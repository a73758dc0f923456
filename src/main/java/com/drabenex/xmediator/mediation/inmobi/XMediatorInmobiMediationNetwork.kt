/*
 * Connects the InMobi SDK to the mediation layer. It parses the incoming parameter maps into init
 * or load params, starts the SDK, and builds banner or fullscreen adapters. Privacy flags from the
 * same maps are copied into one JSON consent object kept on the instance. That object goes to the
 * SDK at init and again before each adapter is created. Any parse failure is returned unchanged as
 * the error side of the Either, before an adapter is built or the SDK is started.
 */
package com.drabenex.xmediator.mediation.inmobi

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.inmobi.utils.inMobi
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

import java.lang.ref.WeakReference

import org.json.JSONObject

class XMediatorInmobiMediationNetwork : MediationNetwork, ServerBidderNetwork {

    /**
     * Shared across every initialize and create call, so values set by one call remain until a
     * later call overwrites them. A map without a Boolean consent entry leaves the earlier consent
     * in place.
     */
    private val consentObject: JSONObject = JSONObject()

    private var inMobiSdk: InMobiSdk? = null

    /**
     * Init requests are delegated through this object, keyed by the parsed InMobiInitParams.
     */
    internal val initOrchestrator: SingleInit<InMobiInitParams> = SingleInit()

    /**
     * Only parses the params and asks initOrchestrator about them. The consent object and the SDK
     * are left untouched.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        val initParams = when (val either = InMobiInitParams.createFrom(params)) {
            is Either.Error -> return error(either.error)
            is Either.Success -> either.value
        }

        return initOrchestrator.isInitializedFor(initParams)
    }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity?>
    ): Either<AdapterLoadError, Unit> {
        // Runs before parsing so that consentObject is filled before it is handed to
        // InMobiSdk.init below. It still runs when parsing then fails.
        setUpConsent(params)
        val initParams = when (val either = InMobiInitParams.createFrom(params)) {
            is Either.Error -> return error(either.error)
            is Either.Success -> either.value
        }

        if (initParams.verbose) {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG)
            XMediatorLogger.debug(Category.inMobi) { "setLogLevel ERROR" }
        }

        // The lambda is the only code that starts the SDK. It is handed to initOrchestrator rather
        // than called directly here.
        return initOrchestrator.run(initParams) { initializeInMobi(applicationContext, initParams) }
    }

    /**
     * Adapts the SDK's callback to a suspend result through the continuation that wrapCallback
     * supplies. A null sdkError gives success(Unit). Any other error becomes RequestFailed
     * carrying the SDK error's message.
     */
    private suspend fun initializeInMobi(
        applicationContext: Context,
        inMobiInitParams: InMobiInitParams
    ): Either<AdapterLoadError, Unit> =
        wrapCallback { continuation ->
            InMobiSdk.init(
                applicationContext,
                inMobiInitParams.sdkKey,
                consentObject,
                object : SdkInitializationListener {
                    override fun onInitializationComplete(sdkError: Error?) {
                        if (sdkError == null) {
                            continuation.resume(success(Unit))
                        } else {
                            continuation.resume(error(AdapterLoadError.RequestFailed(message = sdkError.message)))
                        }
                    }
                }
            )
        }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Pushes the latest consent and age flags to the SDK before parsing, so they are refreshed
        // even when the load params turn out invalid.
        updateConsent(params)

        val inMobiLoadParams =
            when (val either = InMobiLoadParams.createFrom(params)) {
                is Either.Error -> return error(either.error)
                is Either.Success -> either.value
            }

        return success(
            InMobiFullscreenAdapter(
                application,
                inMobiLoadParams
            )
        )
    }

    /**
     * Builds the same InMobiFullscreenAdapter type as the interstitial path. Only the declared
     * return type differs.
     */
    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, RewardedAdapter> {
        updateConsent(params)

        val inMobiLoadParams =
            when (val either = InMobiLoadParams.createFrom(params)) {
                is Either.Error -> return error(either.error)
                is Either.Success -> either.value
            }

        return success(
            InMobiFullscreenAdapter(
                application,
                inMobiLoadParams
            )
        )
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, BannerAdapter> {
        updateConsent(params)

        val inMobiLoadParams =
            when (val either = InMobiLoadParams.createFrom(params)) {
                is Either.Error -> return error(either.error)
                is Either.Success -> either.value
            }

        return success(
            InMobiBannerAdapter(
                application,
                inMobiLoadParams,
                bannerSize
            )
        )
    }

    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return success(createServerBidderAdapter())
    }

    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return success(createServerBidderAdapter())
    }

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return success(createServerBidderAdapter())
    }

    /**
     * Returns a new anonymous object on each call with nothing overridden, so every member comes
     * from ServerBidderAdapter's own defaults. The banner, video and interstitial bidders all
     * share it.
     */
    private fun createServerBidderAdapter(): ServerBidderAdapter {
        return object : ServerBidderAdapter {}
    }

    /**
     * The order matters. The consent JSON is filled first, then sent with updateGDPRConsent, so
     * the SDK receives the values parsed from this map.
     */
    private fun updateConsent(params: Map<String, Any?>) {
        setUpConsent(params)
        setUpAgeRestrictedUser(params)
        InMobiSdk.updateGDPRConsent(consentObject)
    }

    /**
     * Only the first entry with the consent key and a Boolean value is used. A non-Boolean value
     * is skipped. For example, consent true with economic_area "eea" stores available=true and
     * applies "1". Any other area, or a missing one, stores "0".
     */
    private fun setUpConsent(params: Map<String, Any?>) {
        consentExtractor@ for ((key, value) in params) {
            if (key == "com_drabenex_xmediator_has_user_consent" && value is Boolean) {
                XMediatorLogger.debug(Category.inMobi) { "Setting setHasUserConsent with value: $value" }

                consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, value)
                if (params["com_drabenex_xmediator_economic_area"] == "eea") consentObject.put(
                  InMobiSdk.IM_GDPR_CONSENT_GDPR_APPLIES, "1"
                ) else consentObject.put(InMobiSdk.IM_GDPR_CONSENT_GDPR_APPLIES, "0")

                break@consentExtractor
            }
        }
    }

    /**
     * Calls the SDK only when the value is a real Boolean. A missing or non-Boolean entry leaves
     * the earlier age setting as it was.
     */
    private fun setUpAgeRestrictedUser(params: Map<String, Any?>) {
        params["com_x3mads_xmediator_is_child_directed"].let {
            val isAgeRestricted = it as? Boolean
            if (isAgeRestricted != null) InMobiSdk.setIsAgeRestricted(isAgeRestricted)
        }
    }
}
