/*
 * Adapts a LevelPlay interstitial ad to the mediation core's interstitial adapter contract. On
 * load, the inner Listener is wrapped by an ad-quality monitor, and the wrapped listener is
 * installed on the LevelPlay ad before the ad loads. The same Listener is also registered with
 * LevelPlay for impression data, which LevelPlay delivers through one global registration.
 * LevelPlay callbacks become calls on the core's loadListener and showListener, while ad info
 * changes are queued for getUpdatedLoadInfo. Showing is gated by the monitor, a block reported by
 * the monitor is raised as an expiration, and onDestroy undoes the registrations made in onLoad.
 */
package com.drabenex.xmediator.mediation.levelplay.interstitial

import android.app.Activity

import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityServiceProvider
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterLoadInfoProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.Expirable
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.debugCategory
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.utils.ReplayOnceExpirationListener
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

/**
 * [LevelPlayInterstitialAdapter] is an [InterstitialAdapter] for the LevelPlay SDK.
 *
 */
internal class LevelPlayInterstitialAdapter(private val loadParams: LevelPlayLoadParams) : InterstitialAdapter(),
    ShowableFromAdSpace, AdapterLoadInfoProvider, Expirable {

    init {
        // Runs before the ad object below is created, because Kotlin runs init blocks and property
        // initializers in the order they are written.
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
    }

    private val interstitial = LevelPlayInterstitialAd(loadParams.adUnitId, buildConfig())
    /**
     * Set on a valid load and on every ad info change, and compared in onImpressionSuccess so that
     * impression events for other auctions are dropped.
     */
    private var auctionId: String? = null
    /**
     * Holds the listener returned by monitor.start, which is the one actually set on the ad;
     * cleared in onDestroy.
     */
    private var wrappedListener: LevelPlayInterstitialAdListener? = null

    /**
     * Must stay below the declaration of interstitial, since it reads that property during
     * construction.
     */
    private val monitor = AdQualityServiceProvider.service.monitor(toAdQualityAdInfo(interstitial))

    private val replayOnceExpirationListener = ReplayOnceExpirationListener()
    /**
     * Reads and writes go to the delegate property of replayOnceExpirationListener, so onAdBlocked
     * reaches whatever listener the core assigns here.
     */
    override var expirationListener: AdapterExpirationListener? by replayOnceExpirationListener::delegate

    override val isReady: Boolean get() = interstitial.isAdReady

    private val listener = Listener()

    private var updatedLoadInfoField: MediationAdapterProperty<AdapterLoadInfo> = MediationAdapterProperty.Unchanged
    override fun getUpdatedLoadInfo(): MediationAdapterProperty<AdapterLoadInfo> {
        // Hands out the pending value and resets it, so each update is reported once: after
        // onAdInfoChanged the first call returns Updated(info) and the next returns Unchanged.
        return updatedLoadInfoField.also { updatedLoadInfoField = MediationAdapterProperty.Unchanged }
    }

    override fun onLoad() {
        XMediatorLogger.info(debugCategory) { "~Interstitial ${hashCode()} called onLoad with params: $loadParams" }
        // Listener is passed twice because it serves both as the ad listener and as the ad-quality
        // listener; the wrapped result is installed before loadAd so load callbacks pass through
        // the monitor.
        wrappedListener = (monitor.start(listener, listener) as LevelPlayInterstitialAdListener)
            .also(interstitial::setListener)
        interstitial.loadAd()
        // Registered with LevelPlay globally rather than on this ad, so it must be removed again
        // in onDestroy.
        LevelPlay.addImpressionDataListener(listener)
    }

    override fun onShowed(activity: Activity) {
        internalShow(activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        internalShow(activity, adSpace)
    }

    private fun buildConfig(): LevelPlayInterstitialAd.Config {
        val builder = LevelPlayInterstitialAd.Config.Builder()
        // The bid floor is set only when a price floor was given; otherwise the config keeps the
        // builder's defaults.
        loadParams.priceFloor?.let { builder.setBidFloor(it.toDouble()) }
        return builder.build()
    }

    private fun internalShow(
        activity: Activity,
        adSpace: String? = null,
    ) {
        // When the monitor refuses, showAd is never called and the show listener gets a Blocked
        // error instead of any LevelPlay callback.
        if (monitor.canShow()) {
            // adSpace is null when the overload without an ad space was used.
            interstitial.showAd(activity, adSpace)
        } else {
            showListener?.onFailedToShow(AdapterShowError.Blocked("Blocked by AdQuality"))
        }
    }

    override fun onDestroy() {
        // Without this, the global registration would keep delivering impression events to this
        // adapter after it is destroyed.
        LevelPlay.removeImpressionDataListener(listener)
        interstitial.setListener(null)
        wrappedListener = null
    }

    private fun toAdQualityAdInfo(interstitialAd: LevelPlayInterstitialAd) : AdQualityAdInfo {
        return AdQualityAdInfo(
            ad = interstitialAd,
            adUnitId = loadParams.adUnitId,
            adType = AdType.INTERSTITIAL,
            mediation = AdQualityMediation.LEVELPLAY
        )
    }

    /**
     * One inner object serves all three listener roles and reads and writes the adapter's state
     * directly through the inner-class reference.
     */
    private inner class Listener :
        LevelPlayInterstitialAdListener, LevelPlayImpressionDataListener, AdQualityAdMonitorListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            if (adInfo.isInvalid()) {
                XMediatorLogger.error(Category.levelPlay) { "~Interstitial onAdLoaded but ad is invalid. LoadInfo $loadParams - AdInfo $adInfo" }
                // An invalid ad is reported as a load failure, and auctionId is left unchanged, so
                // its impressions are not matched.
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(100301, "invalid_ad"))
            } else {
                // Stored before onLoaded is called so that the first impression for this auction
                // can already be matched.
                auctionId = adInfo.auctionId
                XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdLoaded: $adInfo" }
                loadListener?.onLoaded(
                    AdapterLoadInfo(
                        network = adInfo.adNetwork,
                        extras = adInfo.getEcpm().toExtrasMap()
                    )
                )
            }
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdLoadFailed: $error" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.errorCode,
                    message = error.errorMessage
                )
            )
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdDisplayed: $adInfo" }
            showListener?.onShowed()
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdClosed: $adInfo" }
            showListener?.onDismissed()
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            XMediatorLogger.warning(Category.levelPlay) { "~Interstitial onAdDisplayFailed: $error - $adInfo" }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    errorCode = error.errorCode,
                    message = error.errorMessage
                )
            )
        }

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            auctionId = adInfo.auctionId
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdInfoChanged: $adInfo" }
            // Only queues the new network and eCPM extras; nothing is notified here, and the core
            // sees the value on its next getUpdatedLoadInfo call.
            updatedLoadInfoField = MediationAdapterProperty.Updated(
                AdapterLoadInfo(
                    network = adInfo.adNetwork,
                    extras = adInfo.getEcpm().toExtrasMap()
                )
            )
        }

        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Both checks are needed because the listener is registered globally: it must ignore
            // events for other ad formats and for interstitials from other auctions.
            if (impressionData.adFormat == "interstitial" && impressionData.auctionId == auctionId) {
                XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdImpression: $impressionData" }
                showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
            }
        }

        override fun onAdBlocked(ad: AdQualityAdInfo) {
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdBlocked for adUnitId: ${ad.adUnitId}" }
            // A block from the monitor is surfaced to the core as an expiration through the
            // replay-once listener, not as a load or show error.
            replayOnceExpirationListener.onExpired(AdapterExpirationInfo())
        }
    }
}
