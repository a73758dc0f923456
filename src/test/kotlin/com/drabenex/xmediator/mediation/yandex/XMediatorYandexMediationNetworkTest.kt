/*
 * Robolectric tests for the Yandex mediation adapter: initialization with privacy and logging
 * forwarded to MobileAds, reading of the additional-consent vendor id, load and show sequences for
 * interstitial, rewarded and banner, ad unit id validation, and server bidder tokens. Calls go
 * through onMain and are unwrapped with value() or errorOf(), and Events records each listener
 * callback as one word.
 */
package com.drabenex.xmediator.mediation.yandex

import android.app.Application
import android.preference.PreferenceManager
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.testing.Events
import com.drabenex.xmediator.testing.activity
import com.drabenex.xmediator.testing.errorOf
import com.drabenex.xmediator.testing.onMain
import com.drabenex.xmediator.testing.value
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XMediatorYandexMediationNetworkTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val network = XMediatorYandexMediationNetwork()
    private val none = WeakReference<android.app.Activity?>(null)

    @Test
    fun initializeForwardsConsentAndReportsInitialized() {
        @Suppress("DEPRECATION")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_AddtlConsent", "1~7.42").commit()
        val params = mapOf("ac_vendor_id" to "42", "com_x3mads_xmediator_is_child_directed" to true, "verbose" to "true")

        assertEquals(Unit, onMain { network.initialize(params, app, none) }.value())

        assertTrue(onMain { network.isInitialized(params, app) }.value())
        // Child-directed true arrives as age_restricted true, and verbose given as the string
        // "true" turns SDK logging on.
        assertEquals(mapOf("user_consent" to true, "age_restricted" to true), MobileAds.privacy)
        assertTrue(MobileAds.loggingEnabled)
    }

    @Test
    fun vendorIdIsReadOnlyFromADigitString() {
        // Only a String of digits is read as the vendor id: the Int 42 and "x42" both leave it
        // null.
        assertEquals(42, YandexParamsModel.createFrom(mapOf("ac_vendor_id" to "42")).acVendorId)
        assertNull(YandexParamsModel.createFrom(mapOf("ac_vendor_id" to 42)).acVendorId)
        assertNull(YandexParamsModel.createFrom(mapOf("ac_vendor_id" to "x42")).acVendorId)
    }

    @Test
    fun interstitialLoadsAndShowsOnce() {
        val events = Events()
        val adapter = onMain { network.createInterstitialAdapter(mapOf("ad_unit_id" to "R-M-1"), app, none) }.value()
        adapter.loadListener = events
        adapter.showListener = events

        adapter.onLoad()
        assertTrue(adapter.isReady)
        adapter.onShowed(activity())
        // The second show adds no events, and the ad is no longer ready afterwards.
        adapter.onShowed(activity())

        assertEquals(listOf("loaded", "showed", "impression", "dismissed"), events.list)
        assertFalse(adapter.isReady)
    }

    @Test
    fun rewardedEarnsItsReward() {
        val events = Events()
        val adapter = onMain { network.createRewardedAdapter(mapOf("ad_unit_id" to "R-M-2"), app, none) }.value()
        adapter.loadListener = events
        adapter.showListener = events
        adapter.rewardListener = events

        adapter.onLoad()
        adapter.onShowed(activity())

        // The reward comes between the impression and the dismissal.
        assertEquals(listOf("loaded", "showed", "impression", "reward", "dismissed"), events.list)
    }

    @Test
    fun bannerLoadsAndReportsItsImpression() {
        val events = Events()
        val adapter = onMain { network.createBannerAdapter(BannerSize(320, 50), mapOf("ad_unit_id" to "R-M-3"), app, none) }.value()
        adapter.loadListener = events
        adapter.showListener = events

        adapter.load()

        // Banner load reports an impression right after loaded, with no show call needed.
        assertEquals(listOf("loaded", "impression"), events.list)
        assertTrue(adapter.view != null)
    }

    @Test
    fun badAdUnitIdsFailTheirLoads() {
        val size = BannerSize(320, 50)
        // A missing ad_unit_id is refused at creation for every ad type.
        assertEquals(AdapterLoadError.InvalidConfiguration, onMain { network.createBannerAdapter(size, emptyMap(), app, none) }.errorOf())
        assertEquals(AdapterLoadError.InvalidConfiguration, onMain { network.createInterstitialAdapter(emptyMap(), app, none) }.errorOf())
        assertEquals(AdapterLoadError.InvalidConfiguration, onMain { network.createRewardedAdapter(emptyMap(), app, none) }.errorOf())

        val events = Events()
        // A blank or empty id still creates an adapter, but each load fails with the SDK's
        // INVALID_REQUEST code.
        val banner = onMain { network.createBannerAdapter(size, mapOf("ad_unit_id" to " "), app, none) }.value()
        banner.loadListener = events
        banner.load()
        val interstitial = onMain { network.createInterstitialAdapter(mapOf("ad_unit_id" to ""), app, none) }.value()
        interstitial.loadListener = events
        interstitial.onLoad()

        assertEquals(listOf("loadFailed", "loadFailed"), events.list)
        assertEquals(AdRequestError.INVALID_REQUEST, (events.loadError as AdapterLoadError.RequestFailed).errorCode)
    }

    @Test
    fun serverBiddersGiveATokenForEachAdTypeOnceInitialized() {
        // Before initialize no server bidder can be made.
        assertEquals(AdapterLoadError.Initialization, network.createInterstitialServerBidderAdapter().errorOf())

        // An empty map is enough for initialize here.
        onMain { network.initialize(emptyMap(), app, none) }
        val tokens = listOf(
            network.createInterstitialServerBidderAdapter(),
            network.createVideoServerBidderAdapter(),
            network.createBannerServerBidderAdapter()
        ).map { onMain { it.value().getBidderToken() }!!.substringBefore(':') }

        assertEquals(listOf("interstitial", "rewarded", "banner"), tokens)
    }
}
