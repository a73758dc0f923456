/*
 * Connects the Yandex Mobile Ads SDK to the mediation layer as both a waterfall network and a
 * server bidder. Each entry point first parses the raw params into a YandexParamsModel and
 * reapplies the privacy settings to the SDK. It then either initializes the SDK or builds an
 * adapter from configurations made by the shared YandexRequestCreator. Initialization state lives
 * in a companion flag shared by all instances. The server-bidder factories depend on the
 * application context stored by initialize or isInitialized, so one of those must run before them.
 */
package com.drabenex.xmediator.mediation.yandex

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
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.x3mads.android.xmediator.core.api.ConsentUtils
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.common.AdType
import com.yandex.mobile.ads.common.MobileAds

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class XMediatorYandexMediationNetwork : MediationNetwork, ServerBidderNetwork {

    private val requestCreator: YandexRequestCreator = YandexRequestCreator()
    /**
     * Read by the server-bidder factories. Each call to initialize or isInitialized overwrites it
     * with the latest context.
     */
    private var applicationContext: Context? = null

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity?>
    ): Either<AdapterLoadError, Unit> {
        XMediatorLogger.debug(Category.yandex) { "Called #initialize adapter" }
        this.applicationContext = applicationContext

        val model = YandexParamsModel.createFrom(params)
        // Consent values are applied before the SDK is initialized. They are applied again on
        // every adapter creation, so values from later params also reach the SDK.
        updatePrivacyPolicies(model)

        MobileAds.enableLogging(model.verbose)

        // Initialization runs on the main dispatcher and stays suspended until the SDK's
        // completion callback resumes the continuation supplied by wrapCallback. That callback
        // also sets the shared flag before returning success.
        return withContext(Dispatchers.Main) {
            wrapCallback(coroutineContext) {
                XMediatorLogger.debug(Category.yandex) { "Thread initialized ${Thread.currentThread().name}" }
                MobileAds.initialize(applicationContext) {
                    XMediatorLogger.debug(Category.yandex) { "Adapter initialized" }
                    adapterInitialized.set(true)
                    it.resume(success(Unit))
                }
            }
        }
    }

    /**
     * Reports only the shared flag set by a completed initialize and does not query the SDK. It
     * also records the context, so bidder adapters can be built afterwards.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        this.applicationContext = applicationContext
        return success(adapterInitialized.get())
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        val model = YandexParamsModel.createFrom(params)
        updatePrivacyPolicies(model)
        // A failed request configuration is passed through unchanged as the error. Otherwise its
        // value is handed to the new interstitial adapter.
        return when (val requestConfig = requestCreator.createAdRequestConfiguration(model)) {
            is Either.Error -> error(requestConfig.error)
            is Either.Success -> success(YandexInterstitialAdapter(application, requestConfig.value))
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, RewardedAdapter> {
        val model = YandexParamsModel.createFrom(params)
        updatePrivacyPolicies(model)
        return when (val requestConfig = requestCreator.createAdRequestConfiguration(model)) {
            is Either.Error -> error(requestConfig.error)
            is Either.Success -> success(YandexRewardedAdapter(application, requestConfig.value))
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, BannerAdapter> {
        val model = YandexParamsModel.createFrom(params)
        updatePrivacyPolicies(model)
        // The banner path checks the ad unit itself. A missing adUnitId stops creation with
        // InvalidConfiguration before the size or request is built.
        val adUnitId = model.adUnitId ?: return error(AdapterLoadError.InvalidConfiguration)
        // Width and height are passed through as given: a 320x50 BannerSize becomes
        // fixedSize(application, 320, 50).
        val adSize = BannerAdSize.fixedSize(application, bannerSize.width, bannerSize.height)
        val adRequest = requestCreator.createAdRequest(model)
        return success(YandexBannerAdapter(application, adUnitId, adSize, adRequest))
    }

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return createServerBidderAdapter(AdType.INTERSTITIAL)
    }

    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return createServerBidderAdapter(AdType.REWARDED)
    }

    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return createServerBidderAdapter(AdType.BANNER)
    }

    /**
     * Before initialize or isInitialized has stored a context, this returns
     * AdapterLoadError.Initialization instead of an adapter.
     */
    private fun createServerBidderAdapter(adType: AdType): Either<AdapterLoadError, ServerBidderAdapter> {
        val context = applicationContext ?: return error(AdapterLoadError.Initialization)
        val requestConfig = requestCreator.createBidderTokenRequestConfiguration(adType)
        return success(YandexServerBidderAdapter(context, requestConfig))
    }

    /**
     * Each setting is forwarded to MobileAds only when it is non-null, so an absent value leaves
     * the SDK's current setting as it is. The log line is built and written on every call.
     */
    private fun updatePrivacyPolicies(params: YandexParamsModel) {
        val privacyLogMessage = StringBuilder()
        val isChildDirected = params.ageRestrictedUser
        privacyLogMessage.append("Updating consent: isChildDirected=$isChildDirected, ")
        val locationConsent = params.locationConsent
        privacyLogMessage.append("locationConsent=$locationConsent, ")
        val acVendorId = params.acVendorId
        privacyLogMessage.append("AcVendorId: $acVendorId, ")

        // When ConsentUtils returns null for the vendor id, user consent is not set, and the log
        // shows hasUserConsent: null.
        if (acVendorId != null) {
            val hasUserConsent = ConsentUtils.hasAcConsent(acVendorId.toInt())
            privacyLogMessage.append("hasUserConsent: $hasUserConsent")
            if (hasUserConsent != null) MobileAds.setUserConsent(hasUserConsent)
        }
        if (locationConsent != null) {
            MobileAds.setLocationConsent(locationConsent)
        }
        if (isChildDirected != null) {
            MobileAds.setAgeRestrictedUser(isChildDirected)
        }
        XMediatorLogger.debug(Category.yandex) { "$privacyLogMessage" }
    }

    private companion object {
        /**
         * Because it lives in the companion, every instance in the process shares it, and nothing
         * in this class resets it to false.
         */
        internal val adapterInitialized = AtomicBoolean(false)
    }
}
