/*
 * Helpers shared by the adapter tests. Events records callbacks, onMain runs a suspending call to
 * the end on Robolectric's main looper, activity builds a resumed activity, and value and errorOf
 * unwrap an Either by cast, so the wrong side throws ClassCastException and fails the test.
 */
package com.drabenex.xmediator.testing

import android.app.Activity
import android.os.Looper
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Records what an adapter reports, a word per callback, as the host's listeners would see it. */
class Events : LoadableListener, AdapterShowListener, RewardListener, AdapterExpirationListener {
    val list = mutableListOf<String>()
    var loadInfo: AdapterLoadInfo? = null
    var impressionInfo: AdapterImpressionInfo? = null
    var loadError: AdapterLoadError? = null
    var showError: AdapterShowError? = null

    /**
     * The info and error fields keep only the latest call's argument; the list keeps every call.
     */
    override fun onLoaded(loadInfo: AdapterLoadInfo) { list += "loaded"; this.loadInfo = loadInfo }
    override fun onFailedToLoad(error: AdapterLoadError) { list += "loadFailed"; loadError = error }
    override fun onShowed() { list += "showed" }
    override fun onClicked() { list += "clicked" }
    override fun onDismissed() { list += "dismissed" }
    override fun onFailedToShow(error: AdapterShowError) { list += "showFailed"; showError = error }
    override fun onNetworkImpression() { list += "impression" }
    /**
     * Both impression overloads log the same word; only this one keeps its info.
     */
    override fun onNetworkImpression(impressionInfo: AdapterImpressionInfo) { list += "impression"; this.impressionInfo = impressionInfo }
    override fun onEarnReward() { list += "reward" }
    override fun onExpired(info: AdapterExpirationInfo) { list += "expired" }
}

/** Runs a suspending host call on the main dispatcher, letting the main looper run meanwhile. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
    // async only dispatches the block to the main looper; nothing runs until the looper is idled
    // below, which also runs whatever the block posts.
    val result = MainScope().async(Dispatchers.Main, block = block)
    shadowOf(Looper.getMainLooper()).idle()
    // getCompleted throws IllegalStateException if the block is still suspended after idling, such
    // as when it waits on a callback nobody posted.
    return result.getCompleted()
}

/**
 * setup takes the activity through creation up to resumed and visible.
 */
fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

fun <S> Either<*, S>.value(): S = (this as Either.Success).value

fun Either<*, *>.errorOf(): Any? = (this as Either.Error).error

/** Runs what the SDK stand-ins posted to the main looper. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
