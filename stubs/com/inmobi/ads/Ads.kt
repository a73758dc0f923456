// Stand-in for the InMobi SDK (an ad service): only the members the adapters call, with plain
// behaviour: plain loads fill, bid-response loads fill from their payload and fail for an empty one.
package com.inmobi.ads

import android.content.Context
import android.widget.RelativeLayout
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import java.util.UUID

class AdMetaInfo(val creativeID: String)

class InMobiAdRequestStatus(val statusCode: Int, val message: String) {
    companion object {
        const val INVALID_RESPONSE_IN_LOAD = 21
    }
}

/** Fills a plain load with a new creative, a bid load from its payload; an empty payload fails. */
internal fun fill(payload: ByteArray?, onLoaded: (AdMetaInfo) -> Unit, onFailed: (InMobiAdRequestStatus) -> Unit) = when {
    payload == null -> onLoaded(AdMetaInfo(UUID.randomUUID().toString()))
    payload.isEmpty() -> onFailed(InMobiAdRequestStatus(InMobiAdRequestStatus.INVALID_RESPONSE_IN_LOAD, "Empty bid response"))
    else -> onLoaded(AdMetaInfo(UUID.nameUUIDFromBytes(payload).toString()))
}

/** Reports its impression right after it loads. */
class InMobiBanner(context: Context, val placementId: Long) : RelativeLayout(context) {
    private var listener: BannerAdEventListener? = null
    var size: Pair<Int, Int>? = null
        private set
    var isDestroyed = false
        private set

    fun setBannerSize(width: Int, height: Int) {
        size = width to height
    }

    fun setListener(listener: BannerAdEventListener) {
        this.listener = listener
    }

    fun load() = load(null)

    /**
     * Calls back before load returns; the InMobi SDK fetches the ad over the network and calls
     * back later.
     */
    fun load(payload: ByteArray?) = fill(payload, { info ->
        listener?.onAdLoadSucceeded(this, info)
        listener?.onAdImpression(this)
    }, { listener?.onAdLoadFailed(this, it) })

    fun destroy() {
        isDestroyed = true
        listener = null
    }
}

/**
 * Shows once: will display, displayed, impression, rewards unlocked (the placement decides whether
 * it rewards; here every one does), dismissed.
 */
class InMobiInterstitial(context: Context, val placementId: Long, private val listener: InterstitialAdEventListener) {
    private var info: AdMetaInfo? = null

    fun load() = load(null)

    fun load(payload: ByteArray?) = fill(payload, {
        info = it
        listener.onAdLoadSucceeded(this, it)
    }, { listener.onAdLoadFailed(this, it) })

    fun isReady(): Boolean = info != null

    /**
     * Runs every callback within show, dismissed included; the InMobi SDK opens a full-screen ad
     * and reports dismissal only when the user closes it.
     */
    fun show() {
        val shown = info ?: return listener.onAdDisplayFailed(this)
        info = null
        listener.onAdWillDisplay(this)
        listener.onAdDisplayed(this, shown)
        listener.onAdImpression(this)
        listener.onRewardsUnlocked(this, mutableMapOf("creative" to shown.creativeID))
        listener.onAdDismissed(this)
    }
}
