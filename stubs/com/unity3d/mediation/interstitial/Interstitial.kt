// Stand-in for the LevelPlay SDK (an ad service): only the members the adapters call, with plain
// behaviour: loads fill for a non-blank ad unit id and fail for a blank one.
package com.unity3d.mediation.interstitial

import android.app.Activity
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.FullscreenAdState
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdClosed(adInfo: LevelPlayAdInfo)
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo)
}

/** Shows once: displayed, impression (to the impression listeners), closed; again, it fails. */
class LevelPlayInterstitialAd(val adUnitId: String, val config: Config) {
    class Config private constructor(val bidFloor: Double?) {
        class Builder {
            private var bidFloor: Double? = null
            fun setBidFloor(bidFloor: Double) = apply { this.bidFloor = bidFloor }
            fun build() = Config(bidFloor)
        }
    }

    private var listener: LevelPlayInterstitialAdListener? = null
    private val state = FullscreenAdState(adUnitId, "interstitial", config.bidFloor)
    val isAdReady: Boolean get() = state.isReady

    fun setListener(listener: LevelPlayInterstitialAdListener?) {
        this.listener = listener
    }

    fun loadAd() = state.load({ listener?.onAdLoaded(it) }, { listener?.onAdInfoChanged(it) }, { listener?.onAdLoadFailed(it) })

    /**
     * Every callback runs inside showAd, closed included; the LevelPlay SDK shows the ad in its
     * own activity and reports closing only when the user dismisses it.
     */
    fun showAd(activity: Activity, placementName: String? = null) = state.show({
        listener?.onAdDisplayed(it)
        LevelPlay.reportImpression(it)
        listener?.onAdClosed(it)
    }, { error, info -> listener?.onAdDisplayFailed(error, info) })
}
