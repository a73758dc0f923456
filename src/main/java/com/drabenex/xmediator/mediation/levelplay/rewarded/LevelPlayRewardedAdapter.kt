/*
 * Adapts a LevelPlay rewarded ad to the mediator's RewardedAdapter contract by turning SDK
 * callbacks into load, show, reward and expiration events. Construction registers APS network data
 * for the slot, builds the ad with an optional bid floor and creates an AdQuality monitor for it.
 * onLoad must run before a show: it wraps the inner Listener with the monitor, attaches it, starts
 * the load and subscribes to LevelPlay's global impression stream. The auction id captured by load
 * and info-change callbacks is shared state that filters those impressions, and onDestroy detaches
 * both listeners.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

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
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.debugCategory
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.utils.ReplayOnceExpirationListener
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

class LevelPlayRewardedAdapter(private val loadParams: LevelPlayLoadParams) : RewardedAdapter(),
    ShowableFromAdSpace,
    AdapterLoadInfoProvider, Expirable {

    /**
     * Set on a successful load and on every info change, then compared in onImpressionSuccess so
     * that impressions from other ads on the global LevelPlay stream are ignored; it holds null
     * until one of those callbacks runs.
     */
    private var auctionId: String? = null
    /**
     * Keeps the monitor-wrapped listener that is attached to the ad, and is cleared again in
     * onDestroy.
     */
    private var wrappedListener: LevelPlayRewardedAdListener? = null

    private val replayOnceExpirationListener = ReplayOnceExpirationListener()

    /**
     * Reads and writes go through the ReplayOnceExpirationListener's delegate, so onAdBlocked,
     * which calls that object, reaches whichever listener is currently set.
     */
    override var expirationListener: AdapterExpirationListener?
        get() = replayOnceExpirationListener.delegate
        set(value) {
            replayOnceExpirationListener.delegate = value
        }

    private val listener = Listener()

    /**
     * Holds an info update that has not been collected yet; only onAdInfoChanged sets it to
     * Updated.
     */
    private var updatedLoadInfo: MediationAdapterProperty<AdapterLoadInfo> =
        MediationAdapterProperty.Unchanged

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the APS data for
     * the slot is set before the rewarded ad below is constructed.
     */
    init {
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
    }

    private val rewarded = LevelPlayRewardedAd(
        loadParams.adUnitId,
        buildConfig()
    )

    /**
     * Declared after rewarded, which must already be initialized, because the monitor is built
     * from that ad.
     */
    private val monitor = AdQualityServiceProvider.service.monitor(
        rewarded.toAdQualityAdInfo()
    )

    override val isReady: Boolean get() = rewarded.isAdReady

    override fun onLoad() {
        XMediatorLogger.info(debugCategory) { "#Rewarded ${hashCode()} called onLoad with params: $loadParams" }

        // The monitor wraps our listener so that AdQuality can observe the ad events
        wrappedListener = monitor.start(listener, listener) as LevelPlayRewardedAdListener
        rewarded.setListener(wrappedListener)
        rewarded.loadAd()
        // This listener is registered with LevelPlay globally rather than with this ad, so
        // onDestroy must remove it.
        LevelPlay.addImpressionDataListener(listener)
    }

    override fun onShowed(activity: Activity) {
        internalShow(activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        internalShow(activity, adSpace)
    }

    /**
     * adSpace stays null when the show overload without an ad space is used.
     */
    private fun internalShow(activity: Activity, adSpace: String? = null) {
        // When the monitor refuses, showAd is never called and the show listener gets a Blocked
        // error instead.
        if (monitor.canShow()) {
            rewarded.showAd(activity, adSpace)
        } else {
            showListener?.onFailedToShow(
                AdapterShowError.Blocked("Blocked by AdQuality")
            )
        }
    }

    /**
     * Undoes the registrations made in onLoad, so callbacks stop reaching this adapter's
     * listeners.
     */
    override fun onDestroy() {
        LevelPlay.removeImpressionDataListener(listener)
        rewarded.setListener(null)
        wrappedListener = null
    }

    private fun buildConfig(): LevelPlayRewardedAd.Config {
        return with(LevelPlayRewardedAd.Config.Builder()) {
            // A bid floor is set only when priceFloor is non-null, converted to Double; otherwise
            // the config keeps the builder's defaults.
            loadParams.priceFloor?.let { setBidFloor(it.toDouble()) }
            build()
        }
    }

    /**
     * Returns the pending value and resets it to Unchanged, so each update is reported once: after
     * onAdInfoChanged, the first call returns Updated and the next returns Unchanged.
     */
    override fun getUpdatedLoadInfo(): MediationAdapterProperty<AdapterLoadInfo> {
        return updatedLoadInfo.also {
            updatedLoadInfo = MediationAdapterProperty.Unchanged
        }
    }

    private fun LevelPlayRewardedAd.toAdQualityAdInfo(): AdQualityAdInfo =
        AdQualityAdInfo(this, loadParams.adUnitId, AdType.REWARDED, AdQualityMediation.LEVELPLAY)

    /**
     * One object serves as the ad listener, the global impression listener and the AdQuality
     * monitor listener, which lets all three share auctionId and the outer listeners.
     */
    private inner class Listener :
        LevelPlayRewardedAdListener, LevelPlayImpressionDataListener, AdQualityAdMonitorListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // An invalid loaded ad is reported as a load failure with a fixed code and leaves
            // auctionId as it was.
            if (adInfo.isInvalid()) {
                XMediatorLogger.error(Category.levelPlay) {
                    "#Rewarded onAdLoaded but ad is invalid. LoadInfo $loadParams - AdInfo $adInfo"
                }

                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(100301, "invalid_ad"))
            } else {
                auctionId = adInfo.auctionId
                val ecpm = adInfo.getEcpm()

                XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdLoaded: $adInfo" }
                // The loaded network and the eCPM-derived extras become the load info passed on.
                loadListener?.onLoaded(
                    AdapterLoadInfo(
                        network = adInfo.adNetwork,
                        extras = ecpm.toExtrasMap()
                    )
                )
            }
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdLoadFailed: $error" }
            // The SDK's error code and message are passed through as they are.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.errorCode,
                    message = error.errorMessage
                )
            )
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdDisplayed: $adInfo" }
            showListener?.onShowed()
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdClosed: $adInfo" }
            showListener?.onDismissed()
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            XMediatorLogger.warning(Category.levelPlay) { "#Rewarded onAdDisplayFailed: $error - $adInfo" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
        }

        // No listener is called here; the new info waits in updatedLoadInfo until
        // getUpdatedLoadInfo collects it, and auctionId is refreshed so that later impressions
        // from the new auction still match.
        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdInfoChanged: $adInfo" }

            auctionId = adInfo.auctionId
            val ecpm = adInfo.getEcpm()

            updatedLoadInfo = MediationAdapterProperty.Updated(
                AdapterLoadInfo(
                    network = adInfo.adNetwork,
                    extras = ecpm.toExtrasMap()
                )
            )
        }

        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // An impression is forwarded only when its format is "rewarded_video" and its
            // auctionId equals the one recorded for this ad.
            if (impressionData.adFormat == "rewarded_video" && impressionData.auctionId == auctionId) {
                XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdImpression: $impressionData" }
                showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
            }
        }

        override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdRewarded: $reward - $adInfo" }
            // Only the fact of a reward is forwarded; the reward and adInfo values are used for
            // logging alone.
            rewardListener?.onEarnReward()
        }

        override fun onAdBlocked(ad: AdQualityAdInfo) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdBlocked for adUnitId: ${ad.adUnitId}" }
            // A block from AdQuality is surfaced as an expiration, with a default
            // AdapterExpirationInfo.
            replayOnceExpirationListener.onExpired(AdapterExpirationInfo())
        }
    }
}
