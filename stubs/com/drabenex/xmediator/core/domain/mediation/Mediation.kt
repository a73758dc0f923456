// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

interface MediationNetwork {
    suspend fun isInitialized(params: Map<String, Any?>, applicationContext: Context): Either<AdapterLoadError, Boolean>

    suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity?>
    ): Either<AdapterLoadError, Unit>

    suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, InterstitialAdapter>

    suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, RewardedAdapter>

    suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, BannerAdapter>

    /** Networks without native ads keep this default. */
    suspend fun createNativeAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, NativeAdapter> = error(AdapterLoadError.InvalidConfiguration)
}

sealed class MediationAdapterProperty<out T> {
    data object Unchanged : MediationAdapterProperty<Nothing>()
    data class Updated<out T>(val value: T) : MediationAdapterProperty<T>()
}

data class MediationAdapterConfiguration(val userId: MediationAdapterProperty<String?>)

interface ConfigurableMediationNetwork {
    fun update(configuration: MediationAdapterConfiguration)
}

interface MediationAdapterBannerSizeResolver {
    /** Height in dp of an adaptive banner, or null when the network gives none. */
    fun calculateAdaptiveHeight(context: Context, screenWidthDp: Int, maxWidthDp: Int?): Int?
}
