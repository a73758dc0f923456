// Stand-in for the Yandex Mobile Ads SDK (an ad service): only the members the adapters call,
// with plain behaviour: loads fill for a non-blank ad unit id and fail for a blank one.
package com.yandex.mobile.ads.common

import android.content.Context
import java.util.UUID

fun interface InitializationListener {
    fun onInitializationCompleted()
}

object MobileAds {
    /** Privacy values handed in so far: "user_consent", "location_consent", "age_restricted". */
    val privacy = mutableMapOf<String, Boolean>()
    var isInitialized = false
        private set
    var loggingEnabled = false
        private set

    /**
     * The real SDK initializes in the background and calls back later; this marks itself
     * initialized and calls the listener at once, ignoring the context.
     */
    fun initialize(context: Context, listener: InitializationListener) {
        isInitialized = true
        listener.onInitializationCompleted()
    }

    fun enableLogging(enabled: Boolean) {
        loggingEnabled = enabled
    }

    fun setUserConsent(consent: Boolean) {
        privacy["user_consent"] = consent
    }

    fun setLocationConsent(consent: Boolean) {
        privacy["location_consent"] = consent
    }

    fun setAgeRestrictedUser(restricted: Boolean) {
        privacy["age_restricted"] = restricted
    }
}

enum class AdType { BANNER, INTERSTITIAL, REWARDED }

class AdRequest private constructor(val parameters: Map<String, String>, val biddingData: String?) {
    class Builder {
        private var parameters = emptyMap<String, String>()
        private var biddingData: String? = null
        fun setParameters(parameters: Map<String, String>) = apply { this.parameters = parameters }
        fun setBiddingData(biddingData: String) = apply { this.biddingData = biddingData }
        fun build() = AdRequest(parameters, biddingData)
    }
}

class AdRequestConfiguration private constructor(
    val adUnitId: String,
    val parameters: Map<String, String>,
    val biddingData: String?
) {
    class Builder(private val adUnitId: String) {
        private var parameters = emptyMap<String, String>()
        private var biddingData: String? = null
        fun setParameters(parameters: Map<String, String>) = apply { this.parameters = parameters }
        fun setBiddingData(biddingData: String) = apply { this.biddingData = biddingData }
        fun build() = AdRequestConfiguration(adUnitId, parameters, biddingData)
    }
}

class BidderTokenRequestConfiguration private constructor(val adType: AdType, val parameters: Map<String, String>) {
    class Builder(private val adType: AdType) {
        private var parameters = emptyMap<String, String>()
        fun setParameters(parameters: Map<String, String>) = apply { this.parameters = parameters }
        fun build() = BidderTokenRequestConfiguration(adType, parameters)
    }
}

data class AdRequestError(val code: Int, val description: String) {
    companion object {
        const val INVALID_REQUEST = 2
    }
}

data class AdError(val description: String)

class ImpressionData(val rawData: String)

/** What one filled ad is: its unit and a request id made for it. */
data class AdInfo(val adUnitId: String, val requestId: String = UUID.randomUUID().toString()) {
    fun impression() = ImpressionData("{\"ad_unit_id\":\"$adUnitId\",\"request_id\":\"$requestId\"}")
}

/** Fills for a non-blank ad unit id; a blank one fails with INVALID_REQUEST. */
internal fun fill(adUnitId: String, onLoaded: (AdInfo) -> Unit, onFailed: (AdRequestError) -> Unit) {
    // Loads resolve synchronously inside the load call, unlike the real SDK's network round trip.
    if (adUnitId.isBlank()) onFailed(AdRequestError(AdRequestError.INVALID_REQUEST, "Ad unit id is blank"))
    else onLoaded(AdInfo(adUnitId))
}

/** Show-once state of a full-screen ad: a second show fails. */
internal class ShowOnce {
    private var shown = false

    fun show(onFailed: (AdError) -> Unit, onShow: () -> Unit) {
        if (shown) return onFailed(AdError("Ad was already shown"))
        shown = true
        onShow()
    }
}

interface BidderTokenLoadListener {
    fun onBidderTokenLoaded(bidderToken: String)
    fun onBidderTokenFailedToLoad(failureReason: String)
}

class BidderTokenLoader(private val context: Context) {
    /** A token exists only once the SDK is initialized; it names the ad type it was asked for. */
    fun loadBidderToken(configuration: BidderTokenRequestConfiguration, listener: BidderTokenLoadListener) {
        // The real loader returns an opaque token asynchronously; this one answers at once with
        // the ad type, a colon and a UUID, ignoring the parameters.
        if (!MobileAds.isInitialized) listener.onBidderTokenFailedToLoad("SDK is not initialized")
        else listener.onBidderTokenLoaded("${configuration.adType.name.lowercase()}:${UUID.randomUUID()}")
    }
}
