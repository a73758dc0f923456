// Stand-in for the Yandex Mobile Ads SDK (an ad service): only the members the adapters call,
// with plain behaviour: loads fill for a non-blank ad unit id and fail for a blank one.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.fill

data class BannerAdSize(val width: Int, val height: Int) {
    companion object {
        fun fixedSize(context: Context, width: Int, height: Int) = BannerAdSize(width, height)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(adRequestError: AdRequestError)
    fun onAdClicked()
    fun onLeftApplication()
    fun onReturnedToApplication()
    fun onImpression(impressionData: ImpressionData?)
}

/** Reports its impression right after it loads. */
class BannerAdView(context: Context) : View(context) {
    private var adUnitId = ""
    var adSize: BannerAdSize? = null
        private set
    private var listener: BannerAdEventListener? = null
    var isDestroyed = false
        private set

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: BannerAdSize) {
        this.adSize = adSize
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    fun loadAd(adRequest: AdRequest) {
        fill(adUnitId, { info ->
            listener?.onAdLoaded()
            // The real banner loads asynchronously and reports its impression only once it is
            // shown on screen; here both callbacks fire synchronously inside loadAd, and adRequest
            // is ignored.
            listener?.onImpression(info.impression())
        }, { listener?.onAdFailedToLoad(it) })
    }

    fun destroy() {
        isDestroyed = true
        listener = null
    }
}
