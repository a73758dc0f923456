/*
 * Wraps a LevelPlay native ad behind the NativeAdapter interface, with one LevelPlayNativeAd built
 * when the adapter is constructed. load() asks the SDK for an ad, and the inner listener's
 * callbacks set the ready flag and pass load, click and impression events to whichever
 * loadListener and showListener are assigned at that moment; a null listener silently drops the
 * event. render() wraps the caller's NativeView in a NativeAdLayout, copies each asset the ad
 * supplies into the matching view, registers the views and reports which components were filled.
 * destroy() detaches the SDK listener, empties the last rendered layout and destroys the ad.
 */
package com.drabenex.xmediator.mediation.levelplay.nativead

import android.content.Context
import android.view.ViewGroup
import com.drabenex.xmediator.core.api.NativeView
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.native_.NativeAdapterView
import com.drabenex.xmediator.core.domain.native_.NativeComponent
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.ecpm
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.x3mDescription
import com.ironsource.mediationsdk.ads.nativead.LevelPlayMediaView
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAdListener
import com.ironsource.mediationsdk.ads.nativead.NativeAdLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import java.util.UUID

internal class LevelPlayNativeAdapter(
    private val context: Context,
    private val loadParams: LevelPlayLoadParams
) : NativeAdapter {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Keeps only the last group of a random UUID, 12 hex characters (e.g. "…-4a3b2c1d0e9f" gives
     * "4a3b2c1d0e9f"); it is used only in log prefixes to tell adapter instances apart.
     */
    private val adapterId: String = UUID.randomUUID().toString().split("-").last()

    /**
     * Built during construction, after loadParams is available; the Listener it receives is an
     * inner class that writes back into this adapter's ready flag and reads its listeners.
     */
    private val nativeAd = createLevelPlayNative()
    /**
     * Set true only by a successful load callback and back to false on load failure or destroy; an
     * invalid-ad callback leaves it unchanged.
     */
    private var ready = false
    /**
     * Remembers the last NativeAdLayout handed out so destroy() can empty it.
     */
    private var rendererView: ViewGroup? = null

    override fun load() {
        XMediatorLogger.info(Category.levelPlay) { log("Load") }
        nativeAd.loadAd()
    }

    private fun createLevelPlayNative(): LevelPlayNativeAd {
        val builder = LevelPlayNativeAd.Builder()
        // A placement is set only when adSpace is non-null; otherwise the builder is used without
        // one.
        loadParams.adSpace?.let { adSpace ->
            builder.withPlacementName(adSpace)
        }
        builder.withListener(Listener())
        return builder.build()
    }

    override suspend fun render(
        nativeView: NativeView,
        adSpace: String
    ): Either<AdapterShowError, NativeAdapterView> {
        XMediatorLogger.info(Category.levelPlay) { log("Render view") }
        return safeRender(nativeView)
    }

    /**
     * Any Exception raised while building or binding the layout becomes ShowFailed(100600), so
     * render() returns an error value instead of throwing.
     */
    private fun safeRender(nativeView: NativeView): Either<AdapterShowError, NativeAdapterView> =
        try {
            renderNativeAd(nativeView)
        } catch (e: Exception) {
            XMediatorLogger.error(Category.levelPlay) { log("Render view failed: Exception: ${e::class.java.simpleName} | message ${e.message}") }
            AdapterShowError.ShowFailed(100600).error()
        }

    private fun renderNativeAd(nativeView: NativeView): Either.Success<AdapterShowError, NativeAdapterView> {
        // Runs first so a repeated render detaches the media view and network view content left
        // over from an earlier binding before new views are attached.
        clearPreviousRender()
        val adLayout = NativeAdLayout(context)
        // The caller's root becomes a child of the new layout, and the layout, not the root, is
        // what the caller receives. If root already has a parent, Android's addView throws, and
        // safeRender reports ShowFailed.
        adLayout.addView(nativeView.root)
        val rendered = bindNativeAdToView(nativeAd, adLayout, nativeView)
        // Comes after every set*View call in bindNativeAdToView, so registration covers the views
        // just assigned.
        adLayout.registerNativeAdViews(nativeAd)
        rendererView = adLayout
        return Either.Success(NativeAdapterView(adLayout, rendered))
    }

    private fun clearPreviousRender() {
        nativeAd.nativeAdViewBinder?.let { binder ->
            XMediatorLogger.debug(Category.levelPlay) { log("Clear previous render ad") }
            binder.networkNativeAdView?.removeAllViews()
            binder.nativeAdViewHolder.mediaView?.let { it.removeAllViews(); (it.parent as? ViewGroup)?.removeView(it) }
        }
    }

    /**
     * Text and icon components are counted whenever the ad supplies the asset, even if the
     * matching view in nativeView is null, in which case the setter receives null. Media is
     * counted whenever the caller supplies a media container, whatever the ad holds. Example: an
     * ad with only a title and call to action, shown in a view with a media container, yields
     * {TITLE_LABEL, CALL_TO_ACTION_BUTTON, MEDIA_VIEW}.
     */
    private fun bindNativeAdToView(
        nativeAd: LevelPlayNativeAd,
        adLayout: NativeAdLayout,
        nativeView: NativeView
    ): Set<NativeComponent> = buildSet {
        nativeAd.title?.let { title ->
            add(NativeComponent.TITLE_LABEL)
            nativeView.title?.text = title
            adLayout.setTitleView(nativeView.title)
        }
        nativeAd.body?.let { body ->
            add(NativeComponent.BODY_LABEL)
            nativeView.body?.text = body
            adLayout.setBodyView(nativeView.body)
        }
        nativeAd.advertiser?.let { advertiser ->
            add(NativeComponent.ADVERTISER_LABEL)
            nativeView.advertiser?.text = advertiser
            adLayout.setAdvertiserView(nativeView.advertiser)
        }
        nativeAd.icon?.let { icon ->
            add(NativeComponent.ICON_IMAGE_VIEW)
            nativeView.icon?.setImageDrawable(icon.drawable)
            adLayout.setIconView(nativeView.icon)
        }
        nativeAd.callToAction?.let { callToAction ->
            add(NativeComponent.CALL_TO_ACTION_BUTTON)
            nativeView.callToAction?.text = callToAction
            adLayout.setCallToActionView(nativeView.callToAction)
        }
        nativeView.media?.let { mediaView ->
            add(NativeComponent.MEDIA_VIEW)
            // A fresh LevelPlayMediaView is created on each render and added inside the caller's
            // container; clearPreviousRender removes the old one on the next render.
            val levelPlayMediaView = LevelPlayMediaView(context)
            mediaView.addView(levelPlayMediaView)
            adLayout.setMediaView(levelPlayMediaView)
        }
    }

    override fun isReady(): Boolean = ready

    override fun destroy() {
        XMediatorLogger.info(Category.levelPlay) { log("Destroy") }
        // The SDK listener is cleared before destroyAd(), so callbacks arriving during or after
        // teardown no longer change ready or reach the listeners, which are also nulled
        // afterwards.
        ready = false
        rendererView?.removeAllViews()
        rendererView = null
        nativeAd.setListener(null)
        nativeAd.destroyAd()
        loadListener = null
        showListener = null
    }

    /**
     * Produces, for example, "Native { adapterId: 4a3b2c1d0e9f adSpace: home } - Load"; without an
     * adSpace the segment is skipped, leaving two spaces before the closing brace.
     */
    private fun log(message: String): String {
        val base = StringBuilder()
            .append("Native { ")
            .append("adapterId: $adapterId ")
        val adSpace = loadParams.adSpace
        if (adSpace != null) {
            base.append("adSpace: $adSpace")
        }
        base.append(" } - ")
        base.append(message)
        return base.toString()
    }

    private inner class Listener : LevelPlayNativeAdListener {
        override fun onAdLoaded(nativeAd: LevelPlayNativeAd?, adInfo: AdInfo?) {
            XMediatorLogger.info(Category.levelPlay) { log("Loaded { ad_info: $adInfo, native_ad: ${nativeAd?.x3mDescription()}") }
            notifyLoaded(adInfo)
        }

        /**
         * Three outcomes: a null adInfo marks the ad ready and calls onLoaded() with no info; an
         * invalid adInfo reports RequestFailed(100301, "invalid_ad"); a valid one marks ready and
         * reports the ecpm-derived extras and the ad network.
         */
        private fun notifyLoaded(adInfo: AdInfo?) {
            if (adInfo != null) {
                if (adInfo.isInvalid()) {
                    XMediatorLogger.error(Category.levelPlay) { log("onAdLoaded but ad is invalid. LoadInfo $loadParams - AdInfo $adInfo") }
                    loadListener?.onFailedToLoad(
                        AdapterLoadError.RequestFailed(
                            100301,
                            "invalid_ad"
                        )
                    )
                } else {
                    ready = true
                    loadListener?.onLoaded(
                        AdapterLoadInfo(
                            extras = adInfo.ecpm.toExtrasMap(),
                            network = adInfo.adNetwork
                        )
                    )
                }
            } else {
                ready = true
                loadListener?.onLoaded()
            }
        }

        /**
         * A missing error object is reported as code -1 with "Unknown error".
         */
        override fun onAdLoadFailed(nativeAd: LevelPlayNativeAd?, error: IronSourceError?) {
            XMediatorLogger.info(Category.levelPlay) { log("Fail to load. { code: ${error?.errorCode}, Message: ${error?.errorMessage} }") }
            ready = false
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error?.errorCode ?: -1,
                    message = error?.errorMessage ?: "Unknown error"
                )
            )
        }

        override fun onAdClicked(nativeAd: LevelPlayNativeAd?, adInfo: AdInfo?) {
            XMediatorLogger.debug(Category.levelPlay) { log("Clicked") }
            showListener?.onClicked()
        }

        /**
         * Sends rich impression info when adInfo converts to it; a null adInfo or a null
         * conversion falls back to the no-argument onNetworkImpression().
         */
        override fun onAdImpression(nativeAd: LevelPlayNativeAd?, adInfo: AdInfo?) {
            XMediatorLogger.info(Category.levelPlay) { log("Impression { ad_info: $adInfo") }
            adInfo?.toAdapterImpressionInfo()?.let { impressionInfo ->
                showListener?.onNetworkImpression(impressionInfo)
            } ?: run {
                showListener?.onNetworkImpression()
            }
        }
    }
}
