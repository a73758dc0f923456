/*
 * Wraps an InMobi banner so the mediation layer can drive it as a BannerAdapter. load builds a
 * banner sized from bannerSize, attaches the shared event listener, exposes the banner as view and
 * then requests an ad, either normally or from a bid payload. SDK callbacks are passed on to
 * whichever loadListener and showListener are set when the callback arrives. Callbacks with no
 * mediation counterpart are only logged. destroy releases the banner and clears view, so load must
 * run before any event can be forwarded.
 */
package com.drabenex.xmediator.mediation.inmobi

import android.content.Context
import android.view.View

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.inmobi.utils.inMobi
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

internal class InMobiBannerAdapter(
    private val applicationContext: Context,
    private val inMobiLoadParams: InMobiLoadParams,
    private val bannerSize: BannerSize,
) : BannerAdapter {
    override var view: View? = null
    /**
     * Kept true because onAdImpression reports network impressions through
     * showListener.onNetworkImpression.
     */
    override var networkImpressionAware: Boolean = true
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Assigned by load, which creates a new instance on every call, and read by destroy to release
     * it.
     */
    private var inMobiBanner: InMobiBanner? = null

    /**
     * One listener instance serves every banner this adapter creates. Each callback reads
     * loadListener and showListener at call time, so listeners set after load still get events,
     * and an event is dropped while the matching listener is null.
     */
    private val bannerListener = object : BannerAdEventListener() {
        override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
            XMediatorLogger.debug(Category.inMobi) { "onAdLoaded placementId:${inMobiLoadParams.placementId}" }
            // Only the creative id from the SDK's metadata is passed upward as load info.
            loadListener?.onLoaded(AdapterLoadInfo(adMetaInfo.creativeID))
        }

        override fun onAdLoadFailed(
            inMobiBanner: InMobiBanner,
            inMobiAdRequestStatus: InMobiAdRequestStatus,
        ) {
            XMediatorLogger.warning(Category.inMobi) {
                "onFailedToLoad placementId ${inMobiLoadParams.placementId}: with code ${inMobiAdRequestStatus.statusCode} -> ${inMobiAdRequestStatus.message}"
            }
            // The status code is passed on as its toString() form, together with the SDK's
            // message.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    statusCode = inMobiAdRequestStatus.statusCode.toString(),
                    message = inMobiAdRequestStatus.message,
                )
            )
        }

        override fun onAdClicked(inMobiBanner: InMobiBanner, map: Map<Any, Any>?) {
            XMediatorLogger.debug(Category.inMobi) { "onAdClicked placementId:${inMobiLoadParams.placementId}" }
            showListener?.onClicked()
        }

        // Displayed maps to onShowed, while the impression is reported separately by
        // onAdImpression.
        override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
            showListener?.onShowed()
        }

        override fun onAdImpression(inMobiBanner: InMobiBanner) {
            XMediatorLogger.debug(Category.inMobi) { "onImpressionRecorded placementId:${inMobiLoadParams.placementId}" }
            showListener?.onNetworkImpression()
        }

        // This callback and the ones below it only log: they change no state and reach no
        // listener.
        override fun onAdFetchSuccessful(
            inMobiBanner: InMobiBanner,
            adMetaInfo: AdMetaInfo
        ) {
            XMediatorLogger.debug(Category.inMobi) { "onAdFetchSuccessful placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onRequestPayloadCreated(bytes: ByteArray?) {
            XMediatorLogger.debug(Category.inMobi) { "onRequestPayloadCreated placementId:${inMobiLoadParams.placementId}" }

        }

        override fun onRequestPayloadCreationFailed(inMobiAdRequestStatus: InMobiAdRequestStatus) {
            XMediatorLogger.debug(Category.inMobi) { "onRequestPayloadCreationFailed placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onAdFetchFailed(
            inMobiBanner: InMobiBanner,
            inMobiAdRequestStatus: InMobiAdRequestStatus,
        ) {
            XMediatorLogger.debug(Category.inMobi) { "onAdFetchFailed placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onAdDismissed(inMobiBanner: InMobiBanner) {
            XMediatorLogger.debug(Category.inMobi) { "onAdDismissed placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onUserLeftApplication(inMobiBanner: InMobiBanner) {
            XMediatorLogger.debug(Category.inMobi) { "onUserLeftApplication placementId:${inMobiLoadParams.placementId}" }
        }

        override fun onRewardsUnlocked(inMobiBanner: InMobiBanner, map: Map<Any, Any>?) {
            XMediatorLogger.debug(Category.inMobi) { "onRewardsUnlocked placementId:${inMobiLoadParams.placementId}" }
        }
    }

    override fun load() {
        XMediatorLogger.debug(Category.inMobi) { "onLoad" }
        // Width and height are passed from bannerSize unchanged, and are set before the listener
        // is attached and before loading starts.
        inMobiBanner = InMobiBanner(applicationContext, inMobiLoadParams.placementId).apply {
            setBannerSize(bannerSize.width, bannerSize.height)
        }
        inMobiBanner?.setListener(bannerListener)
        // The view is published before the ad finishes loading, so callers can hold or attach it
        // while the request is still in flight.
        view = inMobiBanner

        // With a bid response, the ad is loaded from its payload instead of a regular request
        when (val bidResponse = inMobiLoadParams.bidResponse) {
            // A null bidResponse means a plain request for the placement id. Otherwise the
            // response string's bytes are handed to the SDK.
            null -> inMobiBanner?.load()
            else -> inMobiBanner?.load(bidResponse.toByteArray())
        }
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.inMobi) { "onDestroy" }
        // Before any load, inMobiBanner is null, so only view is cleared.
        inMobiBanner?.destroy()
        view = null
    }
}
