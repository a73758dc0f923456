/*
 * Adapts the Yandex rewarded SDK to the mediation's RewardedAdapter contract, following the same
 * flow as the interstitial adapter. onLoad registers a new AdListener on the loader and requests
 * an ad with the configuration given at construction. On success the listener is attached to the
 * ad as its event listener and the ad is stored, so isReady becomes true. Show, click and
 * impression events go to showListener, and reward events go to rewardListener. Dismissal or
 * onDestroy detaches the listener and clears the ad, so each shown ad needs a new load.
 */
package com.drabenex.xmediator.mediation.yandex

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

internal class YandexRewardedAdapter(
    context: Context,
    private val adRequest: AdRequestConfiguration
) : RewardedAdapter() {

    private val rewardedAdLoader = RewardedAdLoader(context)
    /**
     * Set only in onAdLoaded and cleared on dismissal or destroy; its nullness alone decides
     * isReady.
     */
    private var rewardedAd: RewardedAd? = null

    override val isReady: Boolean
        get() = rewardedAd != null

    override fun onLoad() {
        // One listener object serves both the load result and, after loading, the ad's show and
        // reward events.
        rewardedAdLoader.setAdLoadListener(AdListener())
        rewardedAdLoader.loadAd(adRequest)
    }

    override fun onShowed(activity: Activity) {
        // With no loaded ad this does nothing, and no show or reward callback fires.
        rewardedAd?.show(activity)
    }

    override fun onDestroy() {
        // Removing both listeners keeps SDK callbacks that arrive after destroy from reaching the
        // mediation listeners.
        rewardedAdLoader.setAdLoadListener(null)
        rewardedAd?.setAdEventListener(null)
        rewardedAd = null
    }

    private inner class AdListener :
        RewardedAdLoadListener,
        RewardedAdEventListener {

        override fun onAdLoaded(ad: RewardedAd) {
            XMediatorLogger.info(Category.yandex) { "Rewarded.onAdLoaded: AdInfo: ${ad.info}" }
            // The event listener is attached before the ad is stored and success is reported, so
            // show and reward events are routed from the start.
            ad.setAdEventListener(this)
            rewardedAd = ad
            loadListener?.onLoaded()
        }

        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            XMediatorLogger.info(Category.yandex) { "Rewarded.onAdFailedToLoad: Error: $adRequestError" }
            val error = AdapterLoadError.RequestFailed(adRequestError.code, message = adRequestError.description)
            loadListener?.onFailedToLoad(error)
        }

        override fun onAdShown() {
            XMediatorLogger.debug(Category.yandex) { "Rewarded.onAdShown" }
            showListener?.onShowed()
        }

        override fun onAdFailedToShow(adError: AdError) {
            XMediatorLogger.error(Category.yandex) { "Rewarded.onAdFailedToShow: Error: ${adError.description}" }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(message = adError.description)
            )
        }

        override fun onAdDismissed() {
            XMediatorLogger.debug(Category.yandex) { "Rewarded.onAdDismissed" }
            rewardedAd?.setAdEventListener(null)
            // Clearing the ad turns isReady false once the user closes it.
            rewardedAd = null
            showListener?.onDismissed()
        }

        override fun onAdClicked() {
            XMediatorLogger.debug(Category.yandex) { "Rewarded.onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdImpression(data: ImpressionData?) {
            XMediatorLogger.info(Category.yandex) { "Rewarded.onAdImpression: ${data?.rawData}" }
            showListener?.onNetworkImpression()
        }

        override fun onRewarded(reward: Reward) {
            XMediatorLogger.info(Category.yandex) { "Rewarded.onRewarded: Type: ${reward.type}, Amount: ${reward.amount}" }
            // Only the fact that a reward was earned is passed on; the reward type and amount are
            // logged but not forwarded.
            rewardListener?.onEarnReward()
        }
    }
}
