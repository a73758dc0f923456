/*
 * Robolectric tests for the InMobi mediation adapter: initialization and the re-initialization
 * rule, placement and bid-response validation, event order for interstitial, rewarded and banner,
 * privacy values reaching InMobiSdk, and server bidders. Each host call runs through onMain, which
 * starts the suspending call on the main dispatcher and idles the looper, and is unwrapped with
 * value() or errorOf(). Events records each listener callback as one word, so whole sequences are
 * compared as lists.
 */
package com.drabenex.xmediator.mediation.inmobi

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.testing.Events
import com.drabenex.xmediator.testing.activity
import com.drabenex.xmediator.testing.errorOf
import com.drabenex.xmediator.testing.onMain
import com.drabenex.xmediator.testing.value
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.sdk.InMobiSdk
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XMediatorInmobiMediationNetworkTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val network = XMediatorInmobiMediationNetwork()
    /**
     * A reference to no activity: none of these calls is handed one.
     */
    private val none = WeakReference<Activity?>(null)
    private val key = mapOf("sdk_key" to "abc")

    @Test
    fun initializeRunsThroughTheOrchestrator() {
        assertEquals(false, onMain { network.isInitialized(key, app) }.value())
        assertEquals(Unit, onMain { network.initialize(key, app, none) }.value())

        // After initialize succeeds, the same sdk_key reads as initialized, while a different key
        // is refused with ReInitialization both when asking and when initializing again.
        assertEquals(true, onMain { network.isInitialized(key, app) }.value())
        val other = mapOf("sdk_key" to "xyz")
        assertEquals(AdapterLoadError.ReInitialization, onMain { network.isInitialized(other, app) }.errorOf())
        assertEquals(AdapterLoadError.ReInitialization, onMain { network.initialize(other, app, none) }.errorOf())
    }

    @Test
    fun initializeFailsForAMissingKeyOrAnSdkError() {
        // A map with no sdk_key is refused before the SDK is reached; an empty key reaches it,
        // comes back as RequestFailed with the SDK's message, and leaves the network
        // uninitialized.
        assertEquals(AdapterLoadError.InvalidConfiguration, onMain { network.initialize(emptyMap(), app, none) }.errorOf())
        val failed = onMain { network.initialize(mapOf("sdk_key" to ""), app, none) }.errorOf()
        assertEquals(AdapterLoadError.RequestFailed(message = "Account id is blank"), failed)
        assertEquals(false, onMain { network.isInitialized(mapOf("sdk_key" to ""), app) }.value())
    }

    @Test
    fun interstitialAndRewardedLoadPlainAndFromABidResponse() {
        val events = Events()
        val interstitial = onMain { network.createInterstitialAdapter(mapOf("placement_id" to "101"), app, none) }.value()
        interstitial.loadListener = events
        interstitial.showListener = events
        interstitial.onLoad()
        interstitial.onShowed(activity())
        assertEquals(listOf("loaded", "showed", "impression", "dismissed"), events.list)

        val bid = Events()
        // With a bid_response present the rewarded load yields the same sequence as the plain
        // interstitial, with the reward just before dismissal.
        val params = mapOf("placement_id" to "102", "bid_response" to "<ad/>")
        val rewarded = onMain { network.createRewardedAdapter(params, app, none) }.value()
        rewarded.loadListener = bid
        rewarded.showListener = bid
        rewarded.rewardListener = bid
        rewarded.onLoad()
        rewarded.onShowed(activity())
        // The second show adds no events, and the ad is no longer ready once shown.
        rewarded.onShowed(activity())
        assertEquals(listOf("loaded", "showed", "impression", "reward", "dismissed"), bid.list)
        assertFalse(rewarded.isReady)
    }

    @Test
    fun anEmptyBidResponseFailsTheLoad() {
        val events = Events()
        val params = mapOf("placement_id" to "103", "bid_response" to "")
        val rewarded = onMain { network.createRewardedAdapter(params, app, none) }.value()
        rewarded.loadListener = events
        rewarded.onLoad()
        val banner = onMain { network.createBannerAdapter(BannerSize(320, 50), params, app, none) }.value()
        banner.loadListener = events
        banner.load()

        // An empty bid_response fails the rewarded and the banner load alike, each with this
        // RequestFailed carrying INVALID_RESPONSE_IN_LOAD; loadError holds the last one.
        val expected = AdapterLoadError.RequestFailed(
            message = "Empty bid response",
            statusCode = InMobiAdRequestStatus.INVALID_RESPONSE_IN_LOAD.toString()
        )
        assertEquals(listOf("loadFailed", "loadFailed"), events.list)
        assertEquals(expected, events.loadError)
    }

    @Test
    fun bannerLoadsAndReportsItsImpression() {
        val events = Events()
        val banner = onMain { network.createBannerAdapter(BannerSize(300, 250), mapOf("placement_id" to "104"), app, none) }.value()
        banner.loadListener = events
        banner.showListener = events
        banner.load()

        assertEquals(listOf("loaded", "impression"), events.list)
        banner.destroy()
        // destroy drops the banner's view.
        assertNull(banner.view)
    }

    @Test
    fun missingOrNonNumericPlacementIsInvalid() {
        assertEquals(AdapterLoadError.InvalidConfiguration, onMain { network.createInterstitialAdapter(emptyMap(), app, none) }.errorOf())
        // placement_id must read as a number: "p1" and a missing id are both refused when the
        // adapter is created, not at load.
        val params = mapOf("placement_id" to "p1")
        assertEquals(AdapterLoadError.InvalidConfiguration, onMain { network.createBannerAdapter(BannerSize(320, 50), params, app, none) }.errorOf())
    }

    @Test
    fun consentAndAgeRestrictionReachTheSdk() {
        // Consent true with economic area "eea" reaches the SDK as gdpr "1" with consent
        // available; age restriction comes from the child-directed flag.
        onMain { network.createInterstitialAdapter(mapOf("com_drabenex_xmediator_has_user_consent" to true, "com_drabenex_xmediator_economic_area" to "eea", "com_x3mads_xmediator_is_child_directed" to true), app, none) }
        assertEquals("""{"gdpr_consent_available":true,"gdpr":"1"}""", InMobiSdk.consent.toString())
        assertEquals(true, InMobiSdk.isAgeRestricted)

        // Consent given as the string "false" with no economic area leaves the SDK's consent
        // object as it was.
        onMain { network.createInterstitialAdapter(mapOf("com_drabenex_xmediator_has_user_consent" to "false"), app, none) }
        assertEquals("""{"gdpr_consent_available":true,"gdpr":"1"}""", InMobiSdk.consent.toString())

        // Boolean false with "EEA" in capitals replaces it, giving gdpr "0" and consent not
        // available.
        onMain { network.createInterstitialAdapter(mapOf("com_drabenex_xmediator_has_user_consent" to false, "com_drabenex_xmediator_economic_area" to "EEA"), app, none) }
        assertEquals("""{"gdpr_consent_available":false,"gdpr":"0"}""", InMobiSdk.consent.toString())
    }

    @Test
    fun serverBiddersAreCreatedForEachAdType() {
        // Each server bidder is created, and none yields a bidder token.
        listOf(
            network.createInterstitialServerBidderAdapter(),
            network.createVideoServerBidderAdapter(),
            network.createBannerServerBidderAdapter()
        ).forEach { assertNull(onMain { it.value().getBidderToken() }) }
    }
}
