// Stand-in for AppLovin MAX (the host program that loads custom network adapters): only the types
// and members the Apptimism adapter uses.
package com.applovin.mediation.adapter.listeners

import android.view.View
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapterError

interface MaxInterstitialAdapterListener {
    fun onInterstitialAdLoaded()
    fun onInterstitialAdLoadFailed(error: MaxAdapterError)
    fun onInterstitialAdDisplayed()
    fun onInterstitialAdDisplayFailed(error: MaxAdapterError)
    fun onInterstitialAdClicked()
    fun onInterstitialAdHidden()
}

interface MaxRewardedAdapterListener {
    fun onRewardedAdLoaded()
    fun onRewardedAdLoadFailed(error: MaxAdapterError)
    fun onRewardedAdDisplayed()
    fun onRewardedAdDisplayFailed(error: MaxAdapterError)
    fun onRewardedAdClicked()
    fun onRewardedAdHidden()
    fun onUserRewarded(reward: MaxReward)
}

/**
 * Unlike AppLovin MAX, whose ad view listener also has onAdViewAdExpanded and onAdViewAdCollapsed,
 * this stub lacks both.
 */
interface MaxAdViewAdapterListener {
    fun onAdViewAdLoaded(adView: View)
    fun onAdViewAdLoadFailed(error: MaxAdapterError)
    fun onAdViewAdDisplayed()
    fun onAdViewAdDisplayFailed(error: MaxAdapterError)
    fun onAdViewAdClicked()
    fun onAdViewAdHidden()
}
