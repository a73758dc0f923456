// Stand-in for the LevelPlay SDK's native-ad classes (an ad service): only the members the adapter
// calls; a load fills unless its placement name is blank, and views registered for a loaded ad get
// its media and report the impression.
package com.ironsource.mediationsdk.ads.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import java.util.UUID

interface LevelPlayNativeAdListener {
    fun onAdLoaded(nativeAd: LevelPlayNativeAd?, adInfo: AdInfo?)
    fun onAdLoadFailed(nativeAd: LevelPlayNativeAd?, error: IronSourceError?)
    fun onAdClicked(nativeAd: LevelPlayNativeAd?, adInfo: AdInfo?)
    fun onAdImpression(nativeAd: LevelPlayNativeAd?, adInfo: AdInfo?)
}

class LevelPlayMediaView(context: Context) : FrameLayout(context)

/** What the last registered layout bound: the layout itself and the media view in it. */
class NativeAdViewBinder(val networkNativeAdView: ViewGroup?, val nativeAdViewHolder: NativeAdViewHolder)

class NativeAdViewHolder(val mediaView: LevelPlayMediaView?)

class LevelPlayNativeAd private constructor(private val placementName: String?, private var listener: LevelPlayNativeAdListener?) {
    class Builder {
        private var placementName: String? = null
        private var listener: LevelPlayNativeAdListener? = null
        fun withPlacementName(placementName: String) = apply { this.placementName = placementName }
        fun withListener(listener: LevelPlayNativeAdListener) = apply { this.listener = listener }
        fun build() = LevelPlayNativeAd(placementName, listener)
    }

    class Image(val drawable: Drawable?)

    var title: String? = null
        private set
    var body: String? = null
        private set
    var advertiser: String? = null
        private set
    var callToAction: String? = null
        private set
    var icon: Image? = null
        private set
    var nativeAdViewBinder: NativeAdViewBinder? = null
        internal set
    internal var adInfo: AdInfo? = null
        private set

    fun setListener(listener: LevelPlayNativeAdListener?) {
        this.listener = listener
    }

    /** Texts are made for each ad from its auction id; a blank placement name fails the load. */
    fun loadAd() {
        if (placementName?.isBlank() == true) {
            return listener?.onAdLoadFailed(this, IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "Placement name is blank")) ?: Unit
        }
        val auctionId = UUID.randomUUID().toString()
        title = "Title ${auctionId.take(8)}"
        body = "Body of ad $auctionId"
        advertiser = "Advertiser ${auctionId.takeLast(4)}"
        callToAction = "Open"
        icon = Image(ColorDrawable(Color.BLUE))
        adInfo = AdInfo(auctionId, "ironSource", null)
        // Calls onAdLoaded before loadAd returns; the LevelPlay SDK loads the ad in the background
        // and calls back later.
        listener?.onAdLoaded(this, adInfo)
    }

    fun destroyAd() {
        adInfo = null
        nativeAdViewBinder = null
    }

    internal fun registered(layout: NativeAdLayout, mediaView: LevelPlayMediaView?) {
        nativeAdViewBinder = NativeAdViewBinder(layout, NativeAdViewHolder(mediaView))
        if (adInfo == null) return
        mediaView?.addView(ImageView(layout.context).apply { setImageDrawable(ColorDrawable(Color.DKGRAY)) })
        listener?.onAdImpression(this, adInfo)
    }
}

/** The layout that holds a native ad's views; registering them for a loaded ad reports the impression. */
class NativeAdLayout(context: Context) : FrameLayout(context) {
    private var titleView: TextView? = null
    private var bodyView: TextView? = null
    private var advertiserView: TextView? = null
    private var iconView: ImageView? = null
    private var callToActionView: View? = null
    private var mediaView: LevelPlayMediaView? = null

    fun setTitleView(view: TextView?) { titleView = view }
    fun setBodyView(view: TextView?) { bodyView = view }
    fun setAdvertiserView(view: TextView?) { advertiserView = view }
    fun setIconView(view: ImageView?) { iconView = view }
    fun setCallToActionView(view: View?) { callToActionView = view }
    fun setMediaView(view: LevelPlayMediaView?) { mediaView = view }

    fun registerNativeAdViews(nativeAd: LevelPlayNativeAd) {
        nativeAd.registered(this, mediaView)
    }
}
