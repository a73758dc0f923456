// Stand-in for the Apptimism SDK (an ad service): only the members the MAX adapter calls. Loads
// answer on the main looper: they fill for a non-blank instance name and fail for a blank one.
package com.apptimism.ads

import android.content.Context
import android.view.View

enum class ApptimismAdSize(val width: Int, val height: Int) {
    BANNER(320, 50), MEDIUM_RECTANGLE(300, 250), LEADERBOARD(728, 90)
}

interface BannerAdListener {
    fun onAdLoaded(adView: ApptimismBannerView)
    fun onAdLoadFailed(adView: ApptimismBannerView, error: AptError)
    fun onAdDisplayed(adView: ApptimismBannerView)
    fun onAdDisplayFailed(adView: ApptimismBannerView, error: AptError)
    fun onAdClicked(adView: ApptimismBannerView)
    fun onAdHidden(adView: ApptimismBannerView)
    fun onAdLeftApplication(adView: ApptimismBannerView)
}

/** Shows what it loads at once: loaded, then displayed. */
class ApptimismBannerView(context: Context, val adUnitId: String, val size: ApptimismAdSize) : View(context) {
    private var listener: BannerAdListener? = null
    var requestValues: Map<String, Any?> = emptyMap()
        private set

    fun setAdListener(listener: BannerAdListener?) { this.listener = listener }

    fun load(values: Map<String, Any?>) {
        requestValues = values
        Apptimism.fill(values, { this }, {
            listener?.onAdLoaded(this)
            listener?.onAdDisplayed(this)
        }, { listener?.onAdLoadFailed(this, it) })
    }

    fun destroy() {
        listener = null
    }
}
