/*
 * Drives four ad networks from the host's side and prints every adapter callback instead of
 * asserting on it. run walks Yandex, InMobi, LevelPlay and the MAX adapter in turn. playNetwork
 * gives any MediationNetwork the same sequence of init, interstitial, rewarded, banner and bidder
 * tokens, and play loads, shows and destroys one full-screen adapter. Every suspending call goes
 * through onMain, which works only when its block finishes within one idle of the main looper.
 * Creation results are unwrapped by value, so a creation error ends the run with an exception,
 * while init results are only printed.
 */
package com.drabenex.xmediator.example

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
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
import com.drabenex.xmediator.core.api.NativeView
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfiguration
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.inmobi.XMediatorInmobiMediationNetwork
import com.drabenex.xmediator.mediation.levelplay.XMediatorLevelPlayMediation
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.elneren.adapters.custom.apptimism.ApptimismMediationAdapter
import com.unity3d.mediation.LevelPlay
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the mediation core's part for each network: creates it, initializes it, creates, loads
 * and shows each ad kind, destroys, and prints what the adapters report back. Robolectric is the
 * Android host.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Built once per test instance and handed to every network and adapter. The networks receive
     * the activity only through WeakReference, so this field is what keeps it reachable.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun run() {
        println("== Yandex")
        // The Yandex network class is internal to its module: the core loads it by name.
        val yandex = Class.forName("com.drabenex.xmediator.mediation.yandex.XMediatorYandexMediationNetwork")
            .getDeclaredConstructor().apply { isAccessible = true }.newInstance() as MediationNetwork
        // The same ad params serve all three ad kinds that playNetwork creates.
        playNetwork(yandex, mapOf("ac_vendor_id" to "42", "com_x3mads_xmediator_is_child_directed" to false), mapOf("ad_unit_id" to "demo-yandex"))

        println("== InMobi")
        val inMobi = XMediatorInmobiMediationNetwork()
        // The + below builds a new map with the SDK key added to these consent entries, and
        // consent itself is left as it is.
        val consent = mapOf("com_drabenex_xmediator_has_user_consent" to true, "com_drabenex_xmediator_economic_area" to "eea")
        // placement_id must be a digit string, because InMobiLoadParams parses only a String to
        // Long. So "1001" gives 1001, while a numeric value or non-digits would make creation fail
        // in value.
        playNetwork(inMobi, consent + ("sdk_key" to "demo-inmobi-key"), mapOf("placement_id" to "1001"))
        // These ads are made on the already initialized inMobi, outside playNetwork, with a
        // bid_response that InMobiLoadParams carries as bidResponse.
        val bid = mapOf("placement_id" to "1002", "bid_response" to "<bid-payload/>")
        play("interstitial from bid", onMain { inMobi.createInterstitialAdapter(bid, app, WeakReference(activity)) }.value())
        play("rewarded from bid", onMain { inMobi.createRewardedAdapter(bid, app, WeakReference(activity)) }.value(), rewarded = true)

        println("== LevelPlay")
        val levelPlay = XMediatorLevelPlayMediation()
        // Set before playNetwork, under the same slot id that levelPlayAd passes as aps_slot_id.
        LevelPlayMediationAPS.setInterstitialResponse("aps-slot", JSONObject().put("bid", "demo-aps-bid"))
        // LevelPlayInitParams counts a flag as on only when it is the Boolean true. It turns
        // adapters_disabled into a set of strings and user_custom_properties into string pairs,
        // and ac_vendor_id "42" becomes Consent.acVendorId 42.
        val levelPlayInit = mapOf(
            "app_key" to "demo-levelplay-key", "user_id" to "user-1", "ac_vendor_id" to "42",
            "com_x3mads_xmediator_do_not_sell" to false, "adapters_can_be_disabled" to true,
            "adapters_disabled" to listOf("google"), "user_custom_properties" to mapOf("level" to "3")
        )
        // price_floor is read through toString, so 2.5 and "2.5" both give 2.5. enable_autorefresh
        // is absent and so false.
        val levelPlayAd = mapOf("ad_unit_id" to "demo-unit", "price_floor" to 2.5, "aps_slot_id" to "aps-slot", "ad_space" to "feed")
        playNetwork(levelPlay, levelPlayInit, levelPlayAd)
        println("APS data the interstitial's load spent: " + LevelPlay.networkData["APS"])
        // Runs after init, and the print that follows reads the user id back from LevelPlay
        // itself.
        levelPlay.update(MediationAdapterConfiguration(MediationAdapterProperty.Updated("user-2")))
        println("user id updated to: " + LevelPlay.userId)

        // The native adapter uses the same ad params, with one listener for both load and show
        // events.
        val native = onMain { levelPlay.createNativeAdapter(levelPlayAd, app, WeakReference(activity)) }.value()
        val nativeListener = PrintingListener("native")
        native.loadListener = nativeListener
        native.showListener = nativeListener
        native.load()
        val title = TextView(activity)
        val media = FrameLayout(activity)
        // title and media sit inside root, so NativeView gets one view tree. The print below reads
        // back whatever render put into title.
        val root = LinearLayout(activity).apply { addView(title); addView(media) }
        // render suspends, so it goes through onMain, and its result is unwrapped on the next
        // line.
        val rendered = onMain { native.render(NativeView(root, title = title, media = media), "feed") }
        println("  native: rendered ${rendered.value().components}, title '${title.text}'")
        native.destroy()
        println("adaptive banner height for 320 dp: " + levelPlay.calculateAdaptiveHeight(activity, 320, 320))

        println("== Apptimism (AppLovin MAX)")
        playMax()
    }

    /** AppLovin MAX's part for the Apptimism adapter; load answers come on the main looper. */
    private fun playMax() {
        // The adapter is driven directly with MAX's own parameter types, outside the core, over a
        // new AppLovinSdk for the application.
        val adapter = ApptimismMediationAdapter(AppLovinSdk(app))
        val max = PrintingMaxListener()
        // Both initialize calls report to max.onCompletion. This one has an empty Bundle with no
        // app id; the next carries the app id under the adapter's KEY_APP_ID.
        adapter.initialize(MaxAdapterInitializationParameters(Bundle(), hasUserConsent = true), activity, max)
        val appId = Bundle().apply { putString(ApptimismMediationAdapter.KEY_APP_ID, "demo-app") }
        adapter.initialize(MaxAdapterInitializationParameters(appId, hasUserConsent = true), activity, max)
        val params = MaxAdapterResponseParameters("demo-max-unit", "demo-instance", "demo-bid", 60_000)
        adapter.loadInterstitialAd(params, activity, max)
        // Idling the main looper delivers the load answer before show is called. Without it, show
        // would run ahead of onInterstitialAdLoaded.
        shadowOf(Looper.getMainLooper()).idle()
        adapter.showInterstitialAd(params, activity, max)
        adapter.loadRewardedAd(params, activity, max)
        shadowOf(Looper.getMainLooper()).idle()
        adapter.showRewardedAd(params, activity, max)
        // The banner and MREC loads are both queued, and one idle below delivers both answers.
        // Each loaded view's size is printed by onAdViewAdLoaded.
        adapter.loadAdViewAd(params, MaxAdFormat.BANNER, activity, max)
        adapter.loadAdViewAd(params, MaxAdFormat.MREC, activity, max)
        shadowOf(Looper.getMainLooper()).idle()
        adapter.onDestroy()
        println("  destroyed")
    }

    /** The host's part for one network: init, the three ad kinds, the bidder tokens. */
    private fun playNetwork(network: MediationNetwork, initParams: Map<String, Any?>, adParams: Map<String, Any?>) {
        // Typed as WeakReference<Activity?> to match what the network's calls take, and it still
        // points at the field's activity.
        val activityRef = WeakReference<Activity?>(activity)
        // onMain returns the block's Either as it is, so a failed init is printed and the run goes
        // on to the ads.
        println("initialize: " + onMain { network.initialize(initParams, app, activityRef) })
        println("isInitialized: " + onMain { network.isInitialized(initParams, app) })

        // Unlike init, creation is unwrapped by value. A network that can't build the adapter from
        // adParams stops the run here.
        play("interstitial", onMain { network.createInterstitialAdapter(adParams, app, activityRef) }.value())
        play("rewarded", onMain { network.createRewardedAdapter(adParams, app, activityRef) }.value(), rewarded = true)

        // The banner adapter's calls are load and destroy rather than onLoad and onDestroy, so it
        // is wired here instead of in play.
        val banner = onMain { network.createBannerAdapter(BannerSize(320, 50), adParams, app, activityRef) }.value()
        val bannerListener = PrintingListener("banner")
        banner.loadListener = bannerListener
        banner.showListener = bannerListener
        banner.load()
        // destroy follows load at once, with no looper idle between them.
        banner.destroy()

        // Only networks that also implement ServerBidderNetwork have bidder tokens. Each create
        // returns an Either that value unwraps inside onMain, where the suspending getBidderToken
        // must finish within the looper idle.
        if (network is ServerBidderNetwork) {
            listOf(
                "interstitial" to network.createInterstitialServerBidderAdapter(),
                "rewarded" to network.createVideoServerBidderAdapter(),
                "banner" to network.createBannerServerBidderAdapter()
            ).forEach { (kind, adapter) -> println("$kind bidder token: " + onMain { adapter.value().getBidderToken() }) }
        }
    }

    /** Loads and shows one full-screen ad, then destroys it. */
    private fun play(name: String, adapter: InterstitialAdapter, rewarded: Boolean = false) {
        // One listener takes load, show and, for rewarded ads, reward events, so every printed
        // line carries this name.
        val listener = PrintingListener(name)
        adapter.loadListener = listener
        adapter.showListener = listener
        // The reward listener is set only when asked for and when the adapter really is a
        // RewardedAdapter, so an interstitial never prints a reward.
        if (rewarded && adapter is RewardedAdapter) adapter.rewardListener = listener
        adapter.onLoad()
        // Show is called straight after onLoad returns, with no looper idle between them.
        adapter.onShowed(activity)
        adapter.onDestroy()
    }

    /**
     * Unwraps a creation result. Success gives its value, and Error throws IllegalStateException
     * with the error's text, which fails the test.
     */
    private fun <S> Either<*, S>.value(): S = when (this) {
        is Either.Success -> value
        is Either.Error -> throw IllegalStateException("failed: $error")
    }

    /** Runs a suspending network call on the main dispatcher while the main looper runs. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        // Dispatchers.Main posts the block to the main looper, where it runs during the idle
        // below.
        val result = MainScope().async(Dispatchers.Main, block = block)
        shadowOf(Looper.getMainLooper()).idle()
        // getCompleted throws IllegalStateException if the block is still suspended after the
        // idle, for example while waiting on a callback from another thread. It rethrows the
        // block's own exception if the block failed, and it is why the ExperimentalCoroutinesApi
        // opt-in is needed.
        return result.getCompleted()
    }
}

/** Prints each callback an adapter makes, as the host would receive it. */
class PrintingListener(private val name: String) :
    LoadableListener, AdapterShowListener, RewardListener, AdapterExpirationListener {
    /**
     * Every line is indented and tagged with the name given at construction, so output from
     * several adapters can be told apart.
     */
    private fun print(event: String) = println("  $name: $event")
    override fun onLoaded(loadInfo: AdapterLoadInfo) = print("loaded $loadInfo")
    override fun onFailedToLoad(error: AdapterLoadError) = print("failed to load $error")
    override fun onShowed() = print("showed")
    override fun onClicked() = print("clicked")
    override fun onDismissed() = print("dismissed")
    override fun onFailedToShow(error: AdapterShowError) = print("failed to show $error")
    /**
     * Both impression overloads print, so the output shows which one the adapter used.
     */
    override fun onNetworkImpression() = print("impression")
    override fun onNetworkImpression(impressionInfo: AdapterImpressionInfo) = print("impression $impressionInfo")
    override fun onEarnReward() = print("reward earned")
    override fun onExpired(info: AdapterExpirationInfo) = print("expired")
}

