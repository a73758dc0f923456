package com.drabenex.xmediator.example

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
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
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun run() {
        println("== Yandex")
        val yandex = Class.forName("com.drabenex.xmediator.mediation.yandex.XMediatorYandexMediationNetwork")
            .getDeclaredConstructor().apply { isAccessible = true }.newInstance() as MediationNetwork
        playNetwork(yandex, mapOf("ac_vendor_id" to "42", "com_x3mads_xmediator_is_child_directed" to false), mapOf("ad_unit_id" to "demo-yandex"))
    }

    /** The host's part for one network: init, the three ad kinds, the bidder tokens. */
    private fun playNetwork(network: MediationNetwork, initParams: Map<String, Any?>, adParams: Map<String, Any?>) {
        val activityRef = WeakReference<Activity?>(activity)
        println("initialize: " + onMain { network.initialize(initParams, app, activityRef) })
        println("isInitialized: " + onMain { network.isInitialized(initParams, app) })

        val interstitial = onMain { network.createInterstitialAdapter(adParams, app, activityRef) }.value()
        val listener = PrintingListener("interstitial")
        interstitial.loadListener = listener
        interstitial.showListener = listener
        interstitial.onLoad()
        interstitial.onShowed(activity)
        interstitial.onDestroy()

        val rewarded = onMain { network.createRewardedAdapter(adParams, app, activityRef) }.value()
        val rewardedListener = PrintingListener("rewarded")
        rewarded.loadListener = rewardedListener
        rewarded.showListener = rewardedListener
        rewarded.rewardListener = rewardedListener
        rewarded.onLoad()
        rewarded.onShowed(activity)
        rewarded.onDestroy()

        val banner = onMain { network.createBannerAdapter(BannerSize(320, 50), adParams, app, activityRef) }.value()
        val bannerListener = PrintingListener("banner")
        banner.loadListener = bannerListener
        banner.showListener = bannerListener
        banner.load()
        banner.destroy()

        if (network is ServerBidderNetwork) {
            listOf(
                "interstitial" to network.createInterstitialServerBidderAdapter(),
                "rewarded" to network.createVideoServerBidderAdapter(),
                "banner" to network.createBannerServerBidderAdapter()
            ).forEach { (kind, adapter) -> println("$kind bidder token: " + onMain { adapter.value().getBidderToken() }) }
        }
    }

    private fun <S> Either<AdapterLoadError, S>.value(): S = when (this) {
        is Either.Success -> value
        is Either.Error -> throw IllegalStateException("adapter not created: $error")
    }

    /** Runs a suspending network call on the main dispatcher while the main looper runs. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        val result = MainScope().async(Dispatchers.Main, block = block)
        shadowOf(Looper.getMainLooper()).idle()
        return result.getCompleted()
    }
}

/** Prints each callback an adapter makes, as the host would receive it. */
class PrintingListener(private val name: String) :
    LoadableListener, AdapterShowListener, RewardListener, AdapterExpirationListener {
    private fun print(event: String) = println("  $name: $event")
    override fun onLoaded(loadInfo: AdapterLoadInfo) = print("loaded $loadInfo")
    override fun onFailedToLoad(error: AdapterLoadError) = print("failed to load $error")
    override fun onShowed() = print("showed")
    override fun onClicked() = print("clicked")
    override fun onDismissed() = print("dismissed")
    override fun onFailedToShow(error: AdapterShowError) = print("failed to show $error")
    override fun onNetworkImpression() = print("impression")
    override fun onNetworkImpression(impressionInfo: AdapterImpressionInfo) = print("impression $impressionInfo")
    override fun onEarnReward() = print("reward earned")
    override fun onExpired(info: AdapterExpirationInfo) = print("expired")
}
