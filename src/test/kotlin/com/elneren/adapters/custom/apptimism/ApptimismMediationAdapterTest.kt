/*
 * Checks ApptimismMediationAdapter the way MAX drives it: each test calls the adapter's
 * initialize, load and show methods, and a single Max listener records every callback as a word,
 * so one list assertion checks both which callbacks came and their order. Apptimism.fill posts
 * every load answer to the main looper, so a fill is seen only after idleMain, while checks the
 * adapter makes itself show up at once. Apptimism.isInitialized counts an initialization only for
 * the current application, and Robolectric gives each test its own, so each test initializes
 * before loading.
 */
package com.elneren.adapters.custom.apptimism

import android.os.Bundle
import android.view.View
import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.apptimism.ads.ApptimismBannerView
import com.apptimism.ads.Apptimism
import com.drabenex.xmediator.testing.activity
import com.drabenex.xmediator.testing.idleMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies Bundle, activities and the main looper on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ApptimismMediationAdapterTest {
    /**
     * JUnit builds a new instance for every test method, so the adapter, its configuredReward and
     * the recorder start fresh in each test.
     */
    private val adapter = ApptimismMediationAdapter(AppLovinSdk(RuntimeEnvironment.getApplication()))
    private val max = Max()
    /**
     * The instance name is non-blank, so loads with these parameters fill; the bid values reappear
     * in the banner's request values, the expiry as a Long.
     */
    private val ad = MaxAdapterResponseParameters("unit-1", "instance-1", bidResponse = "bid-1", bidExpirationMillis = 60_000)

    /** What MAX hears from the adapter, a word per callback. */
    private class Max : MaxInterstitialAdapterListener, MaxRewardedAdapterListener, MaxAdViewAdapterListener, MaxAdapter.OnCompletionListener {
        // Interstitial, rewarded and ad view callbacks all add the same words, so the list tells
        // the order and kind of event, not the format.
        val events = mutableListOf<String>()
        // Holds only the last error: a later failure overwrites it and a success leaves the old
        // value, which is why one test resets it to null.
        var error: MaxAdapterError? = null
        var reward: MaxReward? = null
        // Keeps the last loaded view, so after two ad view loads it is the second one.
        var view: View? = null
        // Records the status name, such as INITIALIZED_SUCCESS, so it can sit in the same word
        // list.
        override fun onCompletion(status: MaxAdapter.InitializationStatus, errorMessage: String?) { events += status.name }
        override fun onInterstitialAdLoaded() { events += "loaded" }
        override fun onInterstitialAdLoadFailed(error: MaxAdapterError) { events += "loadFailed"; this.error = error }
        override fun onInterstitialAdDisplayed() { events += "displayed" }
        override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) { events += "displayFailed"; this.error = error }
        override fun onInterstitialAdClicked() { events += "clicked" }
        override fun onInterstitialAdHidden() { events += "hidden" }
        override fun onRewardedAdLoaded() = onInterstitialAdLoaded()
        override fun onRewardedAdLoadFailed(error: MaxAdapterError) = onInterstitialAdLoadFailed(error)
        override fun onRewardedAdDisplayed() = onInterstitialAdDisplayed()
        override fun onRewardedAdDisplayFailed(error: MaxAdapterError) = onInterstitialAdDisplayFailed(error)
        override fun onRewardedAdClicked() = onInterstitialAdClicked()
        override fun onRewardedAdHidden() = onInterstitialAdHidden()
        override fun onUserRewarded(reward: MaxReward) { events += "rewarded"; this.reward = reward }
        override fun onAdViewAdLoaded(adView: View) { events += "loaded"; view = adView }
        override fun onAdViewAdLoadFailed(error: MaxAdapterError) = onInterstitialAdLoadFailed(error)
        override fun onAdViewAdDisplayed() = onInterstitialAdDisplayed()
        override fun onAdViewAdDisplayFailed(error: MaxAdapterError) = onInterstitialAdDisplayFailed(error)
        override fun onAdViewAdClicked() = onInterstitialAdClicked()
        override fun onAdViewAdHidden() = onInterstitialAdHidden()
    }

    /**
     * Initializes with a non-blank app id, then clears the recorded events so each test's list
     * starts with its own calls.
     */
    private fun initialize() {
        val params = MaxAdapterInitializationParameters(Bundle().apply { putString("app_id", "app-1") })
        adapter.initialize(params, activity(), max)
        max.events.clear()
    }

    @Test
    fun initializeNeedsAnAppIdOnceAndAppliesPrivacyEveryTime() {
        // Before any initialization a load fails with NOT_INITIALIZED, recorded as loadFailed.
        adapter.loadInterstitialAd(ad, activity(), max)
        assertEquals(MaxAdapterError.NOT_INITIALIZED, max.error)
        // Null parameters and, next, a bundle without app_id both end in INITIALIZED_FAILURE.
        adapter.initialize(null, activity(), max)
        // This call fails, yet its consent value is still applied: user_consent is true in the
        // privacy map at the end.
        adapter.initialize(MaxAdapterInitializationParameters(Bundle(), hasUserConsent = true), null, max)
        adapter.initialize(MaxAdapterInitializationParameters(Bundle().apply { putString("app_id", "app-1") }), activity(), max)
        // No server bundle here, but the SDK is already initialized, so this reports success; its
        // age and do-not-sell values are applied, and its null consent leaves the earlier true in
        // place.
        adapter.initialize(MaxAdapterInitializationParameters(null, isAgeRestrictedUser = false, isDoNotSell = true), null, max)

        assertEquals(listOf("loadFailed", "INITIALIZED_FAILURE", "INITIALIZED_FAILURE", "INITIALIZED_SUCCESS", "INITIALIZED_SUCCESS"), max.events)
        assertEquals(mapOf("user_consent" to true, "age_restricted" to false, "do_not_sell" to true), Apptimism.privacy)
    }

    @Test
    fun interstitialLoadsAndShowsOnce() {
        initialize()
        adapter.loadInterstitialAd(ad, activity(), max)
        // Runs the posted fill, so loaded arrives before the show.
        idleMain()
        adapter.showInterstitialAd(ad, activity(), max)
        // The second show fails before display because an ad shows only once; the adapter reports
        // that as displayFailed with NO_FILL.
        adapter.showInterstitialAd(ad, activity(), max)

        assertEquals(listOf("loaded", "displayed", "hidden", "displayFailed"), max.events)
        assertEquals(MaxAdapterError.NO_FILL, max.error)
    }

    @Test
    fun badParametersOrNoAdOrActivityFail() {
        initialize()
        // Shown before any load, the rewarded ad fails to display with NOT_INITIALIZED.
        adapter.showRewardedAd(ad, activity(), max)
        assertEquals(MaxAdapterError.NOT_INITIALIZED, max.error)
        adapter.loadRewardedAd(null, activity(), max)
        assertEquals(MaxAdapterError.INVALID_CONFIGURATION, max.error)
        // Reset so the next assertion cannot pass on the error left by the previous call.
        max.error = null
        // The error is set without idling the looper, so the adapter rejects an empty placement id
        // itself rather than through a fill.
        adapter.loadInterstitialAd(MaxAdapterResponseParameters("unit-1", ""), activity(), max)
        assertEquals(MaxAdapterError.INVALID_CONFIGURATION, max.error)

        adapter.loadRewardedAd(ad, activity(), max)
        idleMain()
        // A loaded ad shown with a null activity fails with MISSING_ACTIVITY.
        adapter.showRewardedAd(ad, null, max)
        assertEquals(MaxAdapterError.MISSING_ACTIVITY, max.error)
        assertEquals(listOf("displayFailed", "loadFailed", "loadFailed", "loaded", "displayFailed"), max.events)
    }

    @Test
    fun rewardedGivesTheConfiguredOrTheDefaultReward() {
        initialize()
        adapter.loadRewardedAd(ad, activity(), max)
        idleMain()
        adapter.showRewardedAd(ad, activity(), max)
        assertEquals(listOf("loaded", "displayed", "rewarded", "hidden"), max.events)
        // With no configured reward, the reward equals MaxRewardImpl.createDefault(), an empty
        // label and amount 0.
        assertEquals(MaxRewardImpl.createDefault(), max.reward)

        // Setting the base class's configuredReward makes the next show pay 5 coins.
        adapter.configuredReward = MaxRewardImpl("coins", 5)
        adapter.loadRewardedAd(ad, activity(), max)
        idleMain()
        adapter.showRewardedAd(ad, activity(), max)
        assertEquals(MaxRewardImpl("coins", 5), max.reward)
    }

    @Test
    fun displayFailureAfterDisplayAlsoHides() {
        initialize()
        adapter.loadRewardedAd(ad, activity(), max)
        idleMain()
        // A finishing activity lets the ad display and then fail; the expected list shows the
        // adapter still reporting hidden after displayFailed.
        adapter.showRewardedAd(ad, activity().apply { finish() }, max)
        assertEquals(listOf("loaded", "displayed", "displayFailed", "hidden"), max.events)
    }

    @Test
    fun bannerAndMrecLoadWithTheRequestValues() {
        initialize()
        // Both loads are in flight before the looper runs; each fill calls loaded, then displayed.
        adapter.loadAdViewAd(ad, MaxAdFormat.BANNER, activity(), max)
        adapter.loadAdViewAd(ad, MaxAdFormat.MREC, activity(), max)
        idleMain()
        assertEquals(listOf("loaded", "displayed", "loaded", "displayed"), max.events)
        // The view recorded last is the MREC one, hence width 300 (MEDIUM_RECTANGLE is 300 by
        // 250).
        val banner = max.view as ApptimismBannerView
        assertEquals(300, banner.size.width)
        assertEquals(mapOf("instanceName" to "instance-1", "mediationNetwork" to com.apptimism.internal.ads.AdSystem.APPLOVIN, "bidResponse" to "bid-1", "bidExpirationMillis" to 60_000L), banner.requestValues)

        // A fullscreen format is refused as INVALID_CONFIGURATION, and a null activity as
        // MISSING_ACTIVITY, both without idling the looper.
        adapter.loadAdViewAd(ad, MaxAdFormat.INTERSTITIAL, activity(), max)
        assertEquals(MaxAdapterError.INVALID_CONFIGURATION, max.error)
        adapter.loadAdViewAd(ad, MaxAdFormat.LEADER, null, max)
        assertEquals(MaxAdapterError.MISSING_ACTIVITY, max.error)
    }

    @Test
    fun loadsAnsweredAfterDestroyAreNotReported() {
        initialize()
        val activity = activity()
        adapter.loadRewardedAd(ad, activity, max)
        // A blank but non-empty placement passes the adapter's own check and fails only inside
        // Apptimism.fill, whose answer is posted and so arrives after onDestroy.
        adapter.loadInterstitialAd(MaxAdapterResponseParameters("unit-1", " "), activity, max)
        adapter.onDestroy()
        // Delivers both posted answers after destroy; the expected list shows neither reported.
        idleMain()
        // The rewarded load never counted, so this show ends in displayFailed.
        adapter.showRewardedAd(ad, activity, max)

        assertEquals(listOf("displayFailed"), max.events)
    }
}
