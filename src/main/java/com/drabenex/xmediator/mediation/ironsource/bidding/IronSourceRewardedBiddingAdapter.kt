/*
 * Adapts an ironSource bidding rewarded ad to the mediation core's RewardedAdapter contract.
 * onLoad builds a request from the instance id and bid payload and hands it to RewardedAdLoader
 * with one shared inner Listener. A successful load stores the ad and reports its ad id through
 * loadListener, and failures become AdapterLoadError. onShowed attaches that Listener to the
 * stored ad before showing it, so show, click, dismiss, failure and reward events flow only after
 * that call. onDestroy detaches the listener and clears the ad, after which isReady returns false.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.rewarded.RewardedAd
import com.unity3d.ironsourceads.rewarded.RewardedAdListener
import com.unity3d.ironsourceads.rewarded.RewardedAdLoader
import com.unity3d.ironsourceads.rewarded.RewardedAdLoaderListener
import com.unity3d.ironsourceads.rewarded.RewardedAdRequest
import java.lang.ref.WeakReference

/**
 * The activity is kept weakly, and instanceId and payload are reused for every load request.
 */
internal class IronSourceRewardedBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val instanceId: String,
    private val payload: String
) : RewardedAdapter() {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Assigned only on a successful load and cleared by onDestroy.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * One object serves as loader and ad listener, so all callbacks update or read this adapter.
     */
    private val listener = Listener()

    override fun isReady(): Boolean {
        // Returns false until an ad has loaded, and again after onDestroy.
        return rewardedAd?.isReadyToShow ?: false
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.ironSource) { "Rewarded bidding adapter load() called" }

        // Verify activity is available
        val activity = activityWeakReference.get()
        // A collected activity fails the load immediately with cause MISSING_ACTIVITY, before the
        // SDK is contacted.
        if (activity == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(cause = "MISSING_ACTIVITY"))
            return
        }

        // Load Ad with Bidding System
        val loadRequest = RewardedAdRequest.Builder(instanceId, payload).build()
        // Completion comes later via onRewardedAdLoaded or onRewardedAdLoadFailed.
        RewardedAdLoader.loadAd(loadRequest, listener)
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.ironSource) { "Rewarded bidding adapter onShowed() called" }

        // The listener is set before show so the shown event is not missed; with no ad, nothing
        // happens.
        rewardedAd?.apply {
            this.setListener(listener)
            this.show(activity)
        }
    }

    override fun onDestroy() {
        // Clearing the listener first keeps events from a discarded ad out of showListener and
        // rewardListener.
        rewardedAd?.setListener(null)
        rewardedAd = null
    }

    private inner class Listener : RewardedAdLoaderListener, RewardedAdListener {
        override fun onRewardedAdLoaded(rewardedAd: RewardedAd) {
            XMediatorLogger.info(Category.ironSource) { "onRewardedAdLoaded: ${rewardedAd.adInfo}" }
            // Stored before notifying, so the caller sees a ready ad when onLoaded arrives.
            this@IronSourceRewardedBiddingAdapter.rewardedAd = rewardedAd
            loadListener?.onLoaded(AdapterLoadInfo(rewardedAd.adInfo.adId))
        }

        override fun onRewardedAdLoadFailed(error: IronSourceError) {
            XMediatorLogger.info(Category.ironSource) { "onRewardedAdLoadFailed: $error" }
            // The SDK error code and message pass through unchanged.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.errorCode,
                    message = error.errorMessage
                )
            )
        }

        override fun onRewardedAdShown(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdShown: ${rewardedAd.adInfo}" }
            showListener?.onShowed()
        }

        override fun onRewardedAdFailedToShow(
            rewardedAd: RewardedAd,
            error: IronSourceError
        ) {
            XMediatorLogger.warning(Category.ironSource) { "onRewardedAdFailedToShow: rewardedAd=${rewardedAd.adInfo}, $error" }
            // The show failure carries the SDK's code and message.
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    errorCode = error.errorCode,
                    message = error.errorMessage
                )
            )
        }

        override fun onRewardedAdClicked(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdClicked: ${rewardedAd.adInfo}" }
            showListener?.onClicked()
        }

        override fun onRewardedAdDismissed(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdDismissed: ${rewardedAd.adInfo}" }
            showListener?.onDismissed()
        }

        override fun onUserEarnedReward(rewardedAd: RewardedAd) {
            XMediatorLogger.info(Category.ironSource) { "onUserEarnedReward: ${rewardedAd.adInfo}" }
            // The reward is forwarded through rewardListener, which this class does not declare;
            // nothing is sent if it is null.
            rewardListener?.onEarnReward()
        }
    }
}
