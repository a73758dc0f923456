/*
 * Adapts the Yandex interstitial SDK to the mediation's InterstitialAdapter contract. onLoad
 * registers a new AdListener on the loader and requests an ad with the configuration given at
 * construction. When the ad loads, the same listener becomes the ad's event listener and the ad is
 * stored, which makes isReady true. Show, click and impression events are forwarded to
 * showListener. Dismissal or onDestroy detaches the event listener and clears the stored ad, so
 * another load is needed before the next show.
 */
package com.drabenex.xmediator.mediation.yandex

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

internal class YandexInterstitialAdapter(
    context: Context,
    private val adRequest: AdRequestConfiguration
) : InterstitialAdapter() {

    private val interstitialAdLoader = InterstitialAdLoader(context)
    /**
     * Set only in onAdLoaded and cleared on dismissal or destroy; null means there is nothing to
     * show.
     */
    private var interstitialAd: InterstitialAd? = null

    override val isReady: Boolean
        get() = interstitialAd != null

    override fun onLoad() {
        // A new listener is set before every load; it handles load results and, once an ad
        // arrives, that ad's show events.
        interstitialAdLoader.setAdLoadListener(AdListener())
        interstitialAdLoader.loadAd(adRequest)
    }

    override fun onShowed(activity: Activity) {
        // With no loaded ad this does nothing, and no show callback fires.
        interstitialAd?.show(activity)
    }

    override fun onDestroy() {
        // Detaching both listeners keeps SDK callbacks that arrive after destroy from reaching the
        // mediation listeners.
        interstitialAdLoader.setAdLoadListener(null)
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
    }

    private inner class AdListener :
        InterstitialAdLoadListener,
        InterstitialAdEventListener {

        override fun onAdLoaded(ad: InterstitialAd) {
            XMediatorLogger.info(Category.yandex) { "Interstitial.onAdLoaded: AdInfo: ${ad.info}" }
            // The event listener is attached before the ad is stored and success is reported, so
            // the ad's show events already reach showListener.
            ad.setAdEventListener(this)
            interstitialAd = ad
            loadListener?.onLoaded()
        }

        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            XMediatorLogger.info(Category.yandex) { "Interstitial.onAdFailedToLoad: Error: $adRequestError" }
            // The SDK error code and description are carried into RequestFailed for the mediation
            // layer.
            val error = AdapterLoadError.RequestFailed(adRequestError.code, message = adRequestError.description)
            loadListener?.onFailedToLoad(error)
        }

        override fun onAdShown() {
            XMediatorLogger.debug(Category.yandex) { "Interstitial.onAdShown" }
            showListener?.onShowed()
        }

        override fun onAdFailedToShow(adError: AdError) {
            XMediatorLogger.error(Category.yandex) { "Interstitial.onAdFailedToShow: Error: ${adError.description}" }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(message = adError.description)
            )
        }

        override fun onAdDismissed() {
            XMediatorLogger.debug(Category.yandex) { "Interstitial.onAdDismissed" }
            // Clearing the ad here turns isReady false, so a dismissed ad is not offered again.
            interstitialAd?.setAdEventListener(null)
            interstitialAd = null
            showListener?.onDismissed()
        }

        override fun onAdClicked() {
            XMediatorLogger.debug(Category.yandex) { "Interstitial.onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdImpression(data: ImpressionData?) {
            XMediatorLogger.info(Category.yandex) { "Interstitial.onAdImpression: ${data?.rawData}" }
            showListener?.onNetworkImpression()
        }
    }
}
