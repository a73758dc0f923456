/*
 * Exposes LevelPlay to the mediation core as a configurable network that also sizes adaptive
 * banners. Initialization and its status check are delegated to LevelPlayInitializer after the
 * parameter map is parsed. Each create*Adapter method follows one pattern: refresh consent, parse
 * LevelPlayLoadParams, apply the user's segment properties, then construct the format-specific
 * adapter. A parse failure is returned as is, and no adapter is built. update forwards later user
 * id changes to the SDK.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.ConfigurableMediationNetwork
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterBannerSizeResolver
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfiguration
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.banner.LevelPlayBannerAdapter
import com.drabenex.xmediator.mediation.levelplay.interstitial.LevelPlayInterstitialAdapter
import com.drabenex.xmediator.mediation.levelplay.nativead.LevelPlayNativeAdapter
import com.drabenex.xmediator.mediation.levelplay.rewarded.LevelPlayRewardedAdapter
import com.drabenex.xmediator.mediation.levelplay.utils.LevelPlayConsentUtils
import com.unity3d.mediation.LevelPlayAdSize
import java.lang.ref.WeakReference

class XMediatorLevelPlayMediation :
    ConfigurableMediationNetwork,
    MediationNetwork,
    MediationAdapterBannerSizeResolver {

    /**
     * Parsing errors are returned unchanged; only valid params reach the app-key comparison in
     * LevelPlayInitializer.isInitialized.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        return LevelPlayInitParams
            .createFrom(params)
            .flatMap(LevelPlayInitializer::isInitialized)
    }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity?>
    ): Either<AdapterLoadError, Unit> {
        // Parameter parsing happens inside LevelPlayInitializer, so this method adds no checks of
        // its own.
        return LevelPlayInitializer.initialize(params, activity, applicationContext)
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, BannerAdapter> {
        // Consent is refreshed before parsing, so it runs even when the params turn out invalid
        // and an error is returned.
        LevelPlayConsentUtils.updateConsentAfterInit()
        return LevelPlayLoadParams
            .createFrom(params)
            .flatMap { loadParams ->
                LevelPlaySegmentSetter.configure(loadParams.userCustomProperties)
                // The application and requested size are handed to the banner adapter, unlike the
                // interstitial and rewarded adapters, which take only the load params.
                success(LevelPlayBannerAdapter(application, bannerSize, loadParams))
            }
    }

    override fun update(configuration: MediationAdapterConfiguration) {
        // Only an Updated property is acted on; any other variant leaves the SDK's user id as it
        // was.
        if (configuration.userId is MediationAdapterProperty.Updated) {
            // The value is cast to String? without a check. A null or empty value is dropped, so
            // "" never reaches updateUserId, while "u1" is passed through.
            @Suppress("UNCHECKED_CAST")
            (configuration.userId as MediationAdapterProperty.Updated<String?>).value
                ?.takeIf { it.isNotEmpty() }
                ?.let { LevelPlayInitializer.updateUserId(it) }
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // This is the same consent, parse and segment sequence as the banner path; only the
        // adapter that gets built differs.
        LevelPlayConsentUtils.updateConsentAfterInit()
        return LevelPlayLoadParams
            .createFrom(params)
            .flatMap { loadParams ->
                LevelPlaySegmentSetter.configure(loadParams.userCustomProperties)
                success(LevelPlayInterstitialAdapter(loadParams))
            }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, RewardedAdapter> {
        LevelPlayConsentUtils.updateConsentAfterInit()
        return LevelPlayLoadParams
            .createFrom(params)
            .flatMap { loadParams ->
                LevelPlaySegmentSetter.configure(loadParams.userCustomProperties)
                success(LevelPlayRewardedAdapter(loadParams))
            }
    }

    override fun calculateAdaptiveHeight(context: Context, screenWidthDp: Int, maxWidthDp: Int?): Int? {
        // A null maxWidthDp uses the SDK's adaptive size without a width, and any other value
        // builds the size for that width. A null size yields a null height. screenWidthDp is only
        // logged.
        val height = if (maxWidthDp == null) {
            LevelPlayAdSize.createAdaptiveAdSize(context)?.height
        } else {
            LevelPlayAdSize.createAdaptiveAdSize(context, maxWidthDp)?.height
        }
        XMediatorLogger.info(Category.levelPlay) {
            "calculateAdaptiveHeight: " +
                "maxWidthDp=$maxWidthDp, " +
                "screenWidthDp=$screenWidthDp, " +
                "height=$height"
        }
        return height
    }

    override suspend fun createNativeAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, NativeAdapter> {
        // This is the same sequence as the other formats; the native adapter also receives the
        // application.
        LevelPlayConsentUtils.updateConsentAfterInit()
        return LevelPlayLoadParams.createFrom(params)
            .flatMap { loadParams ->
                LevelPlaySegmentSetter.configure(loadParams.userCustomProperties)
                success(LevelPlayNativeAdapter(application, loadParams))
            }
    }
}