/** Prints each callback the MAX adapter makes, as AppLovin MAX would receive it. */
class PrintingMaxListener : MaxInterstitialAdapterListener, MaxRewardedAdapterListener, MaxAdViewAdapterListener,
    MaxAdapter.OnCompletionListener {
    /**
     * Every line is tagged max, since all MAX callbacks share this one listener.
     */
    private fun print(event: String) = println("  max: $event")
    override fun onCompletion(status: MaxAdapter.InitializationStatus, errorMessage: String?) = print("initialization $status ($errorMessage)")
    override fun onInterstitialAdLoaded() = print("interstitial loaded")
    override fun onInterstitialAdLoadFailed(error: MaxAdapterError) = print("interstitial failed to load $error")
    override fun onInterstitialAdDisplayed() = print("interstitial displayed")
    override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) = print("interstitial failed to display $error")
    override fun onInterstitialAdClicked() = print("interstitial clicked")
    override fun onInterstitialAdHidden() = print("interstitial hidden")
    override fun onRewardedAdLoaded() = print("rewarded loaded")
    override fun onRewardedAdLoadFailed(error: MaxAdapterError) = print("rewarded failed to load $error")
    override fun onRewardedAdDisplayed() = print("rewarded displayed")
    override fun onRewardedAdDisplayFailed(error: MaxAdapterError) = print("rewarded failed to display $error")
    override fun onRewardedAdClicked() = print("rewarded clicked")
    override fun onRewardedAdHidden() = print("rewarded hidden")
    /**
     * Prints the reward's label and amount as MAX's reward object gives them.
     */
    override fun onUserRewarded(reward: MaxReward) = print("user rewarded '${reward.label}' x${reward.amount}")
    /**
     * The cast holds only for views from the Apptimism adapter, the only adapter given this
     * listener. Any other view would throw ClassCastException here.
     */
    override fun onAdViewAdLoaded(adView: View) = print("ad view loaded ${(adView as ApptimismBannerView).size}")
    override fun onAdViewAdLoadFailed(error: MaxAdapterError) = print("ad view failed to load $error")
    override fun onAdViewAdDisplayed() = print("ad view displayed")
    override fun onAdViewAdDisplayFailed(error: MaxAdapterError) = print("ad view failed to display $error")
    override fun onAdViewAdClicked() = print("ad view clicked")
    override fun onAdViewAdHidden() = print("ad view hidden")
}
