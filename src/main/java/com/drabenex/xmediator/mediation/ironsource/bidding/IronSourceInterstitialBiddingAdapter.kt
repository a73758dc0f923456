/*
 * Adapts an ironSource bidding interstitial to the mediation core's InterstitialAdapter contract.
 * onLoad builds a request from the instance id and bid payload and passes it to
 * InterstitialAdLoader together with one shared inner Listener. The loaded ad is stored and
 * reported through loadListener, and SDK failures are mapped to AdapterLoadError. onShowed
 * attaches that same Listener to the stored ad before showing it, so show, click, dismiss and
 * show-failure events reach showListener only after that call. onDestroy detaches the listener and
 * drops the ad, after which isReady returns false.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.interstitial.InterstitialAd
import com.unity3d.ironsourceads.interstitial.InterstitialAdListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoader
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoaderListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdRequest
import java.lang.ref.WeakReference

/**
 * The activity is held weakly so the adapter does not keep it alive, while instanceId and payload
 * go unchanged into every load request.
 */
internal class IronSourceInterstitialBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val instanceId: String,
    private val payload: String
) : InterstitialAdapter() {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Set only by the loaded callback and cleared by onDestroy, so null means there is nothing to
     * show.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * A single object acts as both loader listener and ad listener, so load and show callbacks
     * share this adapter's state.
     */
    private val listener = Listener()

    override fun isReady(): Boolean {
        // With no ad loaded, or after onDestroy, this returns false; otherwise the SDK's readiness
        // flag decides.
        return interstitialAd?.isReadyToShow ?: false
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.ironSource) { "Interstitial bidding adapter load() called" }

        // Verify activity is available
        val activity = activityWeakReference.get()
        // If the activity has been collected, loading ends before any SDK call with a
        // RequestFailed whose cause is MISSING_ACTIVITY.
        if (activity == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(cause = "MISSING_ACTIVITY"))
            return
        }

        // Load Ad with Bidding System
        val loadRequest = InterstitialAdRequest.Builder(instanceId, payload).build()
        // The result arrives asynchronously through Listener's loaded or load-failed callback.
        InterstitialAdLoader.loadAd(loadRequest, listener)
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.ironSource) { "Interstitial bidding adapter onShowed() called" }

        // Without a loaded ad this does nothing, and no show callback follows.
        interstitialAd?.apply {
            this.setListener(listener)
            this.show(activity)
        }
    }

    override fun onDestroy() {
        // Detaching before clearing the field stops later ad events from reaching showListener.
        interstitialAd?.setListener(null)
        interstitialAd = null
    }

    private inner class Listener : InterstitialAdLoaderListener, InterstitialAdListener {
        override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {
            XMediatorLogger.info(Category.ironSource) { "onInterstitialAdLoaded: ${interstitialAd.adInfo}" }
            // The ad is stored before onLoaded fires, so a caller reacting to it can already check
            // isReady or show.
            this@IronSourceInterstitialBiddingAdapter.interstitialAd = interstitialAd
            loadListener?.onLoaded(AdapterLoadInfo(interstitialAd.adInfo.adId))
        }

        override fun onInterstitialAdLoadFailed(error: IronSourceError) {
            XMediatorLogger.info(Category.ironSource) { "onInterstitialAdLoadFailed: $error" }
            // The SDK error code and message are copied unchanged into the core error.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.errorCode,
                    message = error.errorMessage
                )
            )
        }

        override fun onInterstitialAdShown(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdShown: ${interstitialAd.adInfo}" }
            showListener?.onShowed()
        }

        override fun onInterstitialAdFailedToShow(
            interstitialAd: InterstitialAd,
            error: IronSourceError
        ) {
            XMediatorLogger.warning(Category.ironSource) { "onInterstitialAdFailedToShow: interstitialAd=${interstitialAd.adInfo}, $error" }
            // A show failure keeps the SDK's code and message for the core's error.
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    errorCode = error.errorCode,
                    message = error.errorMessage
                )
            )
        }

        override fun onInterstitialAdClicked(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdClicked: ${interstitialAd.adInfo}" }
            showListener?.onClicked()
        }

        override fun onInterstitialAdDismissed(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdDismissed: ${interstitialAd.adInfo}" }
            showListener?.onDismissed()
        }
    }
}
