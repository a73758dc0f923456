// Stand-in for the Yandex Mobile Ads SDK (an ad service): only the members the adapters call,
// with plain behaviour: loads fill for a non-blank ad unit id and fail for a blank one.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.ShowOnce
import com.yandex.mobile.ads.common.fill

interface InterstitialAdLoadListener {
    fun onAdLoaded(ad: InterstitialAd)
    fun onAdFailedToLoad(adRequestError: AdRequestError)
}

interface InterstitialAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(data: ImpressionData?)
}

class InterstitialAdLoader(context: Context) {
    private var listener: InterstitialAdLoadListener? = null

    fun setAdLoadListener(listener: InterstitialAdLoadListener?) {
        this.listener = listener
    }

    fun loadAd(configuration: AdRequestConfiguration) {
        fill(configuration.adUnitId, { listener?.onAdLoaded(InterstitialAd(it)) }, { listener?.onAdFailedToLoad(it) })
    }
}

/** Shows once: shown, impression, dismissed; a second show fails. */
class InterstitialAd internal constructor(val info: AdInfo) {
    private var listener: InterstitialAdEventListener? = null
    private val state = ShowOnce()

    fun setAdEventListener(listener: InterstitialAdEventListener?) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        // With no event listener set, show does nothing and the ad stays unshown, whereas the real
        // SDK displays it anyway; the activity is never used.
        val listener = listener ?: return
        state.show(listener::onAdFailedToShow) {
            listener.onAdShown()
            listener.onAdImpression(info.impression())
            listener.onAdDismissed()
        }
    }
}
