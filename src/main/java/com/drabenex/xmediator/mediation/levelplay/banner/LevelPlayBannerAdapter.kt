/*
 * Loads a LevelPlay banner view for one ad unit and passes its callbacks to the mediation layer's
 * load and show listeners. load converts the requested size, builds the view with the floor and
 * placement settings, hands any pending APS response to LevelPlay and sets autorefresh. It then
 * routes the inner Listener through an ad quality monitor before calling loadAd. After a valid
 * load the adapter registers with LevelPlayBannerHandler under the auction id, and onAdImpression
 * forwards impression data. A block reported by the monitor is passed on as an expiration, and
 * destroy unregisters the adapter and destroys the view.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import android.app.Application
import android.view.View
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityServiceProvider
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Expirable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.toLevelPlayAdSize
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.utils.ReplayOnceExpirationListener
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.impression.LevelPlayImpressionData

internal class LevelPlayBannerAdapter(
    private val application: Application,
    private val bannerSize: BannerSize,
    private val loadParams: LevelPlayLoadParams
) : BannerAdapter, Expirable {

    /**
     * Set only once load has built and wired a view; destroy clears it, so a repeated destroy does
     * not touch the view again.
     */
    private var bannerView: LevelPlayBannerAdView? = null
    private var listenerWrapper: LevelPlayBannerAdViewListener? = null
    private var monitor: AdQualityAdMonitor? = null

    /**
     * expirationListener reads and writes this wrapper's delegate, so onAdBlocked always reports
     * through the wrapper whenever the delegate is assigned.
     */
    private val replayOnceExpirationListener = ReplayOnceExpirationListener()

    override var view: View? = null
    override var expirationListener: AdapterExpirationListener?
        get() = replayOnceExpirationListener.delegate
        set(value) {
            replayOnceExpirationListener.delegate = value
        }
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Impressions are reported from LevelPlay impression data through onAdImpression.
     */
    override var networkImpressionAware = true
    /**
     * One instance serves both as the banner view listener and as the ad quality monitor listener.
     */
    private val listener = Listener()

    override fun load() {
        XMediatorLogger.debug(Category.levelPlay) {
            "~Banner load"
        }
        // A size LevelPlay cannot express yields null; the load then fails with
        // InvalidConfiguration before any view is created.
        val levelPlayAdSize = bannerSize.toLevelPlayAdSize(application)
        if (levelPlayAdSize == null) {
            XMediatorLogger.warning(Category.levelPlay) { "Failed to retrieve adSize, probably due to adaptive." }
            loadListener?.onFailedToLoad(AdapterLoadError.InvalidConfiguration)
            return
        }
        val adView =
            LevelPlayBannerAdView(
                application,
                loadParams.adUnitId,
                buildConfig(levelPlayAdSize)
            )
        // Must run before loadAd so this request carries the APS data; the entry is consumed, and
        // a null apsSlotId skips it.
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)

        // Autorefresh is set explicitly in both branches, so the view never relies on LevelPlay's
        // default.
        if (loadParams.enableAutorefresh) {
            XMediatorLogger.debug(Category.levelPlay) {
                "~Banner - Resume autorefresh"
            }
            adView.resumeAutoRefresh()
        } else {
            XMediatorLogger.debug(Category.levelPlay) {
                "~Banner - Pause autorefresh"
            }
            adView.pauseAutoRefresh()
        }

        // The monitor wraps this view; on the next line the non-null cast throws if start returns
        // null or a listener of another type.
        monitor = AdQualityServiceProvider.service.monitor(adView.toAdQualityAdInfo())

        // The ad quality monitor returns the listener to register on the banner view
        val listener = monitor?.start(this.listener, this.listener) as LevelPlayBannerAdViewListener

        listenerWrapper = listener
        adView.setBannerListener(listener)
        bannerView = adView
        view = adView
        // loadAd comes last so that the listener, bannerView and view are all in place before any
        // load callback can arrive.
        adView.loadAd()
    }

    /**
     * A null priceFloor or adSpace leaves that setting unset; a floor such as 2 is passed as 2.0.
     */
    private fun buildConfig(adSize: LevelPlayAdSize): LevelPlayBannerAdView.Config {
        val builder = LevelPlayBannerAdView.Config.Builder()
            .setAdSize(adSize)

        loadParams.priceFloor?.let { builder.setBidFloor(it.toDouble()) }
        loadParams.adSpace?.let { builder.setPlacementName(it) }

        return builder.build()
    }

    private fun LevelPlayBannerAdView.toAdQualityAdInfo() =
        AdQualityAdInfo(this, loadParams.adUnitId, AdType.BANNER, AdQualityMediation.LEVELPLAY)

    /**
     * Unregistering first stops impression routing to this adapter before its view is destroyed;
     * the view property is left as it is.
     */
    override fun destroy() {
        XMediatorLogger.debug(Category.levelPlay) {
            "~Banner destroy"
        }
        LevelPlayBannerHandler.unregister(this)
        bannerView?.destroy()
        bannerView = null
    }

    /**
     * Forwards every impression it receives; it has no caller in this file and is reached through
     * LevelPlayBannerHandler registration.
     */
    fun onAdImpression(impressionData: LevelPlayImpressionData) {
        XMediatorLogger.info(Category.levelPlay) {
            "~Banner onAdImpression: $impressionData"
        }
        showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
    }

    private inner class Listener : LevelPlayBannerAdViewListener, AdQualityAdMonitorListener {

        /**
         * An ad that LevelPlay reports as loaded but that isInvalid rejects fails with code 100301
         * and is never registered for impressions.
         */
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            when {
                adInfo.isInvalid() -> {
                    XMediatorLogger.error(Category.levelPlay) {
                        "~Banner onAdLoaded but ad is invalid. LoadInfo $loadParams - AdInfo $adInfo"
                    }
                    loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(100301, "invalid_ad"))
                }
                else -> {
                    XMediatorLogger.info(Category.levelPlay) {
                        "~Banner onAdLoaded: $adInfo"
                    }
                    // Registration comes before onLoaded so impressions for this auction id can
                    // reach the adapter as soon as the mediation layer shows the ad.
                    LevelPlayBannerHandler.registerForImpression(adInfo.auctionId, this@LevelPlayBannerAdapter)
                    loadListener?.onLoaded(AdapterLoadInfo(null, adInfo.adNetwork, adInfo.getEcpm().toExtrasMap()))
                }
            }
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) {
                "~Banner onAdLoadFailed: $error"
            }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage))
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) {
                "~Banner onAdClicked: $adInfo"
            }
            showListener?.onClicked()
        }

        /**
         * Collapse maps to onDismissed and expand to onShowed; onAdDisplayed only logs, so a plain
         * display does not reach the show listener.
         */
        override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) {
                "~Banner onAdCollapsed: $adInfo"
            }
            showListener?.onDismissed()
        }

        override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
            XMediatorLogger.debug(Category.levelPlay) {
                "~Banner onAdDisplayFailed: error=$error, adInfo=$adInfo"
            }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) {
                "~Banner onAdDisplayed: $adInfo"
            }
        }

        override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) {
                "~Banner onAdExpanded: $adInfo"
            }
            showListener?.onShowed()
        }

        override fun onAdLeftApplication(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) {
                "~Banner onAdLeftApplication: $adInfo"
            }
        }

        /**
         * A banner blocked by ad quality is reported as expired, which lets the mediation layer
         * discard it through the expiration path.
         */
        override fun onAdBlocked(ad: AdQualityAdInfo) {
            XMediatorLogger.info(Category.levelPlay) { "~Banner onAdBlocked for adUnitId: ${ad.adUnitId}" }
            replayOnceExpirationListener.onExpired(AdapterExpirationInfo())
        }
    }
}
