// Stand-in for the Apptimism SDK (an ad service): only the members the MAX adapter calls. Loads
// answer on the main looper: they fill for a non-blank instance name and fail for a blank one.
package com.apptimism.ads

import android.app.Activity

interface InterstitialAdLoadCallback {
    fun onAdLoaded(advertising: InterstitialAd)
    fun onAdLoadFailed(error: AptError)
}

interface InterstitialAdShowListener {
    fun onAdDisplayed(advertising: InterstitialAd)
    fun onAdDisplayFailed(advertising: InterstitialAd, error: AptError)
    fun onAdClicked(advertising: InterstitialAd)
    fun onAdHidden(advertising: InterstitialAd)
}

interface RewardedAdLoadCallback {
    fun onAdLoaded(advertising: RewardedAd)
    fun onAdLoadFailed(error: AptError)
}

interface RewardedAdShowListener {
    fun onAdDisplayed(advertising: RewardedAd)
    fun onAdDisplayFailed(advertising: RewardedAd, error: AptError)
    fun onAdClicked(advertising: RewardedAd)
    fun onAdHidden(advertising: RewardedAd)
    fun onRewarded(advertising: RewardedAd)
}

/**
 * Shows once over a live activity: displayed, (rewarded,) hidden. Shown again or released, it
 * fails before display; an activity that is finishing ends the ad with a failure after display.
 */
internal class ShowOnce(val request: AdRequest) {
    private var used = false

    fun show(activity: Activity, displayed: () -> Unit, failed: (AptError) -> Unit, completed: () -> Unit) {
        if (used) return failed(AptError(AptError.Code.AD_ALREADY_SHOWN, "Ad was already shown or released"))
        used = true
        displayed()
        if (activity.isFinishing) return failed(AptError(AptError.Code.DISPLAY_FAILED, "Activity finished while the ad was displayed"))
        completed()
    }

    fun release() {
        used = true
    }

    val canShow: Boolean get() = !used
}

class InterstitialAd private constructor(request: AdRequest) {
    private val state = ShowOnce(request)
    private var listener: InterstitialAdShowListener? = null
    val request: AdRequest get() = state.request

    fun canShowAd(): Boolean = state.canShow
    fun setOnAdShowListener(listener: InterstitialAdShowListener?) { this.listener = listener }
    fun release() = state.release()

    fun show(activity: Activity) = state.show(activity, { listener?.onAdDisplayed(this) }, { listener?.onAdDisplayFailed(this, it) }) {
        listener?.onAdHidden(this)
    }

    companion object {
        fun load(request: AdRequest, callback: InterstitialAdLoadCallback) =
            Apptimism.fill(request.values, { InterstitialAd(request) }, callback::onAdLoaded, callback::onAdLoadFailed)
    }
}

class RewardedAd private constructor(request: AdRequest) {
    private val state = ShowOnce(request)
    private var listener: RewardedAdShowListener? = null
    val request: AdRequest get() = state.request

    fun canShowAd(): Boolean = state.canShow
    fun setOnAdShowListener(listener: RewardedAdShowListener?) { this.listener = listener }
    fun release() = state.release()

    fun show(activity: Activity) = state.show(activity, { listener?.onAdDisplayed(this) }, { listener?.onAdDisplayFailed(this, it) }) {
        listener?.onRewarded(this)
        listener?.onAdHidden(this)
    }

    companion object {
        fun load(request: AdRequest, callback: RewardedAdLoadCallback) =
            Apptimism.fill(request.values, { RewardedAd(request) }, callback::onAdLoaded, callback::onAdLoadFailed)
    }
}
