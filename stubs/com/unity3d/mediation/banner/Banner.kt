// Stand-in for the LevelPlay SDK (an ad service): only the members the adapters call, with plain
// behaviour: loads fill for a non-blank ad unit id and fail for a blank one.
package com.unity3d.mediation.banner

import android.content.Context
import android.widget.FrameLayout
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError)
    fun onAdClicked(adInfo: LevelPlayAdInfo)
    fun onAdExpanded(adInfo: LevelPlayAdInfo)
    fun onAdCollapsed(adInfo: LevelPlayAdInfo)
    fun onAdLeftApplication(adInfo: LevelPlayAdInfo)
}

/** Shows what it loads at once: loaded, displayed, then its impression to the impression listeners. */
class LevelPlayBannerAdView(context: Context, val adUnitId: String, val config: Config) : FrameLayout(context) {
    class Config private constructor(val adSize: LevelPlayAdSize, val bidFloor: Double?, val placementName: String?) {
        class Builder {
            private var adSize = LevelPlayAdSize.BANNER
            private var bidFloor: Double? = null
            private var placementName: String? = null
            fun setAdSize(adSize: LevelPlayAdSize) = apply { this.adSize = adSize }
            fun setBidFloor(bidFloor: Double) = apply { this.bidFloor = bidFloor }
            fun setPlacementName(placementName: String) = apply { this.placementName = placementName }
            fun build() = Config(adSize, bidFloor, placementName)
        }
    }

    private var listener: LevelPlayBannerAdViewListener? = null
    var autoRefresh = true
        private set
    var isDestroyed = false
        private set

    fun setBannerListener(listener: LevelPlayBannerAdViewListener?) {
        this.listener = listener
    }

    /**
     * No refresh ever runs in this stub, so pausing only flips the flag; a LevelPlay banner
     * reloads on an interval while auto-refresh is on.
     */
    fun pauseAutoRefresh() {
        autoRefresh = false
    }

    fun resumeAutoRefresh() {
        autoRefresh = true
    }

    fun loadAd() = LevelPlay.fill(adUnitId, "banner", config.bidFloor, {
        listener?.onAdLoaded(it)
        listener?.onAdDisplayed(it)
        LevelPlay.reportImpression(it)
    }, { listener?.onAdLoadFailed(it) })

    fun destroy() {
        isDestroyed = true
        listener = null
    }
}
