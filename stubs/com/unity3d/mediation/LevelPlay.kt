// Stand-in for the LevelPlay SDK (an ad service): only the members the adapters call, with plain
// behaviour: loads fill for a non-blank ad unit id and fail for a blank one.
package com.unity3d.mediation

import android.content.Context
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.segment.LevelPlaySegment
import java.util.UUID
import org.json.JSONObject

object LevelPlay {
    enum class AdFormat { BANNER, INTERSTITIAL, REWARDED, NATIVE_AD }

    var userId: String? = null
        private set
    var consent: Boolean? = null
        private set
    var segment: LevelPlaySegment? = null
        private set
    var integrationValidated = false
        private set
    val metaData = mutableMapOf<String, String>()
    val networkData = mutableMapOf<String, JSONObject>()
    private val impressionListeners = LinkedHashSet<LevelPlayImpressionDataListener>()

    /** Fails for a blank app key. */
    fun init(context: Context, request: LevelPlayInitRequest, listener: LevelPlayInitListener) {
        // Any non-blank key succeeds, and the listener runs before init returns; the LevelPlay SDK
        // fetches its configuration from its servers and calls back later.
        if (request.appKey.isBlank()) return listener.onInitFailed(LevelPlayInitError(LevelPlayInitError.INVALID_APP_KEY, "App key is blank"))
        request.userId?.let { userId = it }
        listener.onInitSuccess(LevelPlayConfiguration(request.appKey))
    }

    fun setDynamicUserId(userId: String): Boolean {
        this.userId = userId
        return true
    }

    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }

    fun setConsent(consent: Boolean) {
        this.consent = consent
    }

    fun setSegment(segment: LevelPlaySegment) {
        this.segment = segment
    }

    fun setNetworkData(networkKey: String, networkData: JSONObject) {
        this.networkData[networkKey] = networkData
    }

    /**
     * Only sets a flag; the LevelPlay SDK checks the integration and writes its findings to the
     * log.
     */
    fun validateIntegration(context: Context) {
        integrationValidated = true
    }

    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        impressionListeners += listener
    }

    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        impressionListeners -= listener
    }

    /** Tells every impression listener of the ad's impression, with its format and auction id. */
    internal fun reportImpression(adInfo: LevelPlayAdInfo) {
        val data = LevelPlayImpressionData(adInfo.auctionId, adInfo.adFormat, adInfo.adUnitId, adInfo.adNetwork, adInfo.revenue)
        impressionListeners.toList().forEach { it.onImpressionSuccess(data) }
    }

    /** Fills for a non-blank ad unit id; the revenue is the bid floor's, per impression. */
    internal fun fill(adUnitId: String, adFormat: String, bidFloor: Double?, onLoaded: (LevelPlayAdInfo) -> Unit, onFailed: (LevelPlayAdError) -> Unit) {
        if (adUnitId.isBlank()) return onFailed(LevelPlayAdError(adUnitId, LevelPlayAdError.INVALID_AD_UNIT_ID, "Ad unit id is blank"))
        // Revenue here is the bid floor divided by 1000, so a floor of 2.0 gives 0.002 and no
        // floor gives 0.0; in the LevelPlay SDK it comes from the auction result.
        onLoaded(LevelPlayAdInfo(adUnitId, adFormat, UUID.randomUUID().toString(), "ironSource", (bidFloor ?: 0.0) / 1000))
    }
}

class LevelPlayInitRequest private constructor(val appKey: String, val userId: String?) {
    class Builder(private val appKey: String) {
        private var userId: String? = null
        fun withUserId(userId: String) = apply { this.userId = userId }
        fun build() = LevelPlayInitRequest(appKey, userId)
    }
}

class LevelPlayConfiguration(val appKey: String)

data class LevelPlayInitError(val errorCode: Int, val errorMessage: String) {
    companion object {
        const val INVALID_APP_KEY = 2010
    }
}

interface LevelPlayInitListener {
    fun onInitSuccess(configuration: LevelPlayConfiguration)
    fun onInitFailed(error: LevelPlayInitError)
}

data class LevelPlayAdError(val adUnitId: String, val errorCode: Int, val errorMessage: String) {
    companion object {
        const val INVALID_AD_UNIT_ID = 626
        const val AD_ALREADY_SHOWN = 627
        const val NO_AD_TO_SHOW = 509
    }
}

/** Revenue is per impression, in USD. */
data class LevelPlayAdInfo(
    val adUnitId: String,
    val adFormat: String,
    val auctionId: String,
    val adNetwork: String,
    val revenue: Double?,
)

/** Sizes in dp. */
data class LevelPlayAdSize(val width: Int, val height: Int, val isAdaptive: Boolean = false) {
    companion object {
        @JvmField val BANNER = LevelPlayAdSize(320, 50)
        @JvmField val LARGE = LevelPlayAdSize(320, 90)
        @JvmField val MEDIUM_RECTANGLE = LevelPlayAdSize(300, 250)
        @JvmField val LEADERBOARD = LevelPlayAdSize(728, 90)

        /** As wide as the screen. */
        fun createAdaptiveAdSize(context: Context): LevelPlayAdSize? {
            val metrics = context.resources.displayMetrics
            return createAdaptiveAdSize(context, (metrics.widthPixels / metrics.density).toInt())
        }

        /** Tablet-wide (728 dp and more) gets 90 dp, narrower 50 dp; no size for a width under 1 dp. */
        fun createAdaptiveAdSize(context: Context, width: Int): LevelPlayAdSize? =
            if (width <= 0) null else LevelPlayAdSize(width, if (width >= 728) 90 else 50, isAdaptive = true)
    }
}

/** Load and show-once state of a full-screen ad: a show with no ad fails with NO_AD_TO_SHOW, a second one with AD_ALREADY_SHOWN. */
internal class FullscreenAdState(private val adUnitId: String, private val adFormat: String, private val bidFloor: Double?) {
    private var adInfo: LevelPlayAdInfo? = null
    private var shown = false
    val isReady: Boolean get() = adInfo != null && !shown

    /** A new fill that replaces one not yet shown is reported through onChanged instead. */
    fun load(onLoaded: (LevelPlayAdInfo) -> Unit, onChanged: (LevelPlayAdInfo) -> Unit, onFailed: (LevelPlayAdError) -> Unit) {
        val replacing = isReady
        LevelPlay.fill(adUnitId, adFormat, bidFloor, { adInfo = it; shown = false; if (replacing) onChanged(it) else onLoaded(it) }, onFailed)
    }

    fun show(onShow: (LevelPlayAdInfo) -> Unit, onFailed: (LevelPlayAdError, LevelPlayAdInfo) -> Unit) {
        val info = adInfo ?: return onFailed(
            LevelPlayAdError(adUnitId, LevelPlayAdError.NO_AD_TO_SHOW, "No loaded ad to show"),
            LevelPlayAdInfo(adUnitId, adFormat, "", "", null),
        )
        if (shown) return onFailed(LevelPlayAdError(adUnitId, LevelPlayAdError.AD_ALREADY_SHOWN, "Ad was already shown"), info)
        shown = true
        onShow(info)
    }
}
