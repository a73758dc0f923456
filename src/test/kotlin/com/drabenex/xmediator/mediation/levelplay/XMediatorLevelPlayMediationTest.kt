/*
 * Robolectric tests for the LevelPlay mediation adapter, covering initialization and its app-key
 * check, SDK setup from parameters, user id updates, banner, interstitial, rewarded and native
 * loading and showing, adaptive banner height, APS responses, AdQuality blocking and
 * additional-consent forwarding. setUp swaps in an AdQuality service whose monitors are collected
 * in monitors, so tests can reach the listener each adapter passed and call it as the SDK would.
 * LevelPlay, the initializer's last app key and the AdQuality service are process-wide, so setUp
 * clears the app key and tearDown restores the service.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.app.Activity
import android.app.Application
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drabenex.xmediator.core.api.NativeView
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityService
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityServiceProvider
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfiguration
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterLoadInfoProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.Expirable
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.native_.NativeComponent
import com.drabenex.xmediator.mediation.ironsource.IronSourceSdkInitChecker
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.testing.Events
import com.drabenex.xmediator.testing.activity
import com.drabenex.xmediator.testing.errorOf
import com.drabenex.xmediator.testing.onMain
import com.drabenex.xmediator.testing.value
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import java.lang.ref.WeakReference
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XMediatorLevelPlayMediationTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val network = XMediatorLevelPlayMediation()
    private val none = WeakReference<Activity?>(null)
    private val initParams = mapOf("app_key" to "key-1")

    /** AdQuality monitors the adapters start, each keeping the ad listener it was handed. */
    private class Monitor : AdQualityAdMonitor {
        lateinit var adListener: Any
        lateinit var quality: AdQualityAdMonitorListener
        // canShow returns this; a test sets it to false to make the monitor refuse a show.
        var allowed = true
        override fun start(adListener: Any, monitorListener: AdQualityAdMonitorListener): Any {
            this.adListener = adListener
            quality = monitorListener
            // Returning the listener unchanged means monitoring wraps nothing, so the object the
            // adapter handed in is the very one tests later cast and call.
            return adListener
        }
        override fun canShow() = allowed
    }

    private val monitors = mutableListOf<Monitor>()
    /**
     * Read when the test instance is built, before setUp replaces the service, so tearDown can put
     * it back.
     */
    private val previousService = AdQualityServiceProvider.service

    @Before
    fun setUp() {
        // Every adapter that starts monitoring gets a fresh Monitor, appended to monitors in
        // creation order.
        AdQualityServiceProvider.service = AdQualityService { Monitor().also(monitors::add) }
        // Forgets the app key of an earlier test, so every test starts uninitialized.
        LevelPlayInitializer.lastAppKey = null
    }

    @After
    fun tearDown() {
        AdQualityServiceProvider.service = previousService
    }

    /**
     * Adds ad_unit_id "unit-1" unless the map already has a non-null one; an empty string is kept,
     * as ?: only replaces null.
     */
    private fun ad(params: Map<String, Any?>) = params + ("ad_unit_id" to (params["ad_unit_id"] ?: "unit-1"))

    @Test
    fun isInitializedComparesTheAppKey() {
        assertEquals(false, onMain { network.isInitialized(initParams, app) }.value())
        onMain { network.initialize(initParams, app, none) }.value()

        assertEquals(true, onMain { network.isInitialized(initParams, app) }.value())
        // A different app key is ReInitialization, while a map with no app key is
        // InvalidConfiguration.
        assertEquals(AdapterLoadError.ReInitialization, onMain { network.isInitialized(mapOf("app_key" to "key-2"), app) }.errorOf())
        assertEquals(AdapterLoadError.InvalidConfiguration, onMain { network.isInitialized(emptyMap(), app) }.errorOf())
    }

    @Test
    fun initializeSetsUpTheSdk() {
        val params = mapOf(
            "app_key" to "key-1", "user_id" to "user-1", "enable_test_suite" to true,
            "com_x3mads_xmediator_do_not_sell" to true, "com_x3mads_xmediator_is_child_directed" to false,
            "adapters_can_be_disabled" to true, "adapters_disabled" to listOf("google"),
            "user_custom_properties" to mapOf("level" to 3)
        )
        assertEquals(Unit, onMain { network.initialize(params, app, WeakReference(activity())) }.value())

        assertEquals("user-1", LevelPlay.userId)
        assertTrue(LevelPlay.integrationValidated)
        // Metadata values arrive as strings: true becomes "enable" for the test suite and "true"
        // for do-not-sell, false stays "false", and the custom property 3 becomes "3".
        assertEquals("enable", LevelPlay.metaData["is_test_suite"])
        assertEquals("true", LevelPlay.metaData["do_not_sell"])
        assertEquals("false", LevelPlay.metaData["is_child_directed"])
        // is_deviceid_optout is expected as "false" though none of the params names it.
        assertEquals("false", LevelPlay.metaData["is_deviceid_optout"])
        assertEquals(mapOf("level" to "3"), LevelPlay.segment?.customs)
    }

    @Test
    fun initializeFailsForBadParamsOrAnSdkError() {
        assertEquals(AdapterLoadError.InvalidConfiguration, onMain { network.initialize(emptyMap(), app, none) }.errorOf())
        // A blank app key " " passes parameter reading but fails in the SDK with this code and
        // message, leaving the adapter uninitialized.
        val failed = onMain { network.initialize(mapOf("app_key" to " "), app, none) }.errorOf()
        assertEquals(AdapterLoadError.RequestFailed(2010, "App key is blank"), failed)
        assertEquals(false, onMain { network.isInitialized(mapOf("app_key" to " "), app) }.value())
    }

    @Test
    fun theSdkIsInitializedThroughOneCallerClassOnly() {
        // The check accepts LevelPlayInitializer as the caller class and refuses any other, here
        // String, with Initialization.
        IronSourceSdkInitChecker.checkInit(LevelPlayInitializer::class.java).value()
        assertEquals(AdapterLoadError.Initialization, IronSourceSdkInitChecker.checkInit(String::class.java).errorOf())
    }

    @Test
    fun updateSetsOnlyANewNonEmptyUserId() {
        // Only the first update sets an id: an empty Updated and Unchanged both leave "user-2" in
        // place.
        network.update(MediationAdapterConfiguration(MediationAdapterProperty.Updated("user-2")))
        network.update(MediationAdapterConfiguration(MediationAdapterProperty.Updated("")))
        network.update(MediationAdapterConfiguration(MediationAdapterProperty.Unchanged))
        assertEquals("user-2", LevelPlay.userId)
    }

    @Test
    fun bannerImpressionsAreRoutedByAuctionId() {
        onMain { network.initialize(initParams, app, none) }
        val events = Events()
        val banner = onMain { network.createBannerAdapter(BannerSize(320, 50), ad(mapOf("price_floor" to 2.0)), app, none) }.value()
        banner.loadListener = events
        banner.showListener = events
        banner.load()
        assertEquals(listOf("loaded", "impression"), events.list)
        // A price floor of 2.0 is reported as impression revenue 0.002, a thousandth of the floor.
        assertEquals(AdapterImpressionInfo(0.002, "ironSource"), events.impressionInfo)

        // The one monitor belongs to the banner, so its listener is the banner's SDK listener.
        val listener = monitors.single().adListener as LevelPlayBannerAdViewListener
        val info = LevelPlayAdInfo("unit-1", "banner", "other", "ironSource", 0.0)
        // Expand and collapse become showed and dismissed.
        listener.onAdExpanded(info)
        listener.onAdCollapsed(info)
        // The impression for auction "other" adds nothing, as the expected list shows; only
        // impressions matching the banner's own auction id reach it.
        LevelPlayImpressionDataHandler.onImpressionSuccess(LevelPlayImpressionData("other", "banner", "unit-1", "ironSource", 0.0))
        assertEquals(listOf("loaded", "impression", "showed", "dismissed"), events.list)

        // A refresh loads under a new auction id and is reported as loaded; once the banner is
        // destroyed, an impression for that id no longer reaches it.
        listener.onAdLoaded(info.copy(auctionId = "refreshed"))
        banner.destroy()
        LevelPlayImpressionDataHandler.onImpressionSuccess(LevelPlayImpressionData("refreshed", "banner", "unit-1", "ironSource", 0.0))
        assertEquals(listOf("loaded", "impression", "showed", "dismissed", "loaded"), events.list)
    }

    @Test
    fun bannerWithoutASizeFailsItsLoad() {
        val events = Events()
        // A 0 by 0 size still yields an adapter and the failure waits for load, whereas a missing
        // ad_unit_id fails creation itself.
        val banner = onMain { network.createBannerAdapter(BannerSize(0, 0), ad(emptyMap()), app, none) }.value()
        banner.loadListener = events
        banner.load()
        assertEquals(AdapterLoadError.InvalidConfiguration, events.loadError)
        assertEquals(AdapterLoadError.InvalidConfiguration, onMain { network.createBannerAdapter(BannerSize(320, 50), emptyMap(), app, none) }.errorOf())
    }

    @Test
    fun interstitialMatchesItsImpressionAndReportsInfoChanges() {
        val events = Events()
        // The floor given as the string "1.5" is read as a number and comes back as ecpm 1.5 in
        // the load info.
        val adapter = onMain { network.createInterstitialAdapter(ad(mapOf("price_floor" to "1.5")), app, none) }.value()
        adapter.loadListener = events
        adapter.showListener = events
        adapter.onLoad()
        val loadInfo = AdapterLoadInfo(network = "ironSource", extras = mapOf("ecpm" to 1.5))
        assertEquals(loadInfo, events.loadInfo)
        val provider = adapter as AdapterLoadInfoProvider
        // Updated load info is handed out once per later fill: Unchanged before the second load,
        // Updated right after it, then Unchanged again.
        assertEquals(MediationAdapterProperty.Unchanged, provider.getUpdatedLoadInfo())
        adapter.onLoad()
        assertEquals(MediationAdapterProperty.Updated(loadInfo), provider.getUpdatedLoadInfo())
        assertEquals(MediationAdapterProperty.Unchanged, provider.getUpdatedLoadInfo())

        val impressions = mutableListOf<LevelPlayImpressionData>()
        val recorder = object : LevelPlayImpressionDataListener {
            override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) { impressions += impressionData }
        }
        // The recorder catches the real impression so it can be replayed below with altered
        // fields.
        LevelPlay.addImpressionDataListener(recorder)
        // The impression after the show carries the second fill's auction id.
        (adapter as ShowableFromAdSpace).onShowed(activity(), "menu")
        assertEquals(listOf("loaded", "showed", "impression", "dismissed"), events.list)

        val listener = monitors.first().adListener
        (listener as LevelPlayImpressionDataListener).onImpressionSuccess(impressions.single().copy(auctionId = "other"))
        listener.onImpressionSuccess(impressions.single().copy(adFormat = "rewarded_video"))
        assertEquals(4, events.list.size)
        LevelPlay.removeImpressionDataListener(recorder)

        (listener as LevelPlayInterstitialAdListener).onAdLoaded(LevelPlayAdInfo("unit-1", "interstitial", "", "ironSource", null))
        assertEquals(AdapterLoadError.RequestFailed(100301, "invalid_ad"), events.loadError)
        adapter.onDestroy()
    }

    @Test
    fun rewardedEarnsItsRewardAndFailsASecondShow() {
        val events = Events()
        val adapter = onMain { network.createRewardedAdapter(ad(emptyMap()), app, none) }.value()
        adapter.loadListener = events
        adapter.showListener = events
        adapter.rewardListener = events
        adapter.onLoad()
        assertTrue(adapter.isReady)
        adapter.onShowed(activity())
        adapter.onShowed(activity())

        // The second show of the spent ad fails with this error instead of showing again.
        assertEquals(listOf("loaded", "showed", "impression", "reward", "dismissed", "showFailed"), events.list)
        assertEquals(AdapterShowError.ShowFailed(627, "Ad was already shown"), events.showError)
        // An empty ad_unit_id passes creation, as it is not missing, but fails at load; showing
        // that adapter then fails with no loaded ad.
        val failing = onMain { network.createRewardedAdapter(ad(mapOf("ad_unit_id" to "")), app, none) }.value()
        failing.loadListener = events
        failing.onLoad()
        assertEquals(AdapterLoadError.RequestFailed(626, "Ad unit id is blank"), events.loadError)
        failing.showListener = events
        failing.onShowed(activity())
        assertEquals(AdapterShowError.ShowFailed(509, "No loaded ad to show"), events.showError)
    }

    @Test
    fun nativeAdLoadsRendersAndDestroys() {
        val events = Events()
        val adapter = onMain { network.createNativeAdapter(ad(mapOf("ad_space" to "feed")), app, none) }.value()
        adapter.loadListener = events
        adapter.showListener = events
        adapter.load()
        assertTrue(adapter.isReady())

        val title = TextView(app)
        val media = FrameLayout(app)
        val root = LinearLayout(app).apply { addView(title); addView(media) }
        val nativeView = NativeView(root, title = title, body = TextView(app), icon = ImageView(app), callToAction = Button(app), media = media)
        onMain { adapter.render(nativeView, "feed") }.value()
        // The first render puts a container with one child inside the media view.
        val earlierMedia = media.getChildAt(0) as FrameLayout
        assertEquals(1, earlierMedia.childCount)
        val rendered = onMain { adapter.render(nativeView, "feed") }.value()
        // A second render empties the earlier container and leaves media with a single child, so
        // renders replace rather than stack.
        assertEquals(0, earlierMedia.childCount)

        assertEquals(NativeComponent.values().toSet(), rendered.components)
        assertTrue(title.text.startsWith("Title "))
        assertEquals(1, media.childCount)
        // Each render reports its own impression, while load reports loaded once.
        assertEquals(listOf("loaded", "impression", "impression"), events.list)

        // A view that already has a parent is refused with this show error.
        val taken = TextView(app).also { LinearLayout(app).addView(it) }
        assertEquals(AdapterShowError.ShowFailed(100600), onMain { adapter.render(NativeView(taken), "feed") }.errorOf())
        adapter.destroy()
        // destroy leaves the adapter not ready.
        assertFalse(adapter.isReady())
    }

    @Test
    fun adaptiveHeightFollowsTheWidth() {
        // The height follows the width: 1024 gives 90, 320 gives 50 with a third argument of 320
        // or null, and a third argument of 0 gives null.
        assertEquals(90, network.calculateAdaptiveHeight(app, 1024, 800))
        assertEquals(50, network.calculateAdaptiveHeight(app, 320, 320))
        assertEquals(50, network.calculateAdaptiveHeight(app, 320, null))
        assertNull(network.calculateAdaptiveHeight(app, 320, 0))
    }

    @Test
    fun apsResponseIsSpentByTheNextLoadOfItsSlot() {
        // networkData is SDK-wide, so it is emptied first to keep other tests' entries out.
        LevelPlay.networkData.clear()
        LevelPlayMediationAPS.setInterstitialResponse("slot-1", JSONObject().put("bid", "b1"))
        onMain { network.createInterstitialAdapter(ad(mapOf("aps_slot_id" to "slot-1")), app, none) }
        // Creating an interstitial for slot-1 moves the stored response into networkData under APS
        // and INTERSTITIAL; remove takes it out so the next check starts empty.
        assertEquals("b1", LevelPlay.networkData.remove("APS")?.getJSONObject("INTERSTITIAL")?.getString("bid"))

        onMain { network.createInterstitialAdapter(ad(mapOf("aps_slot_id" to "slot-1")), app, none) }
        // The response was spent by the first creation, so the second finds none for the slot.
        assertNull(LevelPlay.networkData["APS"])
    }

    @Test
    fun adQualityBlockExpiresTheAdOnceForALateListener() {
        val adapter = onMain { network.createInterstitialAdapter(ad(emptyMap()), app, none) }.value()
        val events = Events()
        adapter.showListener = events
        adapter.onLoad()
        val monitor = monitors.single()
        // With canShow false, the block is reported before any expiration listener is set.
        monitor.allowed = false
        monitor.quality.onAdBlocked(AdQualityAdInfo(Any(), "unit-1", AdType.INTERSTITIAL, AdQualityMediation.LEVELPLAY))
        (adapter as Expirable).expirationListener = events
        adapter.expirationListener = events
        adapter.onShowed(activity())

        // The late listener still receives one expiration, then the show fails as Blocked.
        assertEquals(listOf("expired", "showFailed"), events.list)
        assertEquals(AdapterShowError.Blocked("Blocked by AdQuality"), events.showError)
    }

    @Test
    fun consentIsForwardedOnlyWhenItChanges() {
        @Suppress("DEPRECATION")
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Consent is decided by whether vendor 42, the ac_vendor_id, appears in the
        // additional-consent string read from default preferences.
        onMain { network.initialize(initParams + ("ac_vendor_id" to "42"), app, none) }
        fun createWith(consent: String?) {
            prefs.edit().putString("IABTCF_AddtlConsent", consent).commit()
            onMain { network.createInterstitialAdapter(ad(emptyMap()), app, none) }
        }
        // In "1~7" vendor 42 is absent and in "1~7.42" it is present, so the SDK ends with consent
        // true.
        createWith("1~7")
        createWith("1~7.42")
        assertEquals(true, LevelPlay.consent)

        LevelPlay.setConsent(false)
        // After consent is set to false directly, "1~42" again means true, the same as last
        // forwarded, so nothing is sent; with no string nothing is sent either, and false stays.
        createWith("1~42")
        createWith(null)
        assertEquals(false, LevelPlay.consent)
    }
}
