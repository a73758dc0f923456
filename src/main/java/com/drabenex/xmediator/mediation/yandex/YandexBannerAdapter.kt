/*
 * Wraps a Yandex BannerAdView as a mediation BannerAdapter. load builds the view from the
 * constructor's ad unit, size and request, exposes it through view, and starts the request. The
 * inner listener then turns Yandex banner events into calls on whichever load and show listeners
 * are assigned when each event arrives.
 */
package com.drabenex.xmediator.mediation.yandex

import android.content.Context
import android.view.View

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

internal class YandexBannerAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val bannerAdSize: BannerAdSize,
    private val adRequest: AdRequest,
) : BannerAdapter {

    /**
     * Works with onImpression, which forwards the network's own impression event to showListener.
     */
    override var networkImpressionAware: Boolean = true
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    override var view: View? = null

    /**
     * Each call creates a new BannerAdView and replaces view, so destroy reaches only the latest
     * one. view stays null until the first load.
     */
    override fun load() {
        val adView = BannerAdView(context)
        adView.apply {
            setAdUnitId(adUnitId)
            setAdSize(bannerAdSize)
            setBannerAdEventListener(AdListener())
            loadAd(adRequest)
        }
        this.view = adView
    }

    override fun destroy() {
        (view as? BannerAdView)?.destroy()
    }

    private inner class AdListener : BannerAdEventListener {

        override fun onAdLoaded() {
            XMediatorLogger.info(Category.yandex) { "Banner.onAdLoaded: AdUnitId: $adUnitId, AdSize: $bannerAdSize" }
            loadListener?.onLoaded()
        }

        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            XMediatorLogger.info(Category.yandex) {
                "Banner.onAdfailedToLoad: AdUnitId: $adUnitId, AdSize: $bannerAdSize, $adRequestError"
            }
            // The Yandex code and description are copied as they are: a failure with code 3
            // reaches the load listener as RequestFailed with errorCode 3 and the same
            // description.
            val error = AdapterLoadError.RequestFailed(
                errorCode = adRequestError.code,
                message = adRequestError.description
            )
            loadListener?.onFailedToLoad(error)
        }

        override fun onAdClicked() {
            XMediatorLogger.debug(Category.yandex) { "Banner.onAdClicked: AdUnitId: $adUnitId, AdSize: $bannerAdSize" }
            showListener?.onClicked()
        }

        /**
         * Leaving and returning to the app are not forwarded; both do nothing.
         */
        override fun onReturnedToApplication() = Unit

        override fun onLeftApplication() = Unit

        /**
         * The impression data is ignored; only the event itself is forwarded.
         */
        override fun onImpression(impressionData: ImpressionData?) {
            XMediatorLogger.info(Category.yandex) { "Banner.onImpression: AdUnitId: $adUnitId, AdSize: $bannerAdSize" }
            showListener?.onNetworkImpression()
        }
    }
}
