/*
 * Wraps an InMobi interstitial so the mediation layer can drive it as a rewarded adapter. onLoad
 * creates a fresh InMobiInterstitial bound to one shared event listener, then starts a load from a
 * bid response when present or a plain request otherwise. That listener sends load results to
 * loadListener, display, click, impression and dismissal events to showListener, and unlocked
 * rewards to rewardListener. onShowed shows only when InMobi reports ready, and onDestroy drops
 * the reference so isReady falls back to false.
 */
package com.drabenex.xmediator.mediation.inmobi

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.inmobi.utils.inMobi
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

class InMobiFullscreenAdapter(
    private val applicationContext: Context,
    private val inMobiLoadParams: InMobiLoadParams,
) : RewardedAdapter() {

    /**
     * Null before onLoad and after onDestroy; every use goes through a safe call, so showing or
     * checking readiness then does nothing or yields false.
     */
    private var inMobiInterstitial: InMobiInterstitial? = null
    override val isReady: Boolean
        get() = inMobiInterstitial?.isReady() ?: false

    override fun onLoad() {
        XMediatorLogger.debug(Category.inMobi) { "onLoad" }
        // A repeated onLoad replaces the previous instance and loses its reference; every instance
        // gets the same listener object.
        inMobiInterstitial = InMobiInterstitial(applicationContext, inMobiLoadParams.placementId, interstitialAdEventListener)
        inMobiLoadParams.bidResponse?.let { bidResponse ->
            inMobiInterstitial?.load(bidResponse.toByteArray(Charsets.US_ASCII))
            XMediatorLogger.debug(Category.inMobi) { "onLoad with bidResponse" }
        } ?: run {
            // Without a bid response, a regular request is made for the placement.
            inMobiInterstitial?.load()
        }
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.inMobi) { "onShowed" }
        // When the ad is not ready, nothing is shown and showListener hears nothing from this
        // path.
        if (inMobiInterstitial?.isReady() == true) {
            inMobiInterstitial?.show()
        }
    }

    override fun onDestroy() {
        // Only the reference is cleared; no teardown is called on the InMobi object.
        inMobiInterstitial = null
        XMediatorLogger.debug(Category.inMobi) { "onDestroy" }
    }

    /**
     * Created once when the adapter is constructed. Some callbacks only log; the rest forward
     * through safe calls, so an event is dropped when the matching listener is null.
     */
    private val interstitialAdEventListener = object : InterstitialAdEventListener() {
        override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
            XMediatorLogger.debug(Category.inMobi) { "onAdFetchSuccessful placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onRequestPayloadCreated(payload: ByteArray?) {
            XMediatorLogger.debug(Category.inMobi) { "onRequestPayloadCreated placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onRequestPayloadCreationFailed(status: InMobiAdRequestStatus) {
            XMediatorLogger.debug(Category.inMobi) { "onRequestPayloadCreationFailed placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            XMediatorLogger.debug(Category.inMobi) { "onAdFetchFailed placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onAdWillDisplay(ad: InMobiInterstitial) {
            XMediatorLogger.debug(Category.inMobi) { "onAdWillDisplay placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onAdDismissed(ad: InMobiInterstitial) {
            XMediatorLogger.debug(Category.inMobi) { "onAdDismiss placementId:${inMobiLoadParams.placementId}" }
            showListener?.onDismissed()
        }

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
            XMediatorLogger.debug(Category.inMobi) { "onAdShown placementId:${inMobiLoadParams.placementId}" }
            showListener?.onShowed()
        }

        override fun onAdDisplayFailed(ad: InMobiInterstitial) {
            XMediatorLogger.warning(Category.inMobi) { "onFailedToShow placementId:${inMobiLoadParams.placementId}" }
            // InMobi gives no detail here, so a generic ShowFailed error is reported.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed())
        }

        override fun onAdImpression(ad: InMobiInterstitial) {
            XMediatorLogger.debug(Category.inMobi) { "onImpressionRecorded placementId:${inMobiLoadParams.placementId}" }
            showListener?.onNetworkImpression()
        }

        override fun onUserLeftApplication(ad: InMobiInterstitial) {
            XMediatorLogger.debug(Category.inMobi) { "onUserLeftApplication placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onAdClicked(ad: InMobiInterstitial, params: MutableMap<Any, Any>?) {
            XMediatorLogger.debug(Category.inMobi) { "onAdClicked placementId:${inMobiLoadParams.placementId}" }
            showListener?.onClicked()
        }

        override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, info: AdMetaInfo) {
            XMediatorLogger.debug(Category.inMobi) { "onAdLoaded placementId:${inMobiLoadParams.placementId}" }
            // The creative ID from InMobi's meta info becomes the load info reported upward.
            loadListener?.onLoaded(AdapterLoadInfo(info.creativeID))
        }

        override fun onAdLoadFailed(
            inMobiInterstitial: InMobiInterstitial,
            status: InMobiAdRequestStatus
        ) {
            XMediatorLogger.warning(Category.inMobi) { "onFailedToLoad placementId:${inMobiLoadParams.placementId}: with code ${status.statusCode} -> ${status.message}" }
            // The numeric status code is turned into a String for the error, next to InMobi's
            // message.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    statusCode = status.statusCode.toString(),
                    message = status.message,
                )
            )
        }

        override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: MutableMap<Any, Any>?) {
            XMediatorLogger.debug(Category.inMobi) { "onRewardEarned placementId:${inMobiLoadParams.placementId}" }
            // The rewards map is ignored; earning is reported without any amount or type.
            rewardListener?.onEarnReward()
        }
    }
}
