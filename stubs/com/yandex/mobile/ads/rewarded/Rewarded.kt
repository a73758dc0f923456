// Stand-in for the Yandex Mobile Ads SDK (an ad service): only the members the adapters call,
// with plain behaviour: loads fill for a non-blank ad unit id and fail for a blank one.
package com.yandex.mobile.ads.rewarded

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.ShowOnce
import com.yandex.mobile.ads.common.fill

data class Reward(val amount: Int, val type: String)

interface RewardedAdLoadListener {
    fun onAdLoaded(ad: RewardedAd)
    fun onAdFailedToLoad(adRequestError: AdRequestError)
}

interface RewardedAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(data: ImpressionData?)
    fun onRewarded(reward: Reward)
}

class RewardedAdLoader(context: Context) {
    private var listener: RewardedAdLoadListener? = null

    fun setAdLoadListener(listener: RewardedAdLoadListener?) {
        this.listener = listener
    }

    fun loadAd(configuration: AdRequestConfiguration) {
        fill(configuration.adUnitId, { listener?.onAdLoaded(RewardedAd(it)) }, { listener?.onAdFailedToLoad(it) })
    }
}

/** Shows once: shown, impression, reward, dismissed; a second show fails. */
class RewardedAd internal constructor(val info: AdInfo) {
    private var listener: RewardedAdEventListener? = null
    private val state = ShowOnce()

    fun setAdEventListener(listener: RewardedAdEventListener?) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        // Without an event listener this returns and the ad stays unshown, unlike the real SDK,
        // which still displays it; otherwise every callback fires synchronously, with a fixed
        // reward of 1.
        val listener = listener ?: return
        state.show(listener::onAdFailedToShow) {
            listener.onAdShown()
            listener.onAdImpression(info.impression())
            listener.onRewarded(Reward(1, "reward"))
            listener.onAdDismissed()
        }
    }
}
